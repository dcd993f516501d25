package network365.agora.addressacceptor.sms;

import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.server.AddressAcceptor;
import network365.agora.api.server.AddressAcceptorContext;

/**
 * Even/Odd last digit matcher
 */
public class LastDigitMatchAcceptor implements AddressAcceptor
{
    /**
     * @see network365.agora.api.server.AddressAcceptor#onRecipient
     */
    public int onRecipient(
        String name,
        Address address,
        Message msg,
        AddressAcceptorContext context
    )
    {
        // Any failure reading or parsing the address ends in the catch below, which rejects the
        // recipient.
        try
        {
            boolean lastDigitIsEven = isLastDigitEven(address);

            // The three branches amount to one rule: return 1 when the last digit's parity matches
            // routeEven, and 0 otherwise.
            if (lastDigitIsEven && routeEven)
            {
                // OK, both even
                return 1;
            }
            else if (lastDigitIsEven || routeEven)
            {
                // No match. One is odd, one is even
                return 0;
            }
            else
            {
                // OK, both odd
                return 1;
            }
        }
        catch (Exception ex)
        {
            // A missing ADDRESS property, an empty address or a non-digit last character all end
            // up here.
            return 0;
        }
    }
    // Accessors

    /**
    * @see	AddressAcceptor#getDescription
    */
    private String description = "";
    public synchronized String getDescription()
    {
        return description;
    }
    /**
    * @see	AddressAcceptor#setDescription
    */
    public synchronized void setDescription(String s)
    {
        if (s == null)
            s = "";

        description = s;
        return;
    }

    private boolean routeEven = false;
    /**
     * Route all recipients with an even/odd last digit
     * @return   True if route is even
     */
    public synchronized Boolean getRouteEven()
    {
        return new Boolean(routeEven);
    }
    /**
     * Sets the route even status
     * @param e	True if all even recipients should be routed
     */
    public synchronized void setRouteEven(Boolean e)
    {
        // A null argument resets routing to odd last digits.
        if (e == null)
            e = Boolean.FALSE;

        routeEven = e.booleanValue();
        return;
    }
    // Private

    /**
    * Returns true if last digit is even in this address
    */
    private boolean isLastDigitEven(Address address)
        throws PropertyNotFoundException, NumberFormatException
    {
        // Determine if last digit is even or odd
        StringBuffer digits = new StringBuffer(address.getString(Prop.ADDRESS));

        int len = digits.length();
        // For an empty address len is 0, so substring(-1, 0) throws and onRecipient returns 0.
        String lastChar = digits.substring(len - 1, len);

        // A non-digit last character, such as in "12a", throws NumberFormatException.
        int lastNumber = Integer.parseInt(lastChar);

        if ((lastNumber % 2) == 0)
            return true;

        return false;
    }
}
