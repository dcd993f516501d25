/*
 * Accepts an SMS recipient when its number is one of a configured list and its TON and NPI equal
 * the configured ones. setNumberSet passes a comma-separated string to parseNumberString, which
 * trims each entry and drops empties and repeats. When NPI is 1 it also checks each entry as an
 * ISDN number, then replaces both the list used for matching and the normalized string returned by
 * getNumberSet. setNPI enforces the same rule in the other direction: switching to NPI 1 first
 * checks every number already stored. All accessors and onRecipient are synchronized, so a match
 * runs against either the whole old list or the whole new one.
 */
package network365.agora.addressacceptor.sms;

import java.util.Iterator;
import java.util.LinkedList;

import network365.agora.api.Address;
import network365.agora.api.InvalidAddressFormatException;
import network365.agora.api.Message;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.api.server.AddressAcceptor;
import network365.agora.api.server.AddressAcceptorContext;

/**
 * This acceptor handles all addresses in a number list
 */
public final class NumberSetAcceptor implements AddressAcceptor
{
    /**
     * Returns 1 only for an exact string match against the stored, trimmed entries, so 0123 and
     * 123 count as different numbers. The name, message and context arguments are not read.
     */
    public synchronized int onRecipient
    (
        String   name,
        Address  addr,
        Message  msg,
        AddressAcceptorContext context
    )
    {
        try
        {
            SMSAddress smsAddr = SMSAddress.fromAddress(addr);
            String  number = smsAddr.getAddress();
            int     ton_   = smsAddr.getTON();
            int     npi_   = smsAddr.getNPI();
            
            if (ton == ton_
             && npi == npi_
             && numberList.contains(number))
                return 1;
        }
        catch (InvalidAddressFormatException iafe)
        {
            // This type of address is not handled by this acceptor.
        }

        // Also reached for an address that is not in SMS form, since that exception is swallowed
        // above.
        return 0;
    }

    // ************************************************************************

    private void validateIsdnNumber(String number)
    {
        // ISDN numbers may only contain decimal digits, at most 16 of them.
        char[] chars = number.toCharArray();
        
        // Example: a 17-digit string fails here, while 12345 passes both checks. An empty string
        // would pass, but the callers skip empty entries before calling.
        if (chars.length > 16)
            throw new IllegalArgumentException(
                "ISDN number is too long: " + number);
        
        // Character.isDigit also accepts decimal digits from scripts other than ASCII 0-9.
        for (int i = 0; i < chars.length; i++)
            if (!Character.isDigit(chars[i]))
                throw new IllegalArgumentException(
                    "Invalid ISDN number: " + number);
    }

    /**
     * Builds the new list in a local LinkedList and assigns numberString and numberList only at
     * the end, so a validation failure part way through leaves the previous set in place. Example:
     * " 123, ,456,123 " gives the list [123, 456] and the string "123, 456".
     */
    private void parseNumberString(String numbers)
    {
        LinkedList numbers_ = new LinkedList();
        
        int pos = 0;
        // A null argument throws NullPointerException here.
        int nextComma = numbers.indexOf(',');
        
        while (nextComma != -1)
        {
            // Get next number in SET
            String number = numbers.substring(pos, nextComma);
            number = number.trim();
            
            if (number.length() > 0)
            {
                // ISDN validation depends on the npi in force when the set is parsed. Under any
                // other NPI, any non-empty text is kept.
                if (npi == 1)
                    validateIsdnNumber(number);

                // contains is a linear scan, so building a set of n entries costs on the order of
                // n squared comparisons.
                if (!numbers_.contains(number)) // No doubles
                    numbers_.addLast(number);
            }
            
            // Resumes just after the comma. Two consecutive commas give an empty slice, which the
            // length test skips.
            pos = nextComma + 1;
            nextComma = numbers.indexOf(',', pos);
        }

        // Get last number in SET
        String number = numbers.substring(pos);
        // The text after the last comma, or the whole string if there was no comma, is handled the
        // same way as the entries inside the loop.
        number = number.trim();
        
        if (number.length() > 0)
        {
            if (npi == 1)
                validateIsdnNumber(number);

            if (!numbers_.contains(number)) // No doubles
                numbers_.addLast(number);
        }

        // Now reconstruct the numbers string (i.e. remove spaces etc..)
        Iterator iter = numbers_.iterator();
        StringBuffer buffer = new StringBuffer();

        // Entries are rejoined with a comma and a space, so getNumberSet returns the normalized
        // form rather than the caller's text.
        while (iter.hasNext())
        {
            buffer.append((String) iter.next());

            if (iter.hasNext())
                buffer.append(", ");
        }

        numberString = buffer.toString();
        numberList = numbers_;
    }

