package network365.agora.api.extensions.smpp;

import network365.agora.api.PropertyDefinitions;

/**
 * Agora Any-To-Any Messaging
 * SMPP UI
 */
public class SMPPProp extends PropertyDefinitions {

  /**
   * Creates a new message tag
   *
   * @param dataType type of the data
   * @param id  any id that uniquely identifies this property
   * @return  the tag
   */
  public static final int makeMsgTag(int dataType, int id)
  {
    // All SMPP message tags are built on 4864, and each property passes its own id (0 to 5 below).
    // A new property needs an id not used by the others of this base.
    return makeTag(dataType, 4864, id);
  }


  /**
   * Creates a new multi-valued message tag
   *
   * @param dataType type of the data
   * @param id  any id that uniquely identifies this property
   * @return  the tag
   */
  public static final int makeMvMsgTag(int dataType, int id)
  {
    // Multi-valued counterpart of makeMsgTag on the same base 4864, so a single and a multi-valued
    // tag can share an id under one base.
    return makeMvTag(dataType, 4864, id);
  }

  /**
   * Creates a new address tag
   *
   * @param dataType type of the data
   * @param id  any id that uniquely identifies this property
   * @return  the tag
   */
  public static final int makeAddrTag(int dataType, int id)
  {
    // 1053440 is 4864 plus 1048576, the same offset that separates the message and address bases
    // in the SMS and MMS property classes. No address tag is defined in this class.
    return makeTag(dataType, 1053440, id);
  }

  /**
   * Creates a new multi-valued address tag
   *
   * @param dataType type of the data
   * @param id  any id that uniquely identifies this property
   * @return  the tag
   */
  public static final int makeMvAddrTag(int dataType, int id)
  {
    return makeMvTag(dataType, 1053440, id);
  }


  //**************************************************************************
  //SMPP properties
  //**************************************************************************

  /**
   * <table border><tr><td rowspan=2>Type</td><td>String</td></tr>
   * <tr><td>String Length is <b>6 chars +1</b></td></tr></table>
   * The SMPP service_type parameter specifies the service context from which the interaction is being established.
   * <br><b>Default Value</b> : null
   */
  public static final int SERVICE_TYPE = makeMsgTag (134217728, 0);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>int</td></tr>
   * <tr><td>{@link PriorityLevel}</td></tr></table>
   * The SMPP priority_flag parameter allows the originating SME to assign a priority level to the short message with
   * a four level numeric value.<br>
   * <b>Default Value</b>: 0
   */
  public static final int PRIORITY_LEVEL = makeMsgTag (67108864, 1);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>byte</td></tr>
   * </table>
   * The <b>ESM Class</b> parameter is used to indicate special message attributes associated with the short message.
   * Unless overridden, short message is treated as a normal SMS.
   */
  public static final int ESM_CLASS = makeMsgTag (16777216, 2);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>byte</td></tr>
   * <tr><td>{@link RegisteredDelivery}</td></tr></table>
   * The <b>Registered Delivery</b> parameter is used to request an SMSC delivery receipt message as a result of a SME originated short message.
   * Unless overridden, no acknowledgment is requested.
   */
  public static final int REGISTERED_DELIVERY = makeMsgTag (16777216, 3);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>int</td></tr>
   * <tr><td>SC_specific range <b>from 0x00000000 to 0x0000FFFF</b>.</td>
   * </td></tr></table>
   * As this is unassigned at the time, for the request it denotes, that this information is not available or is inappropriate in this context.
   */
  public static final int SM_DEFAULT_MESSAGE_ID = makeMsgTag (67108864, 4);

  /**
   * <table border><tr><td rowspan=2>Type</td><td>int</td></tr>
   * <tr><td>Reference value <b>from 0x00000000 to 0x0000FFFF</b>.</td>
   * </td></tr></table>
   * (User Message Reference parameter).<br>
   * The local SMSC can reassemble the concatenated message using the reference value contained in the UDH of each short
   * message segment.
   */
  public static final int USER_MESSAGE_REFERENCE = makeMsgTag (67108864, 5);

  //**************************************************************************
  // Priority Level
  //**************************************************************************

  public interface PriorityLevel {
	  /**
	   * The four values 0 to 3 are the four-level scale described for PRIORITY_LEVEL, whose
	   * documented default 0 is LEVEL_0. Nothing here limits a value set to this range.
	   */
	  int LEVEL_0 = 0; //--non-urgent
	  int LEVEL_1 = 1; //--normal
	  int LEVEL_2 = 2; //--urgent
	  int LEVEL_3 = 3; //--very urgent
  }

//**************************************************************************
// Registered Delivery
//**************************************************************************

  public interface RegisteredDelivery {

	/** Generate delivery receipt MO to the original sender. */
    public static final int INTERMEDIATE_NOTIFICATION = 0x10;

  //**********************************************
  // SMSC Delivery Receipt Request bits
  //**********************************************
    interface SmscReceipt {
      /** SMSC Delivery Receipt sent always. */
      int ALWAYS = 0x01;

      /** SMSC Delivery Receipt sent on failure always. */
      int ON_FAILURE = 0x02;

      /** SMSC Delivery Receipt Request Bitmask. */
      int MASK = 0x03;
    }

  //**********************************************
  // SME Originated Acknowledgement bits
  //**********************************************
    interface SmeAcknowledgement {
      /** SME originated delivery acknowledgement requested. */
      int ON_DELIVERY = 0x04;

      /** SME originated manual acknowledgement requested. */
      int MANUAL = 0x08;

      /** SME originated delivery and manual acknowledgements requested. */
      int ON_DELIVERY_AND_MANUAL = 0x0C;

      /** SME originated acknowledgements bitmask. */
      int MASK = 0x0C;
    }
  }

}
