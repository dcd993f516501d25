/*
 * Serves one inbound MM7 exchange on an accepted socket. run reads the HTTP headers, through
 * HTTPAuthentication when an MMSC user name is configured, and processInputStream parses the SOAP
 * or multipart/related body into a DeliverRequest, ReadReplyRequest or DeliveryReportRequest. The
 * matching abstract handler, supplied by a subclass, returns a Response that is written back as a
 * SOAP reply. Parsing stores the transaction ID, namespace and service code in fields that both
 * reply writers echo, so parsing must come before any reply. Each failure type is answered with
 * its own SOAP fault, and stopListener then closes the streams and socket; setSocket must be
 * called before the thread starts.
 */
package network365.agora.connector.mmsc.mm7;

import com.openwave.mms.mm7.APIException;
import com.openwave.mms.mm7.AddressType;
import com.openwave.mms.mm7.DeliverResponse;
import com.openwave.mms.mm7.DeliveryReportResponse;
import com.openwave.mms.mm7.ErrorCode;
import com.openwave.mms.mm7.FaultResponse;
import com.openwave.mms.mm7.Namespace;
import com.openwave.mms.mm7.ReadReplyResponse;
import com.openwave.mms.mm7.Recipient;
import com.openwave.mms.mm7.Response;
import com.openwave.mms.mm7.soap.SOAPBody;
import com.openwave.mms.mm7.soap.SOAPEnvelope;
import com.openwave.mms.mm7.soap.SOAPException;
import com.openwave.mms.mm7.soap.SOAPHeader;
import com.openwave.mms.mm7.soap.SOAPMethod;
import com.openwave.mms.mm7.soap.SOAPParameter;
import com.openwave.mms.mm7.soap.SOAPParser;
import com.openwave.mms.mm7.soap.SOAPQName;
import com.openwave.mms.mm7.util.InputStreamDataSource;
import com.openwave.mms.mm7.util.RecordedInputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import network365.agora.api.ConnectionException;
import network365.agora.utils.ContextLogger;

public abstract class MM7Connection extends Thread {

	private static final String CONNECTION_LISTENER_THREAD_NAME = "MM7 Connection Listener";

	/**
	 * Set through setSocket; run dereferences it without a null check.
	 */
	private Socket socket;
	
	/**
	 * Replaced in run by a RecordedInputStream wrapping the socket stream, and both the header
	 * block and the body are read from it.
	 */
	private InputStream is;

	private OutputStream os;

    /**
     * Read by the run loop and cleared by stopListener; volatile makes a clear from another thread
     * visible to the loop.
     */
    private volatile boolean mm7ConnectorShouldRun;

	/**
	 * Namespace of the last parsed MM7 method. It is used for the TransactionID header and the
	 * reply element, and compared with REL-5-MM7-1-0 to decide whether ServiceCode is echoed.
	 */
	private String nameSpace ;
	
	/**
	 * TransactionID from the last parsed request header, echoed in every reply including faults;
	 * it stays empty if parsing never reached it.
	 */
	private String transID = "";
	
	/**
	 * ServiceCode taken from a DeliverReq and echoed only in a DeliverRsp.
	 */
	private String serviceCode = "";

	private MM7ResponderConfig responderConfig;
	
	ContextLogger context;
	
	HTTPAuthentication authentication;
	

	public void setSocket(Socket sock) {
		this.socket = sock;
	}

	public MM7Connection(network365.agora.connector.smsc.smpp.ConnectionContext context, MM7ResponderConfig config) {
		super(CONNECTION_LISTENER_THREAD_NAME);
		this.context = context;
		this.responderConfig = config;
	}
	
