package network365.agora.services.chargelog;

import java.text.SimpleDateFormat;
import java.util.Date;

import network365.agora.api.InvalidAddressFormatException;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.server.ChargeLogProp;
import network365.agora.utils.CDRTools;

/**
 * A ChargeLogService that writes charge log strings in the format specified 
 * in the Ericsson CDR specification.
 * The function getLogString translates account PropertySets into the CDR
 * format and returns it for writing to file. Invalid incoming
 * data results in an IllegalArgumentException being thrown.<br />
 * The clientSequenceNumber property is used to guarantee uniqueness of CDRs.
 */
public final class EricssonCDRChargeLogService extends ChargeLogService {
    
    /**
     * Loaded on the first getLogString call and reused after that.
     */
    private static Class putAddressImplClass;
    private long clientSequenceNumber;
    /** Guards clientSequenceNumber; not this, which stop() holds while it joins the listener. */
    private final Object sequenceLock = new Object();
    
    private static final long DEFAULT_CLIENT_SEQUENCE_NUMBER = 0;
    private static final int INITIAL_CDR_STRINGBUFFER_LENGTH = 200;

    
    public EricssonCDRChargeLogService() {
        clientSequenceNumber = DEFAULT_CLIENT_SEQUENCE_NUMBER;
    }

    /**
     * Runs on the listener thread. Missing properties become IllegalArgumentException. The
     * sequence number advances only when a line is returned, so rejected input uses no number.
     */
    protected String getLogString(PropertySet ps) {
        synchronized (sequenceLock) {
            return formatLogString(ps);
        }
    }

    private String formatLogString(PropertySet ps) {
        try {
            Date chargeLogTime = ps.getDate(ChargeLogProp.
                CHARGE_LOG_TIMESTAMP);
            int chargeLogServiceId = ps.getInt(ChargeLogProp.
                CHARGE_LOG_SERVICEID);
            String chargeLogServiceName = ps.getString(ChargeLogProp.
                CHARGE_LOG_SERVICENAME);
            int chargeLogCategory = ps.getInt(ChargeLogProp.CHARGE_LOG_CATEGORY);
            int chargeLogUnits = ps.getInt(ChargeLogProp.CHARGE_LOG_UNITS);
            PropertySet chargeLogUser = ps.getPropertySet(ChargeLogProp.
                CHARGE_LOG_USER, (putAddressImplClass == null) ?
                    putAddressImplClass = loadClass(
                        "network365.agora.message.AddressImpl") :
                    putAddressImplClass);
            String chargeLogInfo = ps.getString(ChargeLogProp.CHARGE_LOG_INFO);

            int chargeLogUserNPI, chargeLogUserTON;
            String chargeLogUserAddress;
            SMSAddress smsa;

            // extract the address from the user address property - this should be a
            // valid SMS address
            if (!chargeLogUser.getString(Prop.ADDRESS_TYPE).equals("SMS")) {
                throw new IllegalArgumentException("Bad address ");
            }
            else {
                smsa = SMSAddress.fromAddress(chargeLogUser);
                chargeLogUserTON = smsa.getTON();
                chargeLogUserNPI = smsa.getNPI();
                chargeLogUserAddress = smsa.getAddress();
            }

            // Check some field lengths, to make sure they can fit into the
            // ASCII data format.
            if ((chargeLogServiceName.length() > 50) ||
                (chargeLogCategory > 9) ||
                (chargeLogUserAddress.length() > 30) ||
                (chargeLogInfo.length() > 255))
            {
                throw new IllegalArgumentException("Length exception");
            }

            // Encode and return a string.
            StringBuffer cdrString = new StringBuffer(INITIAL_CDR_STRINGBUFFER_LENGTH);
            
            // Record Type
            cdrString.append("0");
            cdrString.append(",");
            
            // Client Sequence Number
            cdrString.append(clientSequenceNumber);
            cdrString.append(",");
            
            // Service Identifier
            cdrString.append(chargeLogServiceId);
            cdrString.append(",");
            
            // Service Name
            cdrString.append(chargeLogServiceName);
            cdrString.append(",");
            
            // Service Category
            cdrString.append(chargeLogCategory);
            cdrString.append(",");
            
            // timestamp
            // Four-digit year, then month (1-12), day, hour, minute and second, two digits each.
            String timestampString = new SimpleDateFormat("yyyyMMddHHmmss").format(chargeLogTime);
            cdrString.append(CDRTools.stringToTBCDString(
                timestampString));
            cdrString.append(",");
            
            // User address information (TON, NPI and BCD MSISDN)
            cdrString.append(chargeLogUserTON);
            cdrString.append(chargeLogUserNPI);
            // The address length is written as two digits: 9 gives "09" and 12 gives "12". The
            // 30-character limit checked above keeps it at two digits.
            if (chargeLogUserAddress.length() >= 10) {
                cdrString.append(chargeLogUserAddress.length());
            } else {
                // if address length < 10, pad with a 0
                cdrString.append("0");
                cdrString.append(chargeLogUserAddress.length());
            }
            cdrString.append(CDRTools.stringToTBCDString(chargeLogUserAddress));
            cdrString.append(",");
            
            // Units
            cdrString.append(chargeLogUnits);
            cdrString.append(",");

            // Info
            cdrString.append(chargeLogInfo);
            cdrString.append("&");
            
            // increment the sequence number
            if (clientSequenceNumber < Long.MAX_VALUE) {
                clientSequenceNumber++;
            }
            else {
                clientSequenceNumber = 0;
            }
            
            return cdrString.toString();
        }
        catch (PropertyNotFoundException pnfe) {
            throw new IllegalArgumentException();
        }
        catch (InvalidAddressFormatException iafe) {
            throw new IllegalArgumentException("Bad address ");
        }
    }

    // mbean interface
    public synchronized String getDescription() {
        return super.getDescription();
    }
    public synchronized void setDescription(String s) {
        super.setDescription(s);
    }

    public synchronized String getAccountName() {
        return super.getAccountName();
    }
    public synchronized void setAccountName(String s) {
        super.setAccountName(s);
    }

    public synchronized String getPassword() {
        return super.getPassword();
    }
    public synchronized void setPassword(String s) {
        super.setPassword(s);
    }

    public synchronized String getQueueName() {
        return super.getQueueName();
    }
    public synchronized void setQueueName(String s) {
        super.setQueueName(s);
    }

    public synchronized void setClientSequenceNumber(Long o) {
        long l = o.longValue();
        // Zero is accepted; only negative values are rejected.
        if (l < 0) {
            throw new IllegalArgumentException("Client Sequence Number must " +
                "be a positive number");
        }
        synchronized (sequenceLock) {
            clientSequenceNumber = l;
        }
    }
    
    public synchronized Long getClientSequenceNumber() {
        synchronized (sequenceLock) {
            return new Long(clientSequenceNumber);
        }
    }

    public final synchronized Integer getStartupMode() {
        return super.getStartupMode();
    }

    public synchronized void setStartupMode(Integer i) {
        super.setStartupMode(i);
    }

    public String getServiceStateString() { return super.getServiceStateString(); }
    public synchronized void start() throws Exception { super.start(); }
    public synchronized void stop() { super.stop(); }
    
    /**
     * Turns a missing class into an unchecked error, so getLogString needs no checked handling.
     * The listener catches Throwable, so the failure is logged once for each message.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        }
        catch (ClassNotFoundException cnfe) {
            throw new NoClassDefFoundError(cnfe.getMessage());
        }
    }

}
