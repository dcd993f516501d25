package network365.agora.connector.mmsc.mm7;

/**
 * Provides MM7 responder configuration settings via bean properties.
 */

public final class MM7ResponderConfig implements Cloneable {

    /**
     * Version selectors stored as plain ints from 0 to 2.
     */
    public interface MM7Version {
        int MM7_5_3 = 0;
        int MM7_5_5 = 1;
        int MM7_5_6 = 2;
    }

    /**
     * the description of this responder
     */
    private String description;
    /**
     * The port used to listen to the mm7 connections
     */

    private int port;
    /**
     * The retry interval in milliseconds
     */

    private int retryInterval;

    private int timeOut;

    String charSet;

    /**
        The maximum number of session
    */
    private int sesMax;

    /**
        account name
    */
    private String accountName;
    /**
        account password
    */
    private String accountPassword;
    /**
        account queue
    */
    private String accountQueue;
    /**
        MMSC URL (IP Based Authentication)
    */
    private String mmscURL = "";

    /**
        MMSC username
    */
    String mmscUname = "";
    /**
        MMSC password
    */
    String mmscPwd = "";

    /**
     * Defaults: port 8000, retry 60000 ms (reported as 60 s), accept time-out 15000 ms and at most
     * 10 sessions. The MMSC URL is empty, so IP checking is off.
     */
    public MM7ResponderConfig() {
        description = "";
        port = 8000;
        retryInterval = 60000;
        timeOut = 15000;
        sesMax = 10;
        charSet = "iso-8859-1";

        accountName = "mm7con";
        accountPassword = "password";
        accountQueue = "inbox";

        mmscURL = "";

        mmscUname = "";
        mmscPwd = "";

    }

    /**
     * Shallow copy, which is independent of the source because every field is a primitive or an
     * immutable String. The null return cannot be reached, since the class implements Cloneable.
     */
    public Object clone() {
        try {
            return (super.clone());
        } catch (CloneNotSupportedException cse) {
        }
        return null;
    }

    /**
     * Returns the description of this MM7 responder.
     *
     * @return description
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the description of this MM7 responder. Description
     * has no effect on functionality.
     *
     * @param desc description
     */
    public void setDescription(String desc) {
        description = desc;
    }

    /**
     * Returns the port.
     *
     * @return port number
     */
    public int getPort() {
        return port;
    }

    /**
     * Sets the port.
     *
     * @param port the port
     */
    public void setPort(int port) {
        // The range 0..65535 is inclusive; 0 asks ServerSocket for any free port.
        if ((port < 0) || (port > 65535)) {
            throw new IllegalArgumentException(
                    new StringBuffer(128)
                            .append("Invalid port number ")
                            .append(port)
                            .append(". Value must be in the range 0..65535")
                            .toString());
        } else {
            this.port = port;
        }
    }

    public int getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(int timeOutPeriod) {
        // In milliseconds. 0 is allowed and makes accept wait without limit.
        if (timeOutPeriod < 0) {
            throw new IllegalArgumentException(new StringBuffer(128)
                                .append("Invalid Time Out ")
                                .append(timeOutPeriod)
                                .append(" .Value must be greater than or equal tp zero.")
                                .toString());
        }else{
            this.timeOut = timeOutPeriod;
        }
    }

    /**
     * Returns the retry interval.
     *
     * @return retry interval
     */
    public int getRetryInterval() {
        // Stored in ms and returned in whole seconds, e.g. 60000 becomes 60 and 1500 becomes 1.
        return (retryInterval / 1000);
    }

    /**
     * Sets the retry interval. Must be greater than or equal to 1.
     *
     * @param sec seconds
     */
    public void setRetryInterval(int sec) {
        // Converts seconds to ms, e.g. 30 becomes 30000, so anything under one second is rejected
        // below.
        setRetryIntervalMillis(sec * 1000);
    }

    /*
        retry interval is stored in milliseconds
     */
    private void setRetryIntervalMillis(int millis) {
        // 1000 ms itself is accepted.
        if (millis < 1000) {
            throw new IllegalArgumentException(new StringBuffer(64)
                            .append("Illegal value ")
                            .append(millis)
                            .append("It should be greater than 1000")
                            .toString());
        }
        retryInterval = millis;

    }

    public int getSessionMax() {
        return sesMax;
    }

    public void setSessionMax(int max) {
        // 1 is the smallest accepted value.
        if (max < 1) {
            throw new IllegalArgumentException(new StringBuffer(64)
                            .append("Session Max Should Be Greater than 1")
                            .toString());
        }
        this.sesMax = max;
    }

    /**
     * Returns the name of the account used to open
     * the MDP connection.
     *
     * @return account name
     */
    public final synchronized String getAccountName() {
        return accountName;
    }

    /**
     * Sets the name of the account used to open
     * the MDP connection.
     *
     * @param value account name
     */
    public final synchronized void setAccountName(String value) {
        // Null is stored as an empty string, so the getter never returns null.
        if (value == null) {
            value = "";
        }
        accountName = value;
    }

    /**
     * Returns the password of the account used to open
     * the MDP connection.
     *
     * @return account password
     */
    public final synchronized String getAccountPassword() {
        return accountPassword;
    }

    /**
     * Sets the password of the account used to open
     * the MDP connection.
     *
     * @param value account password
     */
    public final synchronized void setAccountPassword(String value) {
        if (value == null) {
            value = "";
        }
        accountPassword = value;
    }

    /**
     * Returns the name of the account queue.
     *
     * @return queue name
     */
    public final synchronized String getAccountQueue() {
        return accountQueue;
    }

    /**
     * Sets the name of the account queue. A null value is
     * stored as an empty string.
     *
     * @param value queue name
     */
    public final synchronized void setAccountQueue(String value) {
        if (value == null) {
            value = "";
        }
        accountQueue = value;
    }

    /**
     * Returns the MMSC URL
     *
     * @return MMSC URL
     */
    public final synchronized String getMMSCURL() {
        return mmscURL;
    }

    /**
     * Sets the MMSC URL
     *
     * @param url MMSC URL
     */
    public final synchronized void setMMSCURL(String url) {
        // Null becomes an empty string, which turns off the responder's IP check.
        if (url == null) {
            url = "";
        }
        mmscURL = url;
    }

    public final synchronized String getMMSCPwd() {
        return mmscPwd;
    }

    public final synchronized void setMMSCPwd(String pwd) {
        if (pwd == null) {
            pwd = "";
        }
        mmscPwd = pwd;
    }

    public final synchronized String getMMSCUname() {
        return mmscUname;
    }

    public final synchronized void setMMSCUname(String uName) {
        if (uName == null) {
            uName = "";
        }
        mmscUname = uName;
    }
}