	public void run() {
		String[] contentTypes = null;
		try {
			is = socket.getInputStream();
			os = socket.getOutputStream() ;
			

			// Wrapping here makes every later read, headers and body alike, go through the
			// recorded stream.
			RecordedInputStream recIS = new RecordedInputStream(is);
			is = recIS;

			
			InternetHeaders headers = new InternetHeaders();
			// A non-empty configured MMSC user name switches on HTTP authentication, which is
			// given the headers object and both streams. Otherwise the header block is loaded
			// directly, leaving the stream positioned at the body.
			if (!"".equals(responderConfig.getMMSCUname())){
				authentication = new HTTPAuthentication(headers, is, os, responderConfig);
				if (!authentication.authenicate()){
					// A failed check gets an env:Client fault with SERVICE_DENIED, then the
					// connection is closed and no body is read.
					FaultResponse resp = new FaultResponse("env:Client", "unauthorized-user", "Service Denied", ErrorCode.SERVICE_DENIED);
					writeFaultResponse(resp,os);
					stopListener();
					return;
				}
			}
			else {
				headers.load(is);
			}
			
			contentTypes = headers.getHeader("content-type");			
		} catch (IOException e) {
			// Setup failures are only logged and execution falls through to the loop. When
			// contentTypes is still null, processInputStream throws MM7SessionException and the
			// Message Rejected branch handles it.
			context.error("Could not get I/O stream " + e.getMessage());
		} catch (MessagingException e){
			context.error("Invalid Headers " + e.getMessage());
		} catch (Exception e){
			context.error(e.getMessage());
		}
			mm7ConnectorShouldRun = true;
		
			// stopListener in the finally block clears the flag after the first pass, so the loop
			// handles exactly one request per connection.
			while (mm7ConnectorShouldRun) {
				try {
					// Only the first content-type header value is used to choose the parser.
					Object obj = processInputStream(contentTypes != null ? contentTypes[0] : null);
					// The handler's Response is written as HTTP 200 with a SOAP body; a request of
					// any other type is never returned here, because processInputStream throws
					// instead.
					if (obj instanceof DeliverRequest ) {
						Response res = onDeliveryRequest((DeliverRequest) obj);
						writeResponse(res,os);
					}
					else if (obj instanceof ReadReplyRequest) {
						Response res = onReadReplyRequest((ReadReplyRequest) obj);
						writeResponse(res,os);
					}
					else if (obj instanceof DeliveryReportRequest) {
						Response res = onDeliveryReportRequest((DeliveryReportRequest) obj);
						writeResponse(res,os);
					}
				}
				catch (IOException e) {	
					// An I/O failure still tries to send a fault and then breaks out; the finally
					// block closes the connection.
					FaultResponse fResp = new FaultResponse("env:Connection", "Connection Error", "Server Error", ErrorCode.SERVER_ERROR);
					writeFaultResponse(fResp,os);
					context.error("Listener stoping due to I/O problem with the socket");
					break;
				}
				catch (SOAPException e) {
					FaultResponse fResp = new FaultResponse("env:Client", "Message Format Error","Validation Error", ErrorCode.VALIDATION_ERROR);
					writeFaultResponse(fResp,os);
					context.error("Error in the retrieved SOAP message");
					return;
				}
				catch (MM7SessionException e){
					FaultResponse fResp = new FaultResponse("env:Server", "Message Could not process", "Message Rejected", ErrorCode.MESSAGE_REJECTED);
					writeFaultResponse(fResp,os);
					context.error("Error in the MM7 session between MDP and the MMSC");
					return;
				} catch (MessagingException e) {
					FaultResponse fResp = new FaultResponse("env:Client","Problem with the MimeContent","Multimedia Content Refused", ErrorCode.UNACCEPTABLE_CONTENT);
					writeFaultResponse(fResp,os);
					context.error("Problem with the Mime parts of the MM7 message");
					return;
				} catch (APIException e){
					FaultResponse fResp = new FaultResponse("env:Client", "Message Format Error","Server Error", ErrorCode.VALIDATION_ERROR);
					writeFaultResponse(fResp,os);
					context.error("Problem with the Mime parts of the MM7 message");
					return;
				} catch (MM7TranscoderException e){
					// A transcoder error without a code becomes VALIDATION_ERROR. With a code,
					// that code's name goes into the fault in place of fixed text and the status
					// is SERVER_ERROR.
					if (e.getErrorCode() == null){
						FaultResponse fResp = new FaultResponse("env:Client", "Message Format Error","Validation Error", ErrorCode.VALIDATION_ERROR);
						writeFaultResponse(fResp,os);						
					}
					else {
						FaultResponse fResp = new FaultResponse("env:Client", "Message Format Error", e.getErrorCode().getName(), ErrorCode.SERVER_ERROR);
						writeFaultResponse(fResp,os);
					}
					context.error("Problem with the Mime parts of the MM7 message");
					return;
				} catch (ConnectionException e){
					FaultResponse fResp = new FaultResponse("env:Server", "Can not fulfil the request", "Server Error", ErrorCode.SERVER_ERROR);
					writeFaultResponse(fResp,os);
					context.error("Problem with the Mime parts of the MM7 message");
					return;
				} finally {
					// Runs after every pass, including the returns above, so each fault is written
					// before the streams are closed.
					stopListener();
				}
			}
		}

