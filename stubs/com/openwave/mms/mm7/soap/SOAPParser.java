// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
// Reads one SOAP envelope from a stream, and no further than its end tag: the stream (e.g. a
// socket still to carry the reply) is neither read to its end nor closed.
package com.openwave.mms.mm7.soap;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

public class SOAPParser
{
    private SOAPEnvelope envelope;

    public SOAPParser(InputStream in) throws SOAPException, IOException
    {
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // SOAP messages carry no DTD
        factory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
        try {
            XMLStreamReader reader = factory.createXMLStreamReader(in);
            reader.nextTag();
            if (!reader.getLocalName().equals("Envelope"))
                throw new SOAPException("Not a SOAP envelope: " + reader.getLocalName());
            envelope = new SOAPEnvelope(reader.getNamespaceURI());
            SOAPParameter root = read(reader);
            reader.close();

            SOAPParameter header = root.getParameter("Header");
            SOAPHeader soapHeader = new SOAPHeader();
            if (header != null)
                for (int i = 0; i < header.getParameters().size(); i++)
                    soapHeader.add((SOAPParameter) header.getParameters().get(i));
            envelope.setHeader(soapHeader);

            SOAPParameter body = root.getParameter("Body");
            if (body == null || body.getParameters().isEmpty())
                throw new SOAPException("SOAP envelope without a Body element");
            SOAPParameter method = (SOAPParameter) body.getParameters().get(0);
            SOAPBody soapBody = new SOAPBody();
            soapBody.setMethod(new SOAPMethod(new SOAPQName(method.getName(), method.getPrefix(), method.getNamespaceURI()),
                method.getParameters()));
            envelope.setBody(soapBody);
        } catch (XMLStreamException e) {
            if (e.getNestedException() instanceof IOException)
                throw (IOException) e.getNestedException();
            throw new SOAPException("Invalid SOAP message: " + e.getMessage());
        }
    }

    public SOAPEnvelope getEnvelope()
    {
        return envelope;
    }

    /**
     * Reads the element the reader is on, up to and including its end tag.
     */
    private static SOAPParameter read(XMLStreamReader reader) throws XMLStreamException
    {
        SOAPParameter p = new SOAPParameter(reader.getLocalName(), reader.getPrefix(), reader.getNamespaceURI(), null);
        StringBuffer text = new StringBuffer();
        while (true) {
            int event = reader.next();
            if (event == XMLStreamConstants.START_ELEMENT)
                p.add(read(reader));
            else if (event == XMLStreamConstants.CHARACTERS || event == XMLStreamConstants.CDATA
                    || event == XMLStreamConstants.SPACE)
                text.append(reader.getText());
            else if (event == XMLStreamConstants.END_ELEMENT)
                break;
        }
        p.setValue(text.toString().trim());
        return p;
    }
}
