package network365.agora.connector.mmsc.mm7;

import com.openwave.mms.mm7.AddressType;
import com.openwave.mms.mm7.util.Utils;

import java.util.Calendar;
import java.util.Vector;

/**
 * Bean style class: This is used to hold the MM7 DeliverRequest.
 */
public class DeliverRequest
{
	/** TransactionID */
	private String transID = "";

	/** MM7 protocol version */
	private String mm7Version = "";

	/** MMS value added service provider ID */
	private String vaspID = "";

	/** MMS Value added service ID */
	private String vasID = "";

	/** MMS relay or server ID */
	private String mmsRelayServerID = "";

	/** LinkedID associated with the DeliverRequest */
	private String linkedID = "";

	/** List of all the recipients */
	private Vector recipients;

	/** MMS address of the sender */
	private String senderAddrs = "";

	/** Type of address format used for the sender */
	private AddressType senderAddrsType = AddressType.NUMBER;

	/** String containing the date MM7 Deliver request was sent */
	private String date = "";

	/** Priority of the MM7 DeliverRequest, one of the Priority values */
	private int priority = Priority.NORMAL;

	/** Subject line for the MM7 DeliverRequest */
	private String subject = "";

	/** Used to store the body of the the message */
	private Object multipart;

	/**Priority values for the MM7 DeliverRequest.*/
	public static interface Priority
	{
		/**
		 * The values do not follow rank order, since NORMAL is 2 and HIGH is 1, so compare
		 * priorities by equality and not by size.
		 */
		int LOW     = 0;
		int HIGH    = 1;
		int NORMAL  = 2;
	}

	/**
	 * Sets the TransID of MM7 DeliverRequest.
	 * @param transID
	 */
	public void setTransID(String transID) {
		this.transID = transID;
	}

	/**
	 * Returns the TransID of MM7 DeliverRequest.
	 * @return
	 */
	public String getTransID() {
		return transID;
	}

	/**
	 * Sets the MM7Version of MM7 DeliverRequest.
	 * @param mm7Version
	 */
	public void setMM7Version(String mm7Version) {
		this.mm7Version = mm7Version;
	}

	/**
	 * Returns the MM7Version of MM7 DeliverRequest.
	 * @return
	 */
	public String getMM7Version() {
		return mm7Version;
	}

	/**
	 * Sets the VASP ID of MM7 DeliverRequest.
	 * @param VASPID
	 */
	public void setVASPID(String VASPID) {
		this.vaspID = VASPID;
	}

	/**
	 * Returns the VASP ID of MM7 DeliverRequest.
	 * @return
	 */
	public String getVASPID() {
		return vaspID;
	}

	/**
	 * Sets the VASID of MM7 DeliverRequest.
	 * @param vasID
	 */
	public void setVASID(String vasID) {
		this.vasID = vasID;
	}

	/**
	 * Returns the VASID of MM7 DeliverRequest.
	 * @return
	 */
	public String getVASID() {
		return vasID;
	}

	/**
	 * Sets the MM7 relay server ID.
	 * @param MM7RelayserverID
	 */
	public void setMM7RelayserverID(String MM7RelayserverID) {
		this.mmsRelayServerID = MM7RelayserverID;
	}

	/**
	 * Returns the MM7 relay server ID.
	 * @return
	 */
	public String getMM7RelayserverID() {
		return mmsRelayServerID;
	}

	/**
	 * Sets the LinkedID of MM7 DeliverRequest.
	 * @param LinkedID
	 */
	public void setLinkedID(String LinkedID) {
		this.linkedID = LinkedID;
	}

	/**
	 * Returns the LinkedID of MM7 DeliverRequest.
	 * @return
	 */
	public String getLinkedID() {
		return linkedID;
	}

	/**
	 * Sets the list of recipients of MM7 DeliverRequest.
	 * @param rec
	 */
	public void setRecipients(Vector rec)
	{
		// Stores the caller's Vector itself, so the caller's later changes show here; recipients
		// stays null until this is called.
		recipients = rec;
	}

	/**
	 * Returns the list of recipients of  MM7 DeliverRequest.
	 * @return Vector - Vector containing all the recipients
	 */
	public Vector getRecipients()
	{
		return recipients;
	}

	/**
	 * Sets the MMS address of the sender.
	 * @param addr
	 */
	public void setSender(String addr)
	{
		this.senderAddrs = addr;
	}

	/**
	 * Returns the MMS address of the sender.
	 * @return
 	 */
	public String getSender()
	{
		return this.senderAddrs;
	}

	/**
	 * Sets the MMS address format type of the sender.
	 * @param type -String - One of RFC2822Address, Number, ShortCode
	 */
	public void setSenderType(String type)
	{
		// Only the three exact, case-sensitive names change the type, so null or an unrecognised
		// name keeps the current type, which is NUMBER by default.
		if( type != null && !"".equals(type))
		{
			if(type.equals("RFC2822Address"))
				this.senderAddrsType = AddressType.EMAIL;
			else if(type.equals("Number"))
				this.senderAddrsType = AddressType.NUMBER;
			else if(type.equals("ShortCode"))
				this.senderAddrsType = AddressType.SHORTCODE;
		}
	}

	/**
	 *  Returns Type of address format used for the sender
	 * @return senderAddrsType
	 */
	public AddressType getSenderType()
	{
		return this.senderAddrsType;
	}

	/**
	 * Sets the date of the MMS message.
	 * @param date
	 */
	public void setDate(String date) {
		this.date = date;
	}

	/**
	 * Returns the date of the MMS message.
	 * @return Date
	 */
	public Calendar getDate() {
		Calendar dd = null;
		// A null date returns null without parsing; otherwise the stored text is converted as ISO
		// 8601 by Utils.
		if( date != null && !date.equals(""))
			dd = Utils.convertDateFromISO8601(date);
			return dd;
	}

	/**
	 * Sets the priority for the MM7 DeliverRequest.
	 * @param pr -String- String representing the priority. Should be Low, Normal or High
	 */
	public void setPriority(String pr)
	{
		// Null or empty resets to NORMAL, but an unrecognised or differently cased name such as
		// "low" keeps the earlier priority.
		if( pr != null && !pr.equals(""))
		{
			if(pr.equals("Low"))
				this.priority = Priority.LOW;
			else if(pr.equals("Normal"))
				this.priority = Priority.NORMAL;
			else if(pr.equals("High"))
				this.priority = Priority.HIGH;
		}
		else
			this.priority = Priority.NORMAL;
	}

	/**
	 * Returns the priority for the MM7 DeliverRequest.
	 * @return
	 */
	public int getPriority(){
		return this.priority;
	}

	/**
	 * Sets the subject line for the MM7 Deliver request.
	 * @param sub
	 */
	public void setSubject(String sub)
	{
		this.subject = sub;
	}

	/**
	 * Returns the subject line for the MM7 Deliver request.
	 * @return
	 */
	public String getSubject()
	{
		return this.subject;
	}

	/**
	 * Sets the body of MM7 DeliverRequest.
	 * @param contnt
	 */
	public void setContent(Object contnt)
	{
		// Any object is accepted, so readers of getContent must know which MIME body type was
		// stored.
		this.multipart = contnt;
	}

	/**
	 * Returns the body of MM7 DeliverRequest. Body contains the MIME body
	 * @return Object
	 */
	public Object getContent()
	{
		return this.multipart;
	}
}
