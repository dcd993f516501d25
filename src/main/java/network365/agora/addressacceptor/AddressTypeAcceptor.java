package network365.agora.addressacceptor;

import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.server.AddressAcceptor;
import network365.agora.api.server.AddressAcceptorContext;

/**
 *  Accepts recipients having a specific address type.
 */
public final class AddressTypeAcceptor implements AddressAcceptor {

  /** A short description of this configuration. */
  private String description;
  /** The address type. */
  private String addressType;

  /**
   * Returns 1 (accept) if the address type matches, otherwise 0 (not matched).
   */
  public synchronized int onRecipient(String addressType, Address address, Message msg,
    AddressAcceptorContext context) {

    // Case-sensitive exact match on the type only. The address, message and context are not
    // consulted.
    if (this.addressType.equals(addressType)) {
      return 1;
    }

    return 0;
  }

  /**
   *  Create an AddressTypeAcceptor instance.
   *
   * @throws Exception On error.
   */
  public AddressTypeAcceptor()
    throws Exception {
    this.addressType = "";
    this.description = "";
  }

  /**
   * Create an AddressTypeAcceptor instance.
   *
   * @param value The address type.
   * @throws Exception On error.
   */
  public AddressTypeAcceptor(String value)
    throws Exception {
    this.addressType = value;
    this.description = "";
  }

  /**
   * Gets the description value.
   *
   * @return String
   */
  public synchronized String getDescription() {
    return description;
  }

  /**
   * Sets the description value.
   *
   * @param value The new description value.
   */
  public synchronized void setDescription(String value) {

    // Null is stored as "" so that getDescription never returns null after a set.
    if (value == null) {
      value = "";
    }

    this.description = value;
  }

  /**
   * Gets the address type value.
   *
   * @return String
   */
  public synchronized String getAddressType() {
    return addressType;
  }

  /**
   * Sets the address type value.
   *
   * @param value The new address type value.
   */
  public synchronized void setAddressType(String value) {

    // Null is stored as "".
    if (value == null) {
      value = "";
    }

    this.addressType = value;
  }

}
