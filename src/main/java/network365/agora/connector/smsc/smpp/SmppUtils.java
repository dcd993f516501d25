/*
 * Parses an SMS address out of a property set and keeps it only if it passes fixed checks on its
 * digits, type of number and numbering plan. It returns null otherwise. The three private checks
 * are pure static functions that share no state.
 */
package network365.agora.connector.smsc.smpp;

import network365.agora.api.InvalidAddressFormatException;
import network365.agora.api.PropertySet;
import network365.agora.api.extensions.sms.SMSAddress;

// -----------------------------------------------------------------------------
//    Class: SmppUtils
// -----------------------------------------------------------------------------
/**
 * Utility class.
 */
// -----------------------------------------------------------------------------
class SmppUtils
{
    /**
     * Null covers two cases: the property set could not be parsed, or a parsed field failed a
     * check. Callers cannot tell these apart.
     */
    static final SMSAddress extractAddress(PropertySet props)
    {
        try
        {
            SMSAddress smsAddress = SMSAddress.fromAddress(props);
            String     address    = smsAddress.getAddress();
            int        ton        = smsAddress.getTON();
            int        npi        = smsAddress.getNPI();
            
            // Any single failing check rejects the whole address. For example, a TON of 7 gives
            // null even when the digits and NPI are acceptable.
            if (!isValidAddress(address) || !isValidTON(ton) || !isValidNPI(npi))
            {
                return null;
            }
            else
            {
                return smsAddress;
            }
        }
        catch (InvalidAddressFormatException e)
        {
            return null;
        }
    }


    // ----------------------------------------------------------------- helpers
    /**
     * Indicates whether or not the given address is valid according to SMPP
     * specifications.
     */
    private static boolean isValidAddress(String address)
    {
        // A null, empty or 21-character address fails. Lengths of 1 through 20 pass.
        return (address != null && address.length() > 0 && address.length() <= 20);
    }

    /**
     * Indicates whether or not the given TON is valid according to SMPP
     * specifications.
     */
    private static boolean isValidTON(int ton)
    {
        switch (ton)
        {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return true;
            default:
                return false;
        }
    }

    /**
     * Indicates whether or not the given NPI is valid according to SMPP
     * specifications.
     */
    private static boolean isValidNPI(int npi)
    {
        switch (npi)
        {
            case 0:
            case 1:
            // NPI values 2 and 7 are not listed, so they fall to the default and are rejected.
            case 3:
            case 4:
            case 5:
            case 6:
            case 8:
            case 9:
            case 10:
                return true;
            default:
                return false;
        }
    }
}
