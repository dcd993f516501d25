// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
// An element of a SOAP message: a name, text and nested parameters. Nested parameters take the
// namespace of their parent, except under the SOAP envelope namespace (Fault), where they are
// unqualified.
package com.openwave.mms.mm7.soap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

public class SOAPParameter
{
    private String name;
    private String prefix;
    private String namespace;
    private String value;
    private Vector attributes = new Vector();
    private Vector parameters = new Vector();

    SOAPParameter(String name, String prefix, String namespace, String value)
    {
        this.name = name;
        this.prefix = prefix;
        this.namespace = namespace;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    String getPrefix()
    {
        return prefix;
    }

    String getNamespaceURI()
    {
        return namespace;
    }

    public String getValue() throws SOAPException
    {
        return value;
    }

    public Vector getParameters()
    {
        return parameters;
    }

    /**
     * The first nested parameter called name, or null.
     */
    public SOAPParameter getParameter(String name)
    {
        for (Iterator it = parameters.iterator(); it.hasNext();) {
            SOAPParameter p = (SOAPParameter) it.next();
            if (p.name.equals(name))
                return p;
        }
        return null;
    }

    /**
     * The text of the first nested parameter called name, or null if there is none.
     */
    public String getValue(String name) throws SOAPException
    {
        SOAPParameter p = getParameter(name);
        return p == null ? null : p.getValue();
    }

    public SOAPParameter addParameter(String name) throws SOAPException
    {
        return addParameter(name, null);
    }

    public SOAPParameter addParameter(String name, String value) throws SOAPException
    {
        if (name == null || name.length() == 0)
            throw new SOAPException("A SOAP parameter needs a name");
        boolean envelope = SOAPEnvelope.SOAP_ENV.equals(namespace);
        SOAPParameter p = new SOAPParameter(name, envelope ? null : prefix, envelope ? null : namespace, value);
        parameters.add(p);
        return p;
    }

    /**
     * Adds an attribute, e.g. href on Content. The name may carry a prefix in scope ("env:...").
     */
    public void addAttribute(String name, String value)
    {
        attributes.add(new String[] { name, value });
    }

    void add(SOAPParameter p)
    {
        parameters.add(p);
    }

    void setValue(String value)
    {
        this.value = value;
    }

    /**
     * Writes this element as XML. scope maps the prefixes declared by the enclosing elements to
     * their namespaces ("" for the default namespace).
     */
    void write(StringBuffer sb, Map scope)
    {
        String ns = namespace == null ? "" : namespace;
        String p = prefix == null || ns.length() == 0 ? "" : prefix;
        String tag = p.length() == 0 ? name : p + ":" + name;
        sb.append('<').append(tag);
        String inScope = (String) scope.get(p);
        if (!ns.equals(inScope == null ? "" : inScope)) {
            scope = new HashMap(scope);
            scope.put(p, ns);
            sb.append(p.length() == 0 ? " xmlns" : " xmlns:" + p).append("=\"").append(escape(ns)).append('"');
        }
        for (Iterator it = attributes.iterator(); it.hasNext();) {
            String[] a = (String[]) it.next();
            sb.append(' ').append(a[0]).append("=\"").append(escape(a[1])).append('"');
        }
        if ((value == null || value.length() == 0) && parameters.isEmpty()) {
            sb.append("/>");
            return;
        }
        sb.append('>');
        if (value != null)
            sb.append(escape(value));
        for (Iterator it = parameters.iterator(); it.hasNext();)
            ((SOAPParameter) it.next()).write(sb, scope);
        sb.append("</").append(tag).append('>');
    }

    static String escape(String s)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }
}
