// Stand-in for the MM7 SDK (com.openwave.mms, not available here).
// One MM7 recipient: To/Cc/Bcc, address kind and address. A missing type means To, a missing
// address kind means Number.
package com.openwave.mms.mm7;

public class Recipient
{
    public enum Type
    {
        TO("To"), CC("Cc"), BCC("Bcc");

        private final String element;

        private Type(String element)
        {
            this.element = element;
        }

        public String toString()
        {
            return element;
        }
    }

    private Type type;
    private AddressType addressType;
    private String address;

    public Recipient(Type type, AddressType addressType, String address) throws APIException
    {
        if (address == null || address.length() == 0)
            throw new APIException("Recipient without an address");
        this.type = type == null ? Type.TO : type;
        this.addressType = addressType == null ? AddressType.NUMBER : addressType;
        this.address = address;
    }

    public Type getType()
    {
        return type;
    }

    public AddressType getAddressType()
    {
        return addressType;
    }

    public String getAddress()
    {
        return address;
    }
}
