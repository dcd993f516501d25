package network365.agora.api.extensions.connector;

import network365.agora.api.Address;
import network365.agora.api.InvalidAddressFormatException;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;

/**
 * Wraps one address string, convertible to an Address with toAddress/fromAddress and to a
 * "CONNECTOR:" string with toString/fromString.
 */
public class ConnectorAddress
{

    public static final String ADDRESS_TYPE = "CONNECTOR";

    protected String connectorAddress;
    protected String accountId;
    protected String queueName;

    /**
     * Construct a ConnectorAddress object having the specified
     * connector address.
     *
     * @param address the connector address.
     */
    public ConnectorAddress(String address)
    {
    	// The address is stored as given, without checks. A null shows up as "CONNECTOR:null" in
    	// toString.
    	connectorAddress = address;
    } /* end ConnectorAddress(String) */


    /**
     * Gets the account id of this ConnectorAddress object.
     *
     * @return the account 
     */
    public String getAccountId()
    {
        return accountId;
    }

    /**
     * Gets the queue name of this ConnectorAddress object.
     *
     * @return the queue name
     */
    public String getQueueName()
    {
        return queueName;
    } /* end getQueueName() */


    /**
     * Returns an Address describing this ConnectorAddress.
     */
    public Address toAddress()
    {
        Address propAddr = MessageFactory.createAddress();
        propAddr.setString(Prop.ADDRESS_TYPE, ADDRESS_TYPE);
        propAddr.setString(Prop.ADDRESS, connectorAddress);
        return propAddr;
    }

    /**
     * Returns true if the Address pointed to by <bold>propAddress</bold>
     * is a ConnectorAddress.
     *
     * @param propAddress the Address that could be a ConnectorAddress.
     */
    public static final boolean isAddressType(Address propAddress)
    {
        try {
            String atype = propAddress.getString(Prop.ADDRESS_TYPE);
            // The match is exact and case-sensitive, so a type of "connector" is rejected.
            if (atype.compareTo(ADDRESS_TYPE) != 0) return false;
            return true;
        } catch (PropertyNotFoundException pnfe) {
            return false;
        }
    }

    /**
     * Returns true if the String pointed to by <bold>typeToCheck</bold>
     * is describes a ConnectorAddress type.
     *
     * <p>Note this does not test well formedness of the
     * ConnectorAddress.
     *
     * @param typeToCheck the string to test.
     */
    public static final boolean isAddressType(String typeToCheck)
    {
        // typeToCheck must not be null, because compareTo is called on it.
        return (typeToCheck.compareTo(ADDRESS_TYPE) == 0);
    }


    /**
     * Attempts to create a ConnectorAddress object from an Address
     * structure.
     *
     * @param propAddress the property set describing possibly describing
     *   the ConnectorAddress.
     * @throws InvalidAddressFormatException if
     *   <i>propAddress</i> does not describe a valid ConnectorAddress.
     */
    public static final ConnectorAddress fromAddress(Address propAddress)
        throws InvalidAddressFormatException
    {
        if (isAddressType(propAddress)) {
            try {
                // A missing ADDRESS property falls through to the InvalidAddressFormatException
                // below, the same as a wrong type.
                String address = propAddress.getString(Prop.ADDRESS);
                return new ConnectorAddress(address);
            } catch (PropertyNotFoundException pnfe) {
            }
        }    
        throw new InvalidAddressFormatException();
    }


    /**
     * Returns a String representation of the address. The format is
     * [CONNECTOR] ":" <i>connectorAddress</i>.
     *
     */
    public String toString()
    {
        // This produces exactly the prefix fromString checks for, so fromString(toString()) keeps
        // the address.
        return "CONNECTOR:" + connectorAddress;
    }


    /**
     * Returns true if the String pointed to by <bold>prop</bold>
     * is a ConnectorAddress string.
     *
     * <p>Note this does not test well formedness of the
     * ConnectorAddress.
     *
     * <p>Compare isAddressType(String).
     *
     * @param prop the string to test.
     */
    public static final boolean isAddressString(String prop)
    {
        //test for direct match i.e. no whitespace etc.
        if (prop.startsWith("CONNECTOR:")) return true;
        return false;
    }

    /**
     * Only the "CONNECTOR:" prefix is checked, so any remainder is accepted as the address.
     */
    public static final ConnectorAddress fromString(String addr)
        throws InvalidAddressFormatException
    {
        if (isAddressString(addr)) {
            int sep = addr.indexOf(':');
            // The prefix check ensures the first ':' is the one after CONNECTOR, so later colons
            // stay in the address: "CONNECTOR:a:b" gives "a:b".
            return new ConnectorAddress(addr.substring(sep+1));
        }
        throw new InvalidAddressFormatException();
    }

}
