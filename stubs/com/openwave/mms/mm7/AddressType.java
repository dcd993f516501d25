// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
// An MM7 address kind; toString() is its XML element name.
package com.openwave.mms.mm7;

public enum AddressType
{
    NUMBER("Number"), EMAIL("RFC2822Address"), SHORTCODE("ShortCode");

    private final String element;

    private AddressType(String element)
    {
        this.element = element;
    }

    public String toString()
    {
        return element;
    }
}
