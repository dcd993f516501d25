package network365.agora.connector.smtp;

import java.util.Hashtable;
import java.util.LinkedList;

/**
 * Store information extracted by the SMTP parser. DSN parameters that were
 * not supplied remain null.
 */

class SMTPInfo {
	
	/** The e-mail address of the message originator. */
	private String mailFrom;
	/** The e-mail addresses of the message recipients. */
	private String[] rcptTo;
	/** The RET (request return) DSN parameter. */
	private String ret = null;
	/** The ENVID (envelope identifier) DSN parameter. */
	private String envid = null;
	/** Used to make the list of recipients. */
	private LinkedList rcptList;
	/** Maps from email address (all lower case) to NOTIFY parameter (DSN). */
	private Hashtable notifyTable;
	/** Maps from email address (all lower case) to ORCPT parameter (DSN). */
	private Hashtable orcptTable;

	/** 
	 * Construct an initialized SMTPInfo object. 
	 */
	
	SMTPInfo() {
		rcptTo = new String[0];
		rcptList = new LinkedList();
		notifyTable = new Hashtable();
		orcptTable = new Hashtable();
	}

	/** 
	 * Set the "mail from" field to the specified value. 
	 * @param mailFrom the new value of the email from field.
	 */
	public void setMailFrom(String mailFrom) {
		this.mailFrom = mailFrom;
	}

	/** 
	 * Get the "mail from" field. 
	 * @return the email from field.
	 */
	public String getMailFrom() {
		return mailFrom;
	}

	/** 
	 * Add a "receipt to" entry. 
	 * @param rcpt the recipient to be added.
	 */
	public void addRcptTo(String rcpt) {
		// Recipients keep their arrival order, and duplicates are not removed.
		rcptList.add(rcpt);
	}

	/** 
	 * Get all the "receipt to" entries. 
	 * @return the recipient to array.
	 */
	public String[] getRcptTo() {
		// Each call builds a new array, which is empty when no recipient was added.
		return (String[]) rcptList.toArray(new String[0]);
	}

	/**
	 * Set the RET (request return) DSN parameter.
	 * 
	 * @param ret the value of the RET parameter
	 */
	public void setRet(String ret) {
		this.ret = ret;
	}

	/**
	 * Get the RET (request return) DSN parameter.
	 * 
	 * @return the value of the RET parameter
	 */
	public String getRet() {
		return ret;
	}

	/**
	 * Set the ENVID (envelope identifier) DSN parameter.
	 * 
	 * @param envid the value of the ENVID parameter
	 */
	public void setEnvid(String envid) {
		this.envid = envid;
	}

	/**
	 * Get the ENVID (envelope identifier) DSN parameter.
	 * 
	 * @return the value of the ENVID parameter
	 */
	public String getEnvid() {
		return envid;
	}

	/**
	 * Add a NOTIFY parameter (DSN).
	 * 
	 * @param rcpt the e-mail address of the recipient to which the NOTIFY parameter is referring.
	 * @param notify the NOTIFY (possibly compound) parameter.
	 */
	public void setNotify(String rcpt, String notify) {
		// Addresses are lower-cased for both storing and lookup, so "A@B" and "a@b" share one
		// entry, and a later value replaces an earlier one.
		notifyTable.put(rcpt.toLowerCase(), notify);
	}

	/**
	 * Get the NOTIFY parameter for the given recipient.
	 * 
	 * @param rcpt The e-mail address of the recipient (comparison is not case-sensitive).
	 * @return The NOTIFY parameter for this recipient or null if none was found.
	 */
	public String getNotify(String rcpt) {
		return (String) notifyTable.get(rcpt.toLowerCase());
	}

	/**
	 * Add a ORCPT parameter (DSN).
	 * 
	 * @param rcpt the e-mail address of the recipient to which the ORCPT parameter is referring.
	 * @param orcpt the ORCPT (possibly compound) parameter.
	 */
	public void setOrcpt(String rcpt, String orcpt) {
		orcptTable.put(rcpt.toLowerCase(), orcpt);
	}