	/**
	 * Clears the run flag first, then closes the input stream and flushes and closes the output.
	 * Finally it shuts the socket's output, waits 100 ms, shuts its input and closes it. An
	 * IOException or interrupt from any step ends the method silently and skips the steps after
	 * it. Each field is nulled only after its own close succeeds, so a repeated call skips what is
	 * already closed.
	 */
	public void stopListener() {		
		try {
			mm7ConnectorShouldRun = false;
			if( is != null ) {
				is.close();
				is = null;
			}
			if (os != null ){
				os.flush();
				os.close();
				os = null;
			}
			if( socket != null ) {
				socket.shutdownOutput();
		  		Thread.sleep(100);
				socket.shutdownInput();
				socket.close();
				socket = null;
			}
		} catch( IOException ioe ) {
		} catch( InterruptedException ie ) {
		}
	}

	/**
	 * Subclass hooks called from run with the parsed request. The returned Response is sent as the
	 * reply, and a thrown MM7TranscoderException or ConnectionException is turned into a fault
	 * there.
	 */
	public abstract Response onDeliveryRequest(DeliverRequest req) throws MM7TranscoderException, ConnectionException;
	
	public abstract Response onReadReplyRequest(ReadReplyRequest req) throws MM7TranscoderException, ConnectionException;
	
	public abstract Response onDeliveryReportRequest(DeliveryReportRequest req) throws MM7TranscoderException, ConnectionException;


