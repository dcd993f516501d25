// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
package com.openwave.mms.mm7.soap;

public class SOAPQName
{
    String localName;
    String prefix;
    String namespaceURI;

    public SOAPQName(String localName, String prefix, String namespaceURI)
    {
        this.localName = localName;
        this.prefix = prefix;
        this.namespaceURI = namespaceURI;
    }
}