	/**
	 * Get the ORCPT parameter for the given recipient.
	 * 
	 * @param rcpt The e-mail address of the recipient (comparison is not case-sensitive).
	 * @return The ORCPT parameter for this recipient or null if none was found.
	 */
	public String getOrcpt(String rcpt) {
		return (String) orcptTable.get(rcpt.toLowerCase());
	}

	/**
	 * Construct and return a "MAIL FROM:" line for this SMTPInfo.
	 * 
	 * @param dsnSupported whether or not DSN is supported by the next hop.
	 * @return The "MAIL FROM:" line required for this SMTPInfo.
	 */
	public String getMailFromLine(boolean dsnSupported) {
		// With dsnSupported, ret "HDRS" and sender "a@b", this gives "MAIL FROM: <a@b>
		// RET=HDRS\r\n". An empty sender gives "MAIL FROM: <>".
		StringBuffer buffer = new StringBuffer();
		buffer.append("MAIL FROM: <");
		buffer.append(getMailFrom());
		buffer.append(">");

		if (dsnSupported) {
			if (getRet() != null) {
				buffer.append(" RET=");
				buffer.append(getRet());
			}
			if (getEnvid() != null) {
				buffer.append(" ENVID=");
				buffer.append(getEnvid());
			}
		}

		// SMTP command lines end with CRLF.
		buffer.append("\r\n");
		return buffer.toString();
	}

	/**
	 * Construct and return an array of strings each describing a "RCPT TO:"
	 * line for this SMTPInfo.
	 * 
	 * @param dsnSupported whether or not DSN is supported by the next hop.
	 * @return an array of strings describing the "RCPT TO:" lines for this SMTPInfo.
	 */
	public String[] getRcptToLines(boolean dsnSupported) {
		StringBuffer buffer = new StringBuffer();
		String[] rcpts = getRcptTo();
		String[] result = new String[rcpts.length];
		for (int i=0; i<rcpts.length; i++) {
			String rcpt = rcpts[i];
			// One buffer is reused for every recipient, so it has to be emptied at the start of
			// each pass.
			buffer.delete(0,buffer.length());
			buffer.append("RCPT TO: <");
			buffer.append(rcpt);
			buffer.append(">");
			// ORCPT is written before NOTIFY, and each appears only if it was supplied for that
			// recipient.
			if (dsnSupported) {
				String orcpt = getOrcpt(rcpt);
				String notify = getNotify(rcpt);
				if (orcpt != null) {
					buffer.append(" ORCPT=");
					buffer.append(orcpt);
				}
				if (notify != null) {
					buffer.append(" NOTIFY=");
					buffer.append(notify);
				}
			}
			buffer.append("\r\n");
			result[i] = buffer.toString();
		}		
		return result;
	}

	/** 
	 * Get a string representation of this SMTPInfo object. 
	 * @return a string representation of this SMTPInfo object.
	 */
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		append(buffer,"RET: ",getRet());
		append(buffer,"ENVID: ",getEnvid());
		String[] rcpts = getRcptTo();
		int nRcpts = rcpts.length;
		append(buffer,"Number of recipients: ","" + nRcpts);
		for (int i=0; i<nRcpts; i++) {
			String rcpt = rcpts[i];
			append(buffer,"Recipient " + i, rcpt);
			append(buffer,"\tNOTIFY: ",getNotify(rcpt));
			append(buffer,"\tORCPT: ",getOrcpt(rcpt));
		}
		return buffer.toString();
	}

	/**
	 * Append a label/value to a buffer.
	 * 
	 * @param buffer the buffer to which the string is to be appended.
	 * @param label the label to be used.
	 * @param value the value to be used.
	 */
	private void append(StringBuffer buffer, String label, String value) {
		buffer.append(label);
		// A null value is appended as the text "null".
		buffer.append(value);
		buffer.append('\n');
	}

}
