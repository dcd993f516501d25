// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
package com.openwave.mms.mm7.util;

import java.util.Calendar;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;

public class Utils
{
    /**
     * Parses an xs:dateTime (ISO 8601, e.g. 2002-12-12T08:08:08-05:00) as MM7 writes its dates.
     * Without a zone the local zone applies. Returns null when the text is not such a date.
     */
    public static Calendar convertDateFromISO8601(String date)
    {
        try {
            return DatatypeFactory.newInstance().newXMLGregorianCalendar(date.trim()).toGregorianCalendar();
        } catch (DatatypeConfigurationException e) {
            return null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
