/*
 * Keeps a message's sender and recipient lists as property-set arrays under the FROM and TO
 * properties of the inherited property set. The get methods append the stored addresses to a list
 * supplied by the caller, and the set methods store the list's contents as the array.
 */
package network365.agora.message;

import java.util.List;

import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.props.PropertySetImpl;

public class MessageImpl extends PropertySetImpl implements Message {

    /**
     * getFromList
     */

    public void getFromList(List list) {
        try {
            // Reads the FROM array typed as AddressImpl, resolving that class once and caching it;
            // a missing property leaves the list unchanged instead of throwing.
            Address[] from = (Address[]) getPropertySetArray(Prop.FROM, (addressImplClass == null ?
                    (addressImplClass
                            = classForName("network365.agora.message.AddressImpl"))
                    : addressImplClass));
            for (int i = 0; i < from.length; i++) {
                list.add(from[i]);
            }
        } catch (PropertyNotFoundException pnfe) {
        }
    }   // end getFromList


    /**
     * setFromList
     */

    public void setFromList(List list) {

        // Each element must be an Address, or toArray throws ArrayStoreException; an empty list is
        // passed on as an empty array.
        Address[] from = (Address[]) list.toArray(new Address[0]);

        setPropertySetArray(Prop.FROM, from);

    }   // end setFromList


    /**
     * getToList
     */

    public void getToList(List list) {
        try {
            Address[] to = (Address[]) getPropertySetArray(Prop.TO, (addressImplClass == null ?
                    (addressImplClass = classForName("network365.agora.message.AddressImpl"))
                    : addressImplClass));
            for (int i = 0; i < to.length; i++) {
                list.add(to[i]);
            }
        } catch (PropertyNotFoundException pnfe) {
        }

    }   // end getToList


    /**
     * setToList
     */

    public void setToList(List list) {

        Address[] to = (Address[]) list.toArray(new Address[0]);

        setPropertySetArray(Prop.TO, to);

    }   // end setToList


    /**
     * AddressImpl class, resolved the first time either get method runs.
     */
    private static Class addressImplClass;


    static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

}
