package network365.agora.api;

/**
* Helpers for delivery status and follow-on addresses.
*/
public class AddressUtils
{
    /**
    * Sets the delivery status of the specified address.
    */
    public static final void updateDeliveryStatus(
        Address address, int newStatus)
    {
        // This overwrites any status already stored on the address.
        address.setInt(Prop.DELIVERY_STATUS, newStatus);
    }

    /**
    * Creates a follow-on address from an existing address.
    * The follow-on address is flagged as such and holds the
    * original address as an embedded property set.
    * Only the delivery status requested flag is inherited from
    * the original address.
    */
    public static Address createFollowOnAddress(
        Address address)
    {
        Address followOnAddr = MessageFactory.createAddress();
        followOnAddr.setBoolean(Prop.FOLLOW_ON_ADDRESS, true);
        // The original is stored as a nested property set, which getOriginalAddress and
        // getRootOriginalAddress read back.
        followOnAddr.setPropertySet(Prop.ORIGINAL_ADDRESS, address);
        // If the original has no DSR flag, the follow-on address is left without one instead of
        // defaulting to false.
        try
        {
            // Inherits delivery-status requested flag
            boolean dsr = address.getBoolean(Prop.DELIVERY_STATUS_REQUESTED);
            followOnAddr.setBoolean(Prop.DELIVERY_STATUS_REQUESTED, dsr);
        }
        catch (PropertyNotFoundException pnfe)
        { }
        return followOnAddr;
    }

    /**
    * Returns the original address associated with this follow-on address.
    */
    public static Address getOriginalAddress(
        Address address)
    {
        try
        {
            // The caller's own class is passed, so the nested set is read as the same Address
            // implementation.
            return (Address)address.getPropertySet(
                Prop.ORIGINAL_ADDRESS, address.getClass());
        }
        catch (PropertyNotFoundException pnfe)
        {
            // Returns null when the address is not a follow-on address.
            return null;
        }
    }

    /**
    * Returns the first address in the original address chain
    * associated with this follow-on address.
    */
    public static final Address getRootOriginalAddress(
        Address address)
    {
        try
        {
            // This walks nested ORIGINAL_ADDRESS sets until none remains. If F2 holds F1 and F1
            // holds A, it returns A. An address with no original is returned as it is.
            while (address.containsProperty(Prop.ORIGINAL_ADDRESS))
            {
                address = (Address)address.getPropertySet(
                    Prop.ORIGINAL_ADDRESS, address.getClass());
            }
        }
        catch (PropertyNotFoundException pnfe)
        { }

        return address;
    }
}
