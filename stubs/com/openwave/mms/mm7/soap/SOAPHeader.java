// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
// The entries of a SOAP Header, e.g. the MM7 TransactionID.
package com.openwave.mms.mm7.soap;

import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import com.openwave.mms.mm7.Namespace;

public class SOAPHeader
{
    private Vector entries = new Vector();

    public SOAPHeader()
    {
    }

    /**
     * The text of the first entry with this local name, or null.
     */
    public String getValue(String localName) throws SOAPException
    {
        for (Iterator it = entries.iterator(); it.hasNext();) {
            SOAPParameter p = (SOAPParameter) it.next();
            if (p.getName().equals(localName))
                return p.getValue();
        }
        return null;
    }

    /**
     * Adds an entry the receiver must understand; a null namespace means the MM7 (REL-5-MM7-1-0) one.
     */
    public void addHeader(String ns, String name, String value) throws SOAPException
    {
        if (name == null || name.length() == 0)
            throw new SOAPException("A SOAP header entry needs a name");
        SOAPParameter p = new SOAPParameter(name, "mm7", ns == null ? Namespace.REL_5_MM7_1_0.toString() : ns, value);
        p.addAttribute("env:mustUnderstand", "1");
        entries.add(p);
    }

    void add(SOAPParameter entry)
    {
        entries.add(entry);
    }

    void write(StringBuffer sb, Map scope)
    {
        sb.append("<env:Header>");
        for (Iterator it = entries.iterator(); it.hasNext();)
            ((SOAPParameter) it.next()).write(sb, scope);
        sb.append("</env:Header>");
    }
}
