package network365.agora.api.extensions.mm7;

import network365.agora.api.Address;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.PropertySet;

/**
 * <p>The MMSAddress class represents a MMS address (MMS extension).
 */
public class MMSAddress {

    public static final String ADDRESS_TYPE = "MMS";
    protected String address;
    /**
     * After construction this holds only 1 to 3, never TORA.UNKNOWN.
     */
    protected int tora;
    /**
     * After construction this holds only 0 to 2.
     */
    protected int toa;

    /**
     * Collects together both address information
     */
    public MMSAddress(int type, int address_type, String mms_address)
    {
        // Values outside 0 to 2 become 0, so new MMSAddress(5, 2, "x") gets toa 0.
        switch(type) {
            case  0: toa = 0; break;
            case  1: toa = 1; break;
            case  2: toa = 2; break;
            default: toa = 0;
        }

        // Values outside 1 to 3, including TORA.UNKNOWN (0), become 1, which equals
        // TORA.DEFAULT_VALUE.
        switch(address_type) {
            case 1: tora = 1; break;
            case 2: tora = 2; break;
            case 3: tora = 3; break;
            default: tora = 1;
        }

        address = mms_address;
    }

    /**
     * Returns the address (E.164 string, or MMS email address)
     *
     */
    public String getAddress()
    {
        return address;
    }

    /**
     * Returns the recipient type of this address
     *
     */
    public int getTOA()
    {
        return toa;
    }

    /**
     * Returns the recipient address type (NUMBER, EMAIL or SHORTCODE)
     *
     */
    public int getTORA()
    {
        return tora;
    }

    /**
     * <p>Returns this MMSAddress object as an Address
     * object.
     *
     *
     * @return an Address representation of this MMSAddress.
     */
    public Address toAddress()
    {
        Address propAddr = MessageFactory.createAddress();
        propAddr.setString(Prop.ADDRESS_TYPE, ADDRESS_TYPE);
        propAddr.setString(Prop.ADDRESS, address);
        // toa goes under the shared RECIPIENT_TYPE tag and tora under the MMS-specific
        // MM_ADDRESS_TYPE tag.
        propAddr.setInt(Prop.RECIPIENT_TYPE, toa);
        propAddr.setInt(MMSProp.MM_ADDRESS_TYPE, tora);
        return propAddr;
    } /* end toAddress() */


    /**
     * Returns true if the PropertySet pointed to by <bold>propAddress</bold>
     * is a MMSAddress.
     *
     * @param propAddress the PropertySet pointed that could be a MMSAddress.
     */
    public static final boolean isAddressType(PropertySet propAddress) {
        try {
            String atype = propAddress.getString(Prop.ADDRESS_TYPE);
            // An exact, case-sensitive match against "MMS"; a missing type property also returns
            // false.
            if (!atype.equals(ADDRESS_TYPE)) return false;
            return true;
        } catch (PropertyNotFoundException pnfe) {
            return false;
        }
    }


    public interface TORA {

        public static final int
        UNKNOWN                 =  0,
        NUMBER                  =  1,
        EMAIL                   =  2,
        SHORTCODE               =  3,

        DEFAULT_VALUE           = NUMBER;
    }

}
