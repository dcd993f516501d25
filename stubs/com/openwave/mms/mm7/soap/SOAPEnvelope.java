// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
// A SOAP envelope: header and body. toString() gives the whole message as XML.
package com.openwave.mms.mm7.soap;

import java.util.HashMap;
import java.util.Map;

public class SOAPEnvelope
{
    static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private String namespace;
    private SOAPHeader header;
    private SOAPBody body;

    /**
     * @param namespace the envelope namespace; null means SOAP 1.1
     */
    public SOAPEnvelope(String namespace)
    {
        this.namespace = namespace == null ? SOAP_ENV : namespace;
    }

    public SOAPHeader getHeader()
    {
        return header;
    }

    public void setHeader(SOAPHeader header)
    {
        this.header = header;
    }

    public SOAPBody getBody()
    {
        return body;
    }

    public void setBody(SOAPBody body)
    {
        this.body = body;
    }

    public String toString()
    {
        StringBuffer sb = new StringBuffer("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n");
        sb.append("<env:Envelope xmlns:env=\"").append(SOAPParameter.escape(namespace)).append("\">");
        Map scope = new HashMap();
        scope.put("env", namespace);
        if (header != null)
            header.write(sb, scope);
        sb.append("<env:Body>");
        if (body != null && body.getMethod() != null)
            body.getMethod().write(sb, scope);
        sb.append("</env:Body></env:Envelope>");
        return sb.toString();
    }
}
