/*
 * Decides whether an SMS recipient falls inside a configured numeric range. onRecipient returns 1
 * when the address converts to an SMSAddress whose TON and NPI equal the configured ones and whose
 * number, parsed as a long, lies between the two bounds inclusive; otherwise it returns 0. The
 * TON, NPI and both bounds are set through synchronized accessors, and onRecipient is synchronized
 * on the same instance, so a call sees one consistent set of settings. The bounds may be set in
 * either order because onRecipient sorts them on each call. Defaults are TON 1, NPI 1 and both
 * bounds 0, so until configured only the number 0 can match.
 */
package network365.agora.addressacceptor.sms;

import network365.agora.api.Address;
import network365.agora.api.InvalidAddressFormatException;
import network365.agora.api.Message;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.api.server.AddressAcceptor;
import network365.agora.api.server.AddressAcceptorContext;

/**
 * This acceptor accepts all addresses with numbers within a given range.
 */
public final class NumberRangeAcceptor implements AddressAcceptor
{
    /**
     * Returns 1 to accept and 0 to reject; the name, message and context arguments are not read.
     * An address that cannot be read as an SMS address, or whose text is not a whole number, is
     * rejected rather than thrown.
     */
    public synchronized int onRecipient
    (
        String   name,
        Address  addr,
        Message  msg,
        AddressAcceptorContext context
    )
    {
        long fn;
        long ln;

        // Works on local copies so the stored bounds keep the order the caller gave. Example:
        // firstNumber 500 and lastNumber 100 give fn 100 and ln 500, and the address 250 then
        // passes.
        if (firstNumber <= lastNumber)
        {
            fn = firstNumber;
            ln = lastNumber;
        }
        else
        {
            ln = firstNumber;
            fn = lastNumber;
        }
        
        try
        {
            SMSAddress smsAddr = SMSAddress.fromAddress(addr);
            // Long.parseLong throws NumberFormatException for empty text, letters, spaces or a
            // value past Long.MAX_VALUE, and that exception is caught below as a rejection.
            long    number = Long.parseLong(smsAddr.getAddress());
            int     ton_   = smsAddr.getTON();
            int     npi_   = smsAddr.getNPI();
            
            // All four tests must hold, and both bounds are inclusive. With a range of 100 to 500,
            // the numbers 100 and 500 are accepted and 501 is not.
            if (ton == ton_
             && npi == npi_
             && number >= fn
             && number <= ln)
                return 1;
        }
        catch (InvalidAddressFormatException iafe)
        {
            // The address is not in SMS form, so this acceptor does not claim it.
            return 0;
        }
        catch (NumberFormatException nfe)
        {
            return 0;
        }

        // Reached when the address parsed but the TON, NPI or range did not match.
        return 0;
    }
    
    // *************************************************************************
    // Constructors
    // *************************************************************************
    
    public NumberRangeAcceptor() throws Exception
    {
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

    private int ton = 1;
    
    public synchronized Integer getTON()
    {
        return new Integer(ton);
    }
    
    /**
     * Only the listed TON values are stored; any other value leaves ton unchanged and throws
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

    private int npi = 1;
    
    public synchronized Integer getNPI()
    {
        return new Integer(npi);
    }
    
    /**
     * Same scheme as setTON: a value outside the listed cases keeps the old npi and throws
     * IllegalArgumentException.
     */
    public synchronized void setNPI(Integer n)
    {
        int i_npi = n.intValue();
        switch (i_npi)
        {
            case 0 :
            case 1 :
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

    // -------------------------------------------------------------------------
    
    private long firstNumber = 0;
    
    public synchronized Long getFirstNumber()
    {
        return new Long(firstNumber);
    }

    /**
     * Zero is allowed; a negative value is refused and leaves firstNumber unchanged. This bound
     * need not be below lastNumber, because onRecipient orders the two.
     */
    public synchronized void setFirstNumber(Long fn)
    {
        long number = fn.longValue();
        
        if (number < 0)
            throw new IllegalArgumentException("Number must be positive");
        
        firstNumber = number;
    }

    // -------------------------------------------------------------------------
    
    private long lastNumber = 0;
    
    public synchronized Long getLastNumber()
    {
        return new Long(lastNumber);
    }

    /**
     * Same rule as setFirstNumber: the value must be zero or more, and it may be above or below
     * firstNumber.
     */
    public synchronized void setLastNumber(Long ln)
    {
        long number = ln.longValue();
        
        if (number < 0)
            throw new IllegalArgumentException("Number must be positive");
        
        lastNumber = number;
    }
    
    // *************************************************************************
    
    private interface SMPP_TON
    {
        /**
         * Named TON codes that serve as case labels in setTON, which works because interface
         * fields are compile-time constants.
         */
        int EXTENDED_ALPHA = 7;
        int HEXADECIMAL = 8;
        int EXTENDED_MSN = 9;
    }
    
    private interface SMPP_NPI
    {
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
