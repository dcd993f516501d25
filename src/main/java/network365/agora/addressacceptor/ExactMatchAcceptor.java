package network365.agora.addressacceptor;

import network365.agora.api.Address;
import network365.agora.api.Message;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.server.AddressAcceptor;
import network365.agora.api.server.AddressAcceptorContext;

/**
 * Accepts a recipient only when the address type and the address's Prop.ADDRESS value both equal
 * the configured ones.
 */
public class ExactMatchAcceptor
  implements AddressAcceptor {

  // The address type
  private String addressType;

  // The address value
  private String addressValue;

  // Friendly description for this configuration
  private String description;

  /**
   * Returns 1 (accept) if both address type and address value match, otherwise 0 (not matched).
   */
  public int onRecipient(String addressType, Address address,
    Message msg, AddressAcceptorContext context) {

    // The type is checked first, so the address property is read only on a type match.
    if (this.addressType.equals(addressType)) {
      String value;

      try {
        // A missing ADDRESS property counts as no match, not as an error.
        value = address.getString(Prop.ADDRESS);
      } catch (PropertyNotFoundException ex) {
        return 0;
      }

      // Calling equals on addressValue means a null value simply fails to match. The comparison is
      // case-sensitive.
      if (!addressValue.equals(value)) {
        return 0;
      }

      return 1;
    }

    return 0;
  }

  /**
   * Creates an acceptor with empty address type and value.
   *
   * @throws Exception on error
   */
  public ExactMatchAcceptor()
    throws Exception {
    this.description = "";
    this.addressType = "";
    this.addressValue = "";
  }

  /**
   * Constructor
   *
   * @param param Address type and address value separated by ':'
   * @throws Exception on error
   */
  public ExactMatchAcceptor(String param)
    throws Exception {

    // Splits at the first ':', so the value may itself contain ':'. For example, "a:b:c" gives
    // type "a" and value "b:c".
    int i = param.indexOf(":");

    if (i < 0) {
      throw new IllegalArgumentException("Missing ':' in parameter");
    }

    // i == 0 means the parameter starts with ':'.
    if (i < 1) {
      throw new IllegalArgumentException("Address type is empty");
    }

    // A ':' as the last character leaves the address empty.
    if (param.length() - i - 1 <= 0) {
      throw new IllegalArgumentException("Address is empty");
    }

    this.description = "";
    this.addressType = param.substring(0, i);
    this.addressValue = param.substring(i + 1);
  }

  /**
   * Returns the description value.
   *
   * @return String
   */
  public synchronized String getDescription() {
    return description;
  }

  /**
   * Sets the description value.
   *
   * @param value New description value
   */
  public synchronized void setDescription(String value) {

    if (value == null) {
      value = "";
    }

    this.description = value;
  }

  /**
   * Returns the address type value.
   *
   * @return String
   */
  public synchronized String getAddressType() {
    return addressType;
  }

  /**
   * Sets the address type value.
   *
   * @param value New address type value
   */
  public synchronized void setAddressType(String value) {

    // Null is stored as "".
    if (value == null) {
      value = "";
    }

    this.addressType = value;
  }

  /**
   * Returns the address value.
   *
   * @return String
   */
  public synchronized String getAddressValue() {
    return addressValue;
  }

  /**
   * Sets the address value value.
   *
   * @param value New address value value
   */
  public synchronized void setAddressValue(String value) {

    // Null is stored as "".
    if (value == null) {
      value = "";
    }

    this.addressValue = value;
  }

}
