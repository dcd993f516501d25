// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
// An MM7 schema namespace; toString() is its URI.
package com.openwave.mms.mm7;

public enum Namespace
{
    REL_5_MM7_1_0("http://www.3gpp.org/ftp/Specs/archive/23_series/23.140/schema/REL-5-MM7-1-0");

    private final String uri;

    private Namespace(String uri)
    {
        this.uri = uri;
    }

    public String toString()
    {
        return uri;
    }
}