	/**
	 * Chooses the parser by content type: text/xml is read as a bare SOAP envelope from the
	 * stream, and multipart/related as a MIME multipart whose first part is the envelope. A
	 * missing or empty type, any other content type, or an unhandled method name all end in
	 * MM7SessionException. As a side effect it sets transID and nameSpace, plus serviceCode for
	 * deliveries, which the reply writers use.
	 */
	private Object processInputStream(String contentType) throws MM7SessionException, IOException, SOAPException, MessagingException, APIException{
		Object reqObj = null;	
		if (contentType == null || contentType.length() == 0){
			throw new MM7SessionException("No content-type header in request");
		}
		else if (contentType.startsWith("text/xml")){			
			// The envelope is parsed straight from the socket stream, so the header block must
			// already have been consumed.
			SOAPParser parser = new SOAPParser(is);
			SOAPEnvelope envelope = parser.getEnvelope();
			
			SOAPHeader header = envelope.getHeader();				
			SOAPBody body = envelope.getBody();
			SOAPMethod method = body.getMethod();
			
			// Fields shared by ReadReplyReq and DeliveryReportReq are read before dispatching on
			// the method name.
			transID = header.getValue("TransactionID");
			method.getValue("MessageType");
			String mm7Version = method.getValue("MM7Version");
			String relayServerID = method.getValue("MMSRelayServerID");
			String messageId = method.getValue("MessageID");			
			String vasID = method.getValue("VASID");			
			String vaspID = method.getValue("VASPID");			
			this.nameSpace = method.getNamespace();			
			SOAPParameter recipient = method.getParameter("Recipient");	
			SOAPParameter senderParam = method.getParameter("Sender");
			String statustext = method.getValue("StatusText");
			String status = method.getValue("MMStatus");
			
			if (method.getName().equals("ReadReplyReq")){			
				// ReadReplyReq carries its time as TimeStamp, while DeliveryReportReq below uses
				// Date.
				String date = method.getValue("TimeStamp");															
				ReadReplyRequest req = new ReadReplyRequest();
				
				req.setTransID(transID);				
				req.setMM7Version(mm7Version);	
				req.setMMSRelayServerID(relayServerID);
				req.setMessageID(messageId);
				req.setVASID(vasID);
				req.setVASPID(vaspID);
				req.setStatus(status);
				req.setStatusText(statustext);
				req.setDate(date);
				req.setRecipient(setRecipient(recipient));
				req.setSenderAddr((setSender(senderParam)));
				req.setSenderAddrType(setSenderType(senderParam));
				reqObj = req ;
			}			
			else if (method.getName().equals("DeliveryReportReq")){				
				String date = method.getValue("Date");								
				DeliveryReportRequest req = new DeliveryReportRequest();
				
				req.setTransID(transID);				
				req.setMM7Version(mm7Version);	
				req.setMMSRelayServerID(relayServerID);
				req.setMessageID(messageId);
				req.setVASID(vasID);
				req.setVASPID(vaspID);
				req.setStatus(status);
				req.setStatusText(statustext);
				req.setDate(date);
				req.setSenderAddr((setSender(senderParam)));
				req.setSenderAddrType(setSenderType(senderParam));
				req.setRecipient(setRecipient(recipient));
				reqObj = req;
			}			
		}
		else if (contentType.startsWith("multipart/related")){
			// The full content type is passed so the multipart boundary parameter is available for
			// splitting the parts.
			InputStreamDataSource ds = new InputStreamDataSource(is, contentType);
						
			MimeMultipart multiPart = new MimeMultipart(ds);						
			
			// Exactly two parts are accepted: part 0 is the SOAP envelope and part 1 the message
			// content.
			if (multiPart.getCount() != 2){
				context.error("Invalid format of the MM7 Deliver Requests");
				throw new MM7SessionException("Format error in deliver  request");
			}
			
			MimeBodyPart soapBodyPart = (MimeBodyPart) multiPart.getBodyPart(0);
			SOAPParser soapParser = new SOAPParser(soapBodyPart.getInputStream());
			
			SOAPEnvelope envelope = soapParser.getEnvelope();
			SOAPHeader header = envelope.getHeader();					
			SOAPBody body = envelope.getBody();			
			SOAPMethod method = body.getMethod();			
			
			this.nameSpace = method.getNamespace();
			this.transID = header.getValue("TransactionID");
						
			DeliverRequest req = new DeliverRequest();
			req.setTransID(transID);
			req.setSubject(method.getValue("Subject"));
			req.setLinkedID(method.getValue("LinkedID"));
			req.setDate(method.getValue("TimeStamp"));
			req.setMM7Version(method.getValue("MM7Version"));
			req.setPriority(method.getValue("Priority"));
			req.setMM7RelayserverID(method.getValue("MMSRelayServerID"));
			String vasID = method.getValue("VASID");
			req.setVASID(vasID);
			String vaspID = method.getValue("VASPID");
			req.setVASPID(vaspID);						
			SOAPParameter senderParam = method.getParameter("Sender");
			// The first child element of Sender names the address kind, e.g. Number, and holds the
			// address; a missing Sender leaves both unset.
			if (senderParam != null){
				Vector senders = senderParam.getParameters();
				req.setSenderType(((SOAPParameter)senders.get(0)).getName());
				req.setSender(((SOAPParameter)senders.get(0)).getValue());
			}
			req.setRecipients(setRecipients(method.getParameter("Recipients")));			
			// Stored for writeSOAPMessage, which echoes it in the DeliverRsp.
			serviceCode = method.getValue("ServiceCode");
			MimeBodyPart content = (MimeBodyPart)multiPart.getBodyPart(1);						
			// Nested multipart content is unwrapped and passed as the MimeMultipart; a single part
			// is passed as the body part itself.
			if (content.getContentType().startsWith("multipart")){
				MimeMultipart contentParts = (MimeMultipart) content.getContent();
				req.setContent(contentParts);
			}
			else {
				req.setContent(content);
			}
			reqObj = req;		
		}
		// Reached with null for a text/xml method other than ReadReplyReq or DeliveryReportReq, or
		// for a content type that is neither text/xml nor multipart/related.
		if (reqObj == null){
			throw new MM7SessionException("Unsupported request");
		}
		return reqObj;
	}	


	/**
	 * Maps the element name of Sender's first child to an address type, and any name other than
	 * RFC2822Address, Number or ShortCode yields null. A Sender with no children fails in get(0).
	 */
	private AddressType setSenderType(SOAPParameter param) throws SOAPException {		
		AddressType type = null;
		
		Vector senderAddr = param.getParameters();
		SOAPParameter senderAddrParam = (SOAPParameter) senderAddr.get(0);
		
		if (senderAddrParam.getName().equals("RFC2822Address")){
			type = AddressType.EMAIL;
		}
		else if (senderAddrParam.getName().equals("Number")){
			type = AddressType.NUMBER;
		}
		else if (senderAddrParam.getName().equals("ShortCode")){
			type = AddressType.SHORTCODE;
		}
		return type;
	}