    // ************************************************************************
    // Constructors
    // *************************************************************************
    
    public NumberSetAcceptor() throws Exception
    {
        // The set starts empty, so nothing matches until setNumberSet is called. TON and NPI both
        // start at 1, which turns on ISDN checks for the first parse.
        numberString = "";
        ton = 1;
        npi = 1;
    }

    // *************************************************************************
    // Accessors
    // *************************************************************************

    private String description = "";
    
    public synchronized String getDescription()
    {
        return description;
    }

    public synchronized void setDescription(String s)
    {
        if (s == null)
            s = "";
            
        description = s;
    }

    // -------------------------------------------------------------------------

    private int ton;
    
    public synchronized Integer getTON()
    {
        return new Integer(ton);
    }
    
    /**
     * Accepts every value from 0 to 9; any other value keeps the old ton and throws
     * IllegalArgumentException. A null argument throws NullPointerException at intValue.
     */
    public synchronized void setTON(Integer t)
    {
        int i_ton = t.intValue();
        switch (i_ton)
        {
            case 0 :
            case 1 :
            case 2 :
            case 3 :
            case 4 :
            case 5 :
            case 6 :
            case SMPP_TON.EXTENDED_ALPHA :
            case SMPP_TON.HEXADECIMAL :
            case SMPP_TON.EXTENDED_MSN :
                ton = i_ton;
                return;
        }
        
        throw new IllegalArgumentException("Illegal TON: " + i_ton);
    }
    
    // -------------------------------------------------------------------------

    private int npi;
    
    public synchronized Integer getNPI()
    {
        return new Integer(npi);
    }
    
    /**
     * Setting the current value again returns at once, with no checks. The values 2 and 7, and
     * anything below 0 or above 18, fall through to the throw.
     */
    public synchronized void setNPI(Integer n)
    {
        int i_npi = n.intValue();

        if (npi != i_npi)
        {
            switch (i_npi)
            {
                // Switching to 1 walks the stored numbers and throws on the first one that is not
                // a valid ISDN number, leaving npi unchanged. Once all of them pass, control falls
                // through to the shared assignment.
                case 1 :
                    // All numbers already in the set must be valid ISDN numbers
                    Iterator iter = numberList.listIterator();
                    
                    while (iter.hasNext())
                    {
                        try
                        {
                            validateIsdnNumber((String) iter.next());
                        }
                        catch (IllegalArgumentException iae)
                        {
                            // The message is prefixed so the caller can tell that the NPI change
                            // was refused, not a number set.
                            throw new IllegalArgumentException("Cannot set NPI to ISDN. " + iae.getMessage());
                        }
                    }
                    // No break;

                case 0 :
                case 3 :
                case 4 :
                case 5 :
                case 6 :
                case 8 :
                case 9 :
                case 10 :
                case SMPP_NPI.IP_ADDRESS :
                case SMPP_NPI.NATIONAL_PAGING :
                case SMPP_NPI.EMAIL_ADDRESS :
                case SMPP_NPI.X400 :
                case SMPP_NPI.NSAP :
                case SMPP_NPI.MARITIME_MOBILE :
                case SMPP_NPI.LAND_MOBILE :
                case SMPP_NPI.RADIO_MESSAGING :
                    npi = i_npi;
                    return;
            }
            
            throw new IllegalArgumentException("Illegal NPI: " + i_npi);
        }
    }

    // -------------------------------------------------------------------------
    
    private String numberString;
    /**
     * Starts as an empty list, so setNPI can walk it before any setNumberSet call.
     */
    private LinkedList numberList = new LinkedList();
    
    public synchronized String getNumberSet()
    {
        return numberString;
    }

    /**
     * Replaces the whole set; it does not add to the existing entries.
     */
    public synchronized void setNumberSet(String ns)
    {
        parseNumberString(ns);
    }
    
    // *************************************************************************
    
    private interface SMPP_TON
    {
        /**
         * Named TON codes used as case labels in setTON.
         */
        int EXTENDED_ALPHA = 7;
        int HEXADECIMAL = 8;
        int EXTENDED_MSN = 9;
    }
    
    private interface SMPP_NPI
    {
        /**
         * Named NPI codes used as case labels in setNPI.
         */
        int IP_ADDRESS = 11;
        int NATIONAL_PAGING = 12;
        int EMAIL_ADDRESS = 13;
        int X400 = 14;
        int NSAP = 15;
        int MARITIME_MOBILE = 16;
        int LAND_MOBILE = 17;
        int RADIO_MESSAGING = 18;
    }
}
