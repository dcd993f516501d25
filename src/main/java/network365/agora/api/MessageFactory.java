/*
 * Static factory that hides MessageImpl and AddressImpl behind the api's Message and Address
 * interfaces and returns a new instance on each call.
 */
package network365.agora.api;

import network365.agora.message.AddressImpl;
import network365.agora.message.MessageImpl;

/**
 * Creates empty messages and addresses.
 */
public final class MessageFactory
{
    /**
     * Private, so the class is used only through its static methods.
     */
    private MessageFactory()
    {
    }

    public static Message createMessage()
    {
        return new MessageImpl();
    }

    public static Address createAddress()
    {
        return new AddressImpl();
    }
}
