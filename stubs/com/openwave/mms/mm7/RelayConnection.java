// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
// The VASP side of MM7: POSTs a SubmitReq to the MMSC (MMS Relay/Server) as SOAP over HTTP,
// multipart/related with the SOAP part first and the content second, and reads the reply.
package com.openwave.mms.mm7;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Base64;
import java.util.Iterator;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import com.openwave.mms.content.ContentException;
import com.openwave.mms.mm7.soap.SOAPBody;
import com.openwave.mms.mm7.soap.SOAPEnvelope;
import com.openwave.mms.mm7.soap.SOAPException;
import com.openwave.mms.mm7.soap.SOAPHeader;
import com.openwave.mms.mm7.soap.SOAPMethod;
import com.openwave.mms.mm7.soap.SOAPParameter;
import com.openwave.mms.mm7.soap.SOAPParser;
import com.openwave.mms.mm7.soap.SOAPQName;

public class RelayConnection
{
    private static final String MM7_VERSION = "5.3.0";
    private static final String SOAP_ID = "mm7-soap";
    private static final String CONTENT_ID = "mm7-content";

    private URL url;
    private String user;
    private String password;

    private RelayConnection(URL url, String user, String password)
    {
        this.url = url;
        this.user = user;
        this.password = password;
    }

    /**
     * A connection that sends to the MMSC at mmscUrl (http or https), with Basic authentication
     * when user is not empty.
     */
    public static RelayConnection createSender(String mmscUrl, String user, String password)
        throws MalformedURLException, APIException
    {
        URL url = new URL(mmscUrl);
        if (!url.getProtocol().equals("http") && !url.getProtocol().equals("https"))
            throw new APIException("Not an HTTP URL: " + mmscUrl);
        return new RelayConnection(url, user, password);
    }

    /**
     * Sends a SubmitRequest and returns the MMSC's SubmitResponse, or a FaultResponse for a SOAP
     * Fault or an HTTP error status (then the status code is the HTTP one unless the fault gives
     * an MM7 one). An MMSC that cannot be reached gives APIException.
     */
    public Response sendRequest(Request request) throws IOException, APIException, ContentException
    {
        // This stub sends only SubmitRequest and gives APIException for any other request, whereas
        // the Openwave MM7 library's sendRequest also takes requests such as cancel and replace.
        if (!(request instanceof SubmitRequest))
            throw new APIException("Only SubmitReq can be sent");
        SubmitRequest submit = (SubmitRequest) request;

        ByteArrayOutputStream body = new ByteArrayOutputStream();
        String contentType;
        try {
            MimeMultipart related = new MimeMultipart("related");
            MimeBodyPart soap = new MimeBodyPart();
            soap.setText(submitEnvelope(submit).toString(), "utf-8", "xml");
            soap.setHeader("Content-Transfer-Encoding", "8bit");
            soap.setHeader("Content-ID", "<" + SOAP_ID + ">");
            related.addBodyPart(soap);
            if (submit.getContent() != null) {
                submit.getContent().setHeader("Content-ID", "<" + CONTENT_ID + ">");
                related.addBodyPart(submit.getContent());
            }
            // the part headers (Content-Type, encodings) are brought up to date by saveChanges
            MimeMessage holder = new MimeMessage(Session.getInstance(new Properties()));
            holder.setContent(related);
            holder.saveChanges();
            related.writeTo(body);
            contentType = "multipart/related; type=\"text/xml\"; start=\"<" + SOAP_ID + ">\"; boundary=\""
                + new ContentType(related.getContentType()).getParameter("boundary") + "\"";
        } catch (MessagingException e) {
            throw new ContentException("Cannot build the MM7 message: " + e.getMessage());
        } catch (SOAPException e) {
            throw new APIException(e.getMessage());
        }

        HttpURLConnection http;
        int status;
        boolean ok;
        SOAPEnvelope reply = null;
        try {
            http = (HttpURLConnection) url.openConnection();
            http.setDoOutput(true);
            http.setRequestMethod("POST");
            http.setRequestProperty("Content-Type", contentType);
            http.setRequestProperty("SOAPAction", "\"\"");
            if (user != null && user.length() > 0) {
                String credentials = user + ":" + (password == null ? "" : password);
                http.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes("ISO-8859-1")));
            }
            OutputStream out = http.getOutputStream();
            out.write(body.toByteArray());
            out.close();