	/**
	 * Returns the text of Sender's first child, whatever its element name.
	 */
	private String setSender(SOAPParameter param) throws SOAPException{
		Vector senderAddr = param.getParameters();
		SOAPParameter senderAddrParam = (SOAPParameter) senderAddr.get(0);
		return senderAddrParam.getValue();
	}
	
	/**
	 * Builds one Recipient from the first child of Recipient, using only its first address.
	 * Address kinds are matched as in setSenderType, so an unknown kind reaches the Recipient
	 * constructor as null. A failure in that constructor is printed, and null is returned rather
	 * than thrown.
	 */
	private Recipient setRecipient(SOAPParameter recipient) throws SOAPException{
		Vector types = recipient.getParameters();
		Recipient.Type recType = null;
		AddressType addrType = null;
		SOAPParameter type = (SOAPParameter) types.get(0);
		if (type.getName().equals("To")){
			recType = Recipient.Type.TO;
		}
		else if (type.getName().equals("Cc")){
			recType = Recipient.Type.CC;
		}
		else if (type.getName().equals("Bcc")){
			recType = Recipient.Type.BCC;
		}
		else {
			// the 3GPP form: the address element directly in Recipient, taken as To
			recType = Recipient.Type.TO;
			type = recipient;
		}
		Vector address = type.getParameters();
		
		SOAPParameter addr = (SOAPParameter) address.get(0);
		if (addr.getName().equals("RFC2822Address")){
			addrType = AddressType.EMAIL;
		}
		else if (addr.getName().equals("Number")){
			addrType = AddressType.NUMBER;
		}
		else if (addr.getName().equals("ShortCode")){
			addrType = AddressType.SHORTCODE;
		}
		
		try {
			return (new Recipient(recType, addrType, addr.getValue()));
		} catch (APIException e) {
			e.printStackTrace();
		} catch (SOAPException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Flattens the Recipients element: each To, Cc or Bcc child contributes one Recipient per
	 * recognised address child, and other elements are skipped. For example, To holding two Number
	 * elements plus Cc holding one RFC2822Address gives three recipients. With no matching
	 * children the result is an empty Vector.
	 */
	private Vector setRecipients(SOAPParameter param) throws SOAPException, APIException {
		Vector recipients = new Vector();
		Vector params = param.getParameters();
		Iterator it = params.iterator();
		while (it.hasNext()){
			// Reset for each To, Cc or Bcc group; addrType is set anew for every address before
			// use.
			Recipient.Type recType = null;
			AddressType addrType = null;
			SOAPParameter type = (SOAPParameter) it.next();
			if (type.getName().equals("To")){
				recType = Recipient.Type.TO;
			}
			else if (type.getName().equals("Cc")){
				recType = Recipient.Type.CC;
			}
			else if (type.getName().equals("Bcc")){
				recType = Recipient.Type.BCC;
			}
			else {
				continue;
			}
			
			Vector addrTypes = type.getParameters();
			Iterator iter = addrTypes.iterator();
			while(iter.hasNext()){
				SOAPParameter addr = (SOAPParameter) iter.next();
				if (addr.getName().equals("RFC2822Address")){
					addrType = AddressType.EMAIL;
				}
				else if (addr.getName().equals("Number")){
					addrType = AddressType.NUMBER;
				}
				else if (addr.getName().equals("ShortCode")){
					addrType = AddressType.SHORTCODE;
				}
				else {
					continue;
				}
				
				recipients.add(new Recipient(recType, addrType, addr.getValue()));
			}
		}		
		return recipients;
	}
	
	/**
	 * Writes the status line and Content-Type, then writeSOAPMessage adds Content-length and the
	 * blank line that ends the header block. Errors while writing the status lines are ignored.
	 */
	private void writeResponse(Response res, OutputStream os){
		try {
			os.write("HTTP/1.0 200 OK\r\n".getBytes());			
			os.write("Content-Type: text/xml\r\n".getBytes());
		}
		catch (IOException e){				
		}				
		if (res != null){			
			writeSOAPMessage(res,os);
		}
	}
	
	 
	/**
	 * Rebuilds the reply envelope from the stored transID and nameSpace, naming the element after
	 * the response class.
	 */
	private void writeSOAPMessage(Response response, OutputStream stream) {
		
		try{
			SOAPEnvelope envelope = new SOAPEnvelope(null);
			SOAPHeader soapHeader = new SOAPHeader();
			soapHeader.addHeader(nameSpace, "TransactionID", transID);
			envelope.setHeader(soapHeader);
			SOAPBody soapBody = new SOAPBody();
			SOAPQName qName = null;
			String code = "";
			if (response instanceof DeliverResponse){				
				qName = new SOAPQName("DeliverRsp", "mm7", nameSpace);		
				// Only a DeliverRsp gets the stored ServiceCode; the other replies keep the empty
				// code.
				code = serviceCode;
			}
			else if (response instanceof ReadReplyResponse){
				qName = new SOAPQName("ReadReplyRsp", "mm7", nameSpace);				
			}
			else if (response instanceof DeliveryReportResponse){
				qName = new SOAPQName("DeliveryReportRsp", "mm7", nameSpace);
			}
			SOAPMethod method = new SOAPMethod(qName, (java.util.Vector) null);

			method.addParameter("MM7Version", response.getMM7Version());
			SOAPParameter status = method.addParameter("Status");
			
			String statusText = response.getStatusText();
			if (statusText != null && statusText.length()> 0){
				status.addParameter("StatusText", statusText);
			}

			// StatusCode holds the numeric code of the response's ErrorCode.
			status.addParameter("StatusCode", String.valueOf(response.getStatusCode().getCode()));
			// REL-5-MM7-1-0 replies omit ServiceCode; other namespaces include it when it is
			// non-empty.
			if (!nameSpace.equalsIgnoreCase(Namespace.REL_5_MM7_1_0.toString())){
				if (code != null && code.length() > 0){
					method.addParameter("ServiceCode",code);
				}
			}		
			

			soapBody.setMethod(method);
			envelope.setBody(soapBody);
			// The envelope is serialised with the platform default charset both for the length and
			// for the body, so Content-length matches the bytes written.
			String header = "Content-length: " + envelope.toString().getBytes().length + "\r\n\r\n";
			os.write(header.getBytes());
			os.write(envelope.toString().getBytes());
			os.flush();
		}
		catch (SOAPException e){
			context.debug("Problem with writting the SOAP part of the response");
		}
		catch (IOException e){
			context.debug("Problem with writting the response to the socket");
		}
	}

	/**
	 * Faults are sent with HTTP status 200 and a UTF-8 text/xml Content-Type; the fault itself is
	 * carried in the SOAP body.
	 */
	private void writeFaultResponse(FaultResponse res, OutputStream os){
		try {					
			os.write("HTTP/1.1 200 OK\r\n".getBytes());
			os.write("Content-Type: text/xml;\tcharset=\"utf-8\"\r\n".getBytes());			
			writeFaultSOAPMessage(res ,os);
		}
		catch (IOException e){				
		}									
	}

	/**
	 * Builds a SOAP Fault whose detail holds a VASPErrorRsp with MM7Version and Status. Unlike
	 * normal replies, the status code is written with toString() and StatusText is always added. A
	 * fault raised before the header was parsed carries the empty transaction ID.
	 */
	private void writeFaultSOAPMessage(FaultResponse response, OutputStream os) {
		try {
			SOAPEnvelope envelope = new SOAPEnvelope(null);
			SOAPHeader soapHeader = new SOAPHeader();
			soapHeader.addHeader(nameSpace, "TransactionID", transID);
			envelope.setHeader(soapHeader);
			SOAPBody soapBody = new SOAPBody();
			SOAPMethod method = new SOAPMethod("Fault");
			method.addParameter("faultcode", response.getFaultCode());
			method.addParameter("faultstring", response.getFaultString());			
			SOAPParameter detail = method.addParameter("detail");
			SOAPParameter vaspErrorRes = detail.addParameter("VASPErrorRsp");
			vaspErrorRes.addParameter("MM7Version", response.getMM7Version());
			SOAPParameter status = vaspErrorRes.addParameter("Status");
			status.addParameter("StatusCode", response.getStatusCode().toString());
			status.addParameter("StatusText", response.getStatusText());
			
			soapBody.setMethod(method);
			envelope.setBody(soapBody);
			String header = "Content-length: " + envelope.toString().getBytes().length + "\r\n\r\n";
			os.write(header.getBytes());
			os.write(envelope.toString().getBytes());
			os.flush();
		}
		catch (SOAPException e){
			context.debug("Problem with writting the SOAP part of the response");	
		}
		catch (IOException e){
			context.debug("Problem with writting the response to the socket");
		}							
	}	
}
