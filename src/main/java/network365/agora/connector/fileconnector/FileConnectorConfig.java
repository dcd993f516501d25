package network365.agora.connector.fileconnector;

import java.io.File;

final class FileConnectorConfig {
	
	private String description = "";

	private String accountName = "";

	private String accountPassword = "";

	private String queueName = "";

	private String writerDirName = "";

	private String readerDirName = "";
    
	private String writerCharset = "";
    
	private String readerCharset = "";

	/**
	 * Intervals are stored in milliseconds but set and read in whole seconds.
	 */
	private int pollIntervalMs = 5000;

	private int retryIntervalMs = 60000;
	
	static final int DEFAULT_POLL_INTERVAL_MS = 5000;


	/**
	 * Constructor
	 */
	public FileConnectorConfig() {
	}

	/**
	 * Get description text.
	 * 
	 * @return description text.
	 */
	public synchronized String getDescription() {
		return description;
	}

	/**
	 * Set description text.
	 * 
	 * @param s
	 *            description text.
	 */
	public synchronized void setDescription(String s) {
		// Setters map null to "", so getters never return null and the connector only needs to
		// test for empty strings.
		description = (s != null ? s : "");
	}

	/**
	 * Get account name.
	 * 
	 * @return account name.
	 */
	public synchronized String getAccountName() {
		return accountName;
	}

	/**
	 * Set account name.
	 * 
	 * @param s
	 *            account name as string.
	 */
	public synchronized void setAccountName(String s) {
		accountName = (s != null ? s : "");
	}

	/**
	 * Get account password.
	 * 
	 * @return account password.
	 */
	public synchronized String getAccountPassword() {
		return accountPassword;
	}

	/**
	 * Set account password.
	 * 
	 * @param s
	 *            account password.
	 */
	public synchronized void setAccountPassword(String s) {
		accountPassword = (s != null ? s : "");
	}

	/**
	 * Get queue name.
	 * 
	 * @return queue name.
	 */
	public synchronized String getQueueName() {
		return queueName;
	}

	/**
	 * Set queue name.
	 * 
	 * @param s
	 *            queue name.
	 */
	public synchronized void setQueueName(String s) {
		queueName = (s != null ? s : "");
	}

	/**
	 * Get inbound (reader) directory name.
	 * 
	 * @return inbound (reader) directory name.
	 */
	public synchronized String getInboundDirName() {
		return readerDirName;
	}

	/**
	 * Set inbound (reader) directory name.
	 * 
	 * @param s
	 *            inbound (reader) directory name.
	 */
	public synchronized void setInboundDirName(String s) {
		readerDirName = (s != null ? s : "");
	}
	
    /**
     * Get the charset encoding used to open the file
     * 
     * @return the name of the charset used to open the file
     */
    public synchronized String getReaderCharset() {
        return readerCharset;
    }

    /**
     * Set the charset encoding used to open the file
     * 
     * @param s
     *            character set name used to open the file
     */
    public synchronized void setReaderCharset(String s) {
        readerCharset = (s != null ? s : "");
    }
    
    /**
     * Get the charset encoding used to write the file
     * 
     * @return the name of the charset used to write the file
     */
    public synchronized String getWriterCharset() {
        return writerCharset;
    }

    /**
     * Set the charset encoding used to write the file
     * 
     * @param s
     *            character set name used to write the file
     */
    public synchronized void setWriterCharset(String s) {
        writerCharset = (s != null ? s : "");
    }

	/**
	 * Get absolute inbound (reader) directory name.
	 * 
	 * @return absolute inbound (reader) directory name.
	 */
	public synchronized String getInboundAbsoluteDirName() {
		// Resolved against the working directory at call time; an empty name gives the working
		// directory itself.
		File file = new File(readerDirName);
		return file.getAbsolutePath();
	}

	/*
	 * Get outbound (writer) directory name.
	 * 
	 * @return outbound (writer) directory name.
	 */
	public synchronized String getOutboundDirName() {
		return writerDirName;
	}

	/**
	 * Set outbound (writer) directory name.
	 * 
	 * @param s
	 *            outbound (writer) directory name.
	 */
	public synchronized void setOutboundDirName(String s) {
		writerDirName = (s != null ? s : "");
	}

	/**
	 * Get absolute outbound (writer) directory name.
	 * 
	 * @return absolute outbound (writer) directory name.
	 */
	public synchronized String getOutboundAbsoluteDirName() {
		// Resolved against the working directory at call time; an empty name gives the working
		// directory itself.
		File file = new File(writerDirName);
		return file.getAbsolutePath();
	}

	/**
	 * Get Poll Interval (seconds).
	 * 
	 * @return poll interval time.
	 */
	public synchronized Integer getPollIntervalSeconds() {
		// Integer division truncates, so a stored 5500 ms would read back as 5 s, though the
		// setters only ever store whole seconds.
		return new Integer(pollIntervalMs / 1000);
	}

	/**
	 * Set Poll Interval (seconds).
	 * 
	 * @param o
	 *            poll interval time (sec)
	 */
	public synchronized void setPollIntervalSeconds(Integer o) {
		// A null value counts as 0.
		int i = 0;
		if (o != null) {
			i = o.intValue();
		}

		if (i < 0) {
			throw new IllegalArgumentException(
					"Negative poll interval values are not permitted");
		}

		// A value above 2147483 overflows the int product. A poll interval of 0 is stored as 0,
		// and the reader then uses DEFAULT_POLL_INTERVAL_MS.
		pollIntervalMs = i * 1000;
	}

	/**
	 * Get Retry Interval (seconds).
	 * 
	 * @return retry interval time.
	 */
	public synchronized Integer getRetryIntervalSeconds() {
		return new Integer(retryIntervalMs / 1000);
	}

	/**
	 * Set Retry Interval (seconds).
	 * 
	 * @param o
	 *            retry interval time (sec)
	 */
	public synchronized void setRetryIntervalSeconds(Integer o) {
		// A null value counts as 0.
		int i = 0;
		if (o != null) {
			i = o.intValue();
		}

		if (i < 0) {
			throw new IllegalArgumentException(
					"Negative retry interval values are not permitted");
		}

		// A value above 2147483 overflows the int product.
		retryIntervalMs = i * 1000;
	}	

}