            status = http.getResponseCode();
            ok = status >= 200 && status < 300;
            InputStream in = ok ? http.getInputStream() : http.getErrorStream();
            String replyType = http.getContentType();
            try {
                if (in != null && replyType != null && replyType.toLowerCase().indexOf("xml") >= 0)
                    reply = new SOAPParser(in).getEnvelope();
            } catch (SOAPException e) {
                if (ok)
                    throw new APIException("Invalid reply from the MMSC: " + e.getMessage());
            } finally {
                if (in != null)
                    in.close();
            }
        } catch (IOException e) {
            // the MMSC could not be reached or broke off: the caller backs off and tries again
            throw new APIException("Cannot talk to the MMSC at " + url + ": " + e);
        }

        try {
            SOAPMethod method = reply == null ? null : reply.getBody().getMethod();
            String transactionID = reply == null ? null : reply.getHeader().getValue("TransactionID");
            if (transactionID == null)
                transactionID = submit.getTransactionID();
            Response response;
            if (method != null && method.getName().equals("Fault")) {
                SOAPParameter detail = method.getParameter("detail");
                SOAPParameter error = detail == null || detail.getParameters().isEmpty() ? null
                    : (SOAPParameter) detail.getParameters().get(0);
                response = new FaultResponse(method.getValue("faultcode"), method.getValue("faultstring"),
                    http.getResponseMessage(), ErrorCode.getErrorCode(status, http.getResponseMessage()));
                if (error != null)
                    readStatus(response, error);
            } else if (ok && method != null && method.getName().equals("SubmitRsp")) {
                response = new SubmitResponse();
                if (!readStatus(response, method))
                    throw new APIException("SubmitRsp without a StatusCode");
                ((SubmitResponse) response).setMessageID(method.getValue("MessageID"));
            } else if (!ok) {
                response = new FaultResponse("HTTP", status + " " + http.getResponseMessage(),
                    http.getResponseMessage(), ErrorCode.getErrorCode(status, http.getResponseMessage()));
            } else {
                throw new APIException("Unexpected reply from the MMSC: HTTP " + status + ", "
                    + (method == null ? "no SOAP message" : method.getName()));
            }
            response.setTransactionID(transactionID);
            return response;
        } catch (SOAPException e) {
            throw new APIException("Invalid reply from the MMSC: " + e.getMessage());
        }
    }

    /**
     * Reads MM7Version and Status (StatusCode, StatusText) of a response element into response.
     * Returns false, leaving the status alone, when there is no StatusCode.
     */
    private static boolean readStatus(Response response, SOAPParameter element) throws SOAPException, APIException
    {
        response.setMM7Version(element.getValue("MM7Version"));
        SOAPParameter status = element.getParameter("Status");
        String code = status == null ? null : status.getValue("StatusCode");
        if (code == null)
            return false;
        String text = status.getValue("StatusText");
        try {
            response.setStatusCode(ErrorCode.getErrorCode(Integer.parseInt(code), text));
        } catch (NumberFormatException e) {
            throw new APIException("Invalid StatusCode: " + code);
        }
        if (text != null)
            response.setStatusText(text);
        return true;
    }

    /**
     * The SOAP envelope of a SubmitReq (REL-5-MM7-1-0).
     */
    private static SOAPEnvelope submitEnvelope(SubmitRequest submit) throws SOAPException
    {
        String ns = Namespace.REL_5_MM7_1_0.toString();
        SOAPEnvelope envelope = new SOAPEnvelope(null);
        SOAPHeader header = new SOAPHeader();
        header.addHeader(ns, "TransactionID", submit.getTransactionID());
        envelope.setHeader(header);

        SOAPMethod method = new SOAPMethod(new SOAPQName("SubmitReq", "mm7", ns), null);
        method.addParameter("MM7Version", MM7_VERSION);
        method.addParameter("SenderIdentification").addParameter("VASPID", submit.getVaspID());
        SOAPParameter recipients = method.addParameter("Recipients");
        for (Iterator it = submit.getRecipients().iterator(); it.hasNext();) {
            Recipient r = (Recipient) it.next();
            recipients.addParameter(r.getType().toString()).addParameter(r.getAddressType().toString(), r.getAddress());
        }
        if (submit.getSubject() != null && submit.getSubject().length() > 0)
            method.addParameter("Subject", submit.getSubject());
        if (submit.getContent() != null)
            method.addParameter("Content").addAttribute("href", "cid:" + CONTENT_ID);
        SOAPBody body = new SOAPBody();
        body.setMethod(method);
        envelope.setBody(body);
        return envelope;
    }
}
