package network365.agora.message;

import network365.agora.api.Address;
import network365.agora.props.PropertySetImpl;

/**
 * Address backed by a property set.
 */
public class AddressImpl extends PropertySetImpl implements Address {

    public AddressImpl() {
    }
}
