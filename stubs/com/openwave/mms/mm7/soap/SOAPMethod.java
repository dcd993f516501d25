// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
// The element inside a SOAP Body: the MM7 request or response (e.g. DeliverReq), or a Fault.
package com.openwave.mms.mm7.soap;

import java.util.Iterator;
import java.util.Vector;

public class SOAPMethod extends SOAPParameter
{
    public SOAPMethod(SOAPQName name, Vector params)
    {
        super(name.localName, name.prefix, name.namespaceURI, null);
        if (params != null)
            for (Iterator it = params.iterator(); it.hasNext();)
                add((SOAPParameter) it.next());
    }

    /**
     * An element of the SOAP envelope namespace, e.g. "Fault".
     */
    public SOAPMethod(String localName)
    {
        this(new SOAPQName(localName, "env", SOAPEnvelope.SOAP_ENV), null);
    }

    /**
     * The namespace URI of the method, "" when it has none.
     */
    public String getNamespace()
    {
        return getNamespaceURI() == null ? "" : getNamespaceURI();
    }
}
