/*
 * Holds the operation fields shared by one family of UCP requests and converts them to and from an
 * array of per-field byte encodings indexed by Field. A subclass supplies an operation type and a
 * presence table with one Presence code per field index. Every getter and setter checks that table
 * through validateAccess, while encode and decode check it through validateEncodeInt,
 * validateEncodeObject and validateDecode. Unset ints hold -1 and unset objects hold null; those
 * values decide which slots encode fills and what toString prints as <empty>. The message type
 * must be set before any body field, because the body accessors and the body branches of encode
 * and decode all switch on it.
 */
package network365.agora.connector.smsc.ucp;

public class Ucp50SeriesRequest extends UcpRequest {

    // Operation fields
    protected String recipientAddress;
    protected String originatorAddress;
    protected String originatorAuthCode;
    /**
     * Every int field here uses -1 to mean unset. The constructor starts them at -1,
     * validateEncodeInt treats -1 as absent, encode skips -1 fields and toString prints <empty>
     * for them. Setters that store any int without a range check can therefore clear their field
     * by passing -1.
     */
    protected int notificationRequest;
    protected String notificationAddress;
    protected int notificationType;
    protected int notificationPid;
    protected int lastResortAddressRequest;
    protected String lastResortAddress;
    protected int lastResortAddressPid;
    protected int deferredDeliveryRequested;
    protected String deferredDeliveryTime;
    protected String validityPeriod;
    protected int replacePid;
    protected String serviceCenterTimestamp;
    protected int deliveryStatus;
    protected int deliveryStatusReasonCode;
    protected String deliveryTimestamp;
    protected int messageType;
    /**
     * Only used when messageType is TRANSPARENT_DATA. It has its own slot (index 19), while all
     * three body forms below share the MESSAGE_BODY slot (index 20).
     */
    protected int transparentDataBitcount;
    /**
     * The three bodies are alternatives. Encode and decode touch only the one that matches
     * messageType, and the other two keep whatever they held before.
     */
    protected String numericBody;
    protected String alphanumericBody;
    protected byte transparentDataBody[];
    protected int moreMessagesToSend;
    protected int priorityRequested;
    protected int dataCodingScheme;
    protected int messageClass;
    protected int replyPath;
    protected String reservedCodePage;
    protected int reservedReplyType;
    protected int originatorTypeOfAddress;
    protected String homePlmnAddress;
    /**
     * Held as raw bytes and converted by HexBytesField. setExtraServices stores the caller's array
     * itself, while the copy constructor makes its own copy.
     */
    protected byte extraServices[];

    // Access control
    protected int presence[];

    // Presence values
    protected interface Presence {
        /**
         * One of these codes is stored per field in the presence table. Only MANDATORY and
         * OPTIONAL let accessors read or write a field. In encode and decode, MANDATORY requires a
         * value and OPTIONAL accepts either. NOT_APPLICABLE and NOT_SUPPORTED both require the
         * field to be absent and differ only in the error text.
         */
        int MANDATORY = 1;
        int OPTIONAL = 2;
        int NOT_APPLICABLE = 3;
        int NOT_SUPPORTED = 4;
    }

    // Field indices for presence and data arrays
    protected interface Field {
        /**
         * Indices shared by the presence table and by the byte[][] that encode returns and decode
         * consumes, so both arrays must hold COUNT_OF_FIELDS (33) entries. Index 20 holds
         * whichever body the message type selects. Encode never writes indices 31 and 32 and
         * decode never reads them, so those slots stay null but still count toward the length
         * checks.
         */
        int
                RECIPIENT_ADDRESS = 0,
                ORIGINATOR_ADDRESS = 1,
                ORIGINATOR_AUTH_CODE = 2,
                NOTIFICATION_REQUEST = 3,
                NOTIFICATION_ADDRESS = 4,
                NOTIFICATION_TYPE = 5,
                NOTIFICATION_PID = 6,
                LAST_RESORT_ADDRESS_REQUEST = 7,
                LAST_RESORT_ADDRESS = 8,
                LAST_RESORT_ADDRESS_PID = 9,
                DEFERRED_DELIVERY_REQUESTED = 10,
                DEFERRED_DELIVERY_TIME = 11,
                VALIDITY_PERIOD =12,
                REPLACE_PID = 13,
                SERVICE_CENTER_TIMESTAMP = 14,
                DELIVERY_STATUS = 15,
                DELIVERY_STATUS_REASON_CODE = 16,
                DELIVERY_TIMESTAMP = 17,
                MESSAGE_TYPE = 18,
                TRANSPARENT_DATA_BITCOUNT = 19,
                MESSAGE_BODY = 20,
                MORE_MESSAGES_TO_SEND = 21,
                PRIORITY_REQUESTED = 22,
                DATA_CODING_SCHEME = 23,
                MESSAGE_CLASS = 24,
                REPLY_PATH = 25,
                RESERVED_CODE_PAGE = 26,
                RESERVED_REPLY_TYPE = 27,
                ORIGINATOR_TYPE_OF_ADDRESS = 28,
                HOME_PLMN_ADDRESS = 29,
                EXTRA_SERVICES = 30,
                RESERVED_4 = 31,
                RESERVED_5 = 32,
                COUNT_OF_FIELDS = 33
        ;
    }

    /**
     * Values accepted by setDeliveryStatus, whose range check of 0..2 matches these three codes.
     */
    public interface DeliveryStatus {
        int
                DELIVERED = 0,
                BUFFERED = 1,
                NOT_DELIVERED = 2
        ;
    }

    /**
     * Bit flags. ALL is 7 because 1 | 2 | 4 = 7, so the 0..7 range in setNotificationType admits
     * every combination of the three flags. For example, 3 means delivery plus non-delivery.
     */
    public interface NotifType {
        int
                DELIVERY = 1,
                NON_DELIVERY = 2,
                BUFFERED_MESSAGE = 4,
                ALL = 7
        ;
    }

    /**
     * The three accepted message types. setMessageType rejects anything else, and the body
     * switches in encode and decode throw for any other value, including the unset -1.
     */
    public interface MsgType {
        int
                NUMERIC = 2,
                ALPHANUMERIC = 3,
                TRANSPARENT_DATA = 4
        ;
    }

    // Shared field verification
    protected void validateAccess(int field, String name) {
        // Called by every getter and setter. Any presence other than MANDATORY or OPTIONAL,
        // including a code outside the four Presence values, throws IllegalArgumentException. A
        // wrong accessor for the operation therefore fails at the call site with an unchecked
        // exception.
        switch(presence[field]) {
            case Presence.OPTIONAL:
            case Presence.MANDATORY:
                return;

            default:
                throw new IllegalArgumentException(name + ": illegal field access");
        }
    }

    /**
     * Checks an int field against its presence code before encode writes it, with -1 meaning
     * absent. For example, a MANDATORY field still at -1 throws the name plus ": mandatory field
     * missing", and a NOT_APPLICABLE field set to 2 throws ": inappropriate field for operation".
     * OPTIONAL returns without looking at the value.
     */
    protected void validateEncodeInt(int field, int value, String name) throws EncodeException {

        String msg = null;

        switch(presence[field]) {
            case Presence.MANDATORY:
                if (value != -1)
                    return;
                msg = ": mandatory field missing";
                break;

            case Presence.OPTIONAL:
                return;

            case Presence.NOT_APPLICABLE:
                if (value == -1)
                    return;
                msg = ": inappropriate field for operation";
                break;

            case Presence.NOT_SUPPORTED:
                if (value == -1)
                    return;
                msg = ": field not supported for operation";
                break;

        }

        // Every passing case returns before this point, so reaching it means a check failed and
        // msg carries the reason.
        throw new EncodeException(name + msg);

    }

    /**
     * Same presence rules as validateEncodeInt, but null marks an absent String or byte array.
     */
    protected void  validateEncodeObject(int field, Object value, String name) throws EncodeException {

        String msg = null;

        switch(presence[field]) {
            case Presence.MANDATORY:
                if (value != null)
                    return;
                msg = ": mandatory field missing";
                break;

            case Presence.OPTIONAL:
                return;

            case Presence.NOT_APPLICABLE:
                if (value == null)
                    return;
                msg = ": inappropriate field for operation";
                break;

            case Presence.NOT_SUPPORTED:
                if (value == null)
                    return;
                msg = ": field not supported for operation";
                break;

        }

        throw new EncodeException(name + msg);

    }

    /**
     * Applies the same presence rules to a received slot, where a null slot means the field was
     * not present. Failures surface as DecodeException, not EncodeException, so callers of decode
     * see a different checked type.
     */
    protected void validateDecode(int field, byte value[], String name) throws DecodeException {

        String msg = null;

        switch(presence[field]) {
            case Presence.MANDATORY:
                if (value != null)
                    return;
                msg = ": mandatory field missing";
                break;

            case Presence.OPTIONAL:
                return;

            case Presence.NOT_APPLICABLE:
                if (value == null)
                    return;
                msg = ": inappropriate field for operation";
                break;

            case Presence.NOT_SUPPORTED:
                if (value == null)
                    return;
                msg = ": field not supported for operation";
                break;

        }

        throw new DecodeException(name + msg);
    }

    /**
     * Accepts exactly the eight PID values listed in the cases and throws IllegalArgumentException
     * naming the description for any other value. Only the notification and last resort PID
     * setters call it. Encode and decode do not, so a decoded PID is never checked against this
     * list.
     */
    protected void validatePid(int pid, String description) {

        switch(pid) {
            case 100:
            case 122:
            case 131:
            case 138:
            case 139:
            case 339:
            case 439:
            case 539:
                return;
            default:
                throw new IllegalArgumentException("Invalid " + description);
        }

    }

    // Construction support

    public byte[][] encode(ProtocolInformation pi) throws EncodeException {

        // Builds the result slot by slot in Field order. Each field is first checked against the
        // presence table and then encoded only if set, so absent optional fields leave null slots.
        // The first failing check throws and no array is returned. pi is passed only to the
        // alphanumeric body encoder.
        byte fields[][] = new byte[Field.COUNT_OF_FIELDS][];

        // Recipient address
        validateEncodeObject(Field.RECIPIENT_ADDRESS, recipientAddress, "AdC");
        // Digit strings go through NumericStringField and plain ints through DecimalIntField. PIDs
        // and the reason code go through FixedDecimalIntField with an explicit width.
        if (recipientAddress != null)
            fields[Field.RECIPIENT_ADDRESS] = NumericStringField.encode(recipientAddress);

        // Originator address
        validateEncodeObject(Field.ORIGINATOR_ADDRESS, originatorAddress, "OAdC");
        if (originatorAddress != null)
            fields[Field.ORIGINATOR_ADDRESS] = NumericStringField.encode(originatorAddress);

        // Originator auth code
        validateEncodeObject(Field.ORIGINATOR_AUTH_CODE, originatorAuthCode, "AC");
        if (originatorAuthCode != null)
            fields[Field.ORIGINATOR_AUTH_CODE] = NumericStringField.encode(originatorAuthCode);

        // Notification request
        validateEncodeInt(Field.NOTIFICATION_REQUEST, notificationRequest, "NRq");
        if (notificationRequest != -1)
            fields[Field.NOTIFICATION_REQUEST] = DecimalIntField.encode(notificationRequest);

        // Notification address
        validateEncodeObject(Field.NOTIFICATION_ADDRESS, notificationAddress, "NAdC");
        if (notificationAddress != null)
            fields[Field.NOTIFICATION_ADDRESS] = NumericStringField.encode(notificationAddress);

        // Notification type
        validateEncodeInt(Field.NOTIFICATION_TYPE, notificationType, "NT");
        if (notificationType != -1)
            fields[Field.NOTIFICATION_TYPE] = DecimalIntField.encode(notificationType);

        // Notification pid
        validateEncodeInt(Field.NOTIFICATION_PID, notificationPid, "NPID");
        if (notificationPid != -1)
            fields[Field.NOTIFICATION_PID] = FixedDecimalIntField.encode(notificationPid, 4);

        // Last resort address request, address and pid
        validateEncodeInt(Field.LAST_RESORT_ADDRESS_REQUEST, lastResortAddressRequest, "LRq");
        // The last resort address and PID are validated and written only when the request flag is
        // 1 and both values are set. With request 1 and only the address set, neither slot is
        // written and no error is raised. With the request unset or 0, both are skipped entirely.
        if (lastResortAddressRequest != -1) {
            fields[Field.LAST_RESORT_ADDRESS_REQUEST] = DecimalIntField.encode(lastResortAddressRequest);
            if (lastResortAddressRequest == 1 && lastResortAddress != null && lastResortAddressPid != -1) {
                validateEncodeObject(Field.LAST_RESORT_ADDRESS, lastResortAddress, "LRAd");
                validateEncodeInt(Field.LAST_RESORT_ADDRESS_PID, lastResortAddressPid, "LPID");
                fields[Field.LAST_RESORT_ADDRESS] = NumericStringField.encode(lastResortAddress);
                fields[Field.LAST_RESORT_ADDRESS_PID] = FixedDecimalIntField.encode(lastResortAddressPid, 4);
            }
        }

        // Deferred delivery time
        validateEncodeInt(Field.DEFERRED_DELIVERY_REQUESTED, deferredDeliveryRequested, "DD");
        // The deferred delivery time gets no presence check here. A flag of 1 demands a time and
        // is the only case that writes one, so a time set while the flag is 0 or unset is not
        // sent.
        if (deferredDeliveryRequested != -1) {
            fields[Field.DEFERRED_DELIVERY_REQUESTED] = DecimalIntField.encode(deferredDeliveryRequested);
            if (deferredDeliveryRequested == 1) {
                if (deferredDeliveryTime == null)
                    throw new EncodeException("DTT: value required");
                fields[Field.DEFERRED_DELIVERY_TIME] = NumericStringField.encode(deferredDeliveryTime);
            }
        }

        // Validity period
        validateEncodeObject(Field.VALIDITY_PERIOD, validityPeriod, "VP");
        if (validityPeriod != null)
            fields[Field.VALIDITY_PERIOD] = NumericStringField.encode(validityPeriod);

        // Replace pid
        validateEncodeInt(Field.REPLACE_PID, replacePid, "RPID");
        // The replace PID is written with width 4. Its setter limits it to 0..0xFF, which fits in
        // three digits.
        if (replacePid != -1)
            fields[Field.REPLACE_PID] = FixedDecimalIntField.encode(replacePid, 4);

        // Service center time stamp
        validateEncodeObject(Field.SERVICE_CENTER_TIMESTAMP, serviceCenterTimestamp, "SCTS");
        if (serviceCenterTimestamp != null)
            fields[Field.SERVICE_CENTER_TIMESTAMP] = NumericStringField.encode(serviceCenterTimestamp);

        // Delivery status
        validateEncodeInt(Field.DELIVERY_STATUS, deliveryStatus, "Dst");
        if (deliveryStatus != -1)
            fields[Field.DELIVERY_STATUS] = DecimalIntField.encode(deliveryStatus);

        // Delivery status reason code
        validateEncodeInt(Field.DELIVERY_STATUS_REASON_CODE, deliveryStatusReasonCode, "Rsn");
        if (deliveryStatusReasonCode != -1)
            fields[Field.DELIVERY_STATUS_REASON_CODE] = FixedDecimalIntField.encode(deliveryStatusReasonCode, 3);

        // Delivery time stamp
        validateEncodeObject(Field.DELIVERY_TIMESTAMP, deliveryTimestamp, "DSCTS");
        if (deliveryTimestamp != null)
            fields[Field.DELIVERY_TIMESTAMP] = NumericStringField.encode(deliveryTimestamp);

        // Message type
        validateEncodeInt(Field.MESSAGE_TYPE, messageType, "MT");
        // Written before the body switch. Encode only completes when messageType is one of the
        // three MsgType values, because any other value, including -1 let through by an OPTIONAL
        // presence, reaches the default case below.
        fields[Field.MESSAGE_TYPE] = DecimalIntField.encode(messageType);

        // Message body field combos - dependent on type
        switch(messageType) {

            case MsgType.NUMERIC:

                // TDATA bitcount invalid for numeric messages
                if (transparentDataBitcount != -1)
                    throw new EncodeException("NB not approriate for this message type");

                validateEncodeObject(Field.MESSAGE_BODY, numericBody, "NMsg");
                if (numericBody != null)
                    fields[Field.MESSAGE_BODY] = NumericStringField.encode(numericBody);
                break;

            case MsgType.ALPHANUMERIC:

                // TData bitcount invalid for this message type
                if (transparentDataBitcount != -1)
                    throw new EncodeException("NB not approriate for this message type");

                validateEncodeObject(Field.MESSAGE_BODY, alphanumericBody, "AMsg");
                if (alphanumericBody != null)
                    fields[Field.MESSAGE_BODY] = CodedStringField.encode(alphanumericBody, pi);
                break;

            case MsgType.TRANSPARENT_DATA:

                // TDATA bitcount and body for transparent data messages
                validateEncodeInt(Field.TRANSPARENT_DATA_BITCOUNT, transparentDataBitcount, "NB");
                // The bitcount slot is filled only in this branch, so it stays null for the other
                // two types.
                if (transparentDataBitcount != -1)
                    fields[Field.TRANSPARENT_DATA_BITCOUNT] = DecimalIntField.encode(transparentDataBitcount);

                validateEncodeObject(Field.MESSAGE_BODY, transparentDataBody, "TMsg");
                if (transparentDataBody != null)
                    fields[Field.MESSAGE_BODY] = HexBytesField.encode(transparentDataBody);
                break;

            default:
                throw new EncodeException("MT invalid: " + messageType);

        }

        // More messages to send
        validateEncodeInt(Field.MORE_MESSAGES_TO_SEND, moreMessagesToSend, "MMS");
        if (moreMessagesToSend != -1)
            fields[Field.MORE_MESSAGES_TO_SEND] = DecimalIntField.encode(moreMessagesToSend);

        // Priority requested
        validateEncodeInt(Field.PRIORITY_REQUESTED, priorityRequested, "PR");
        if (priorityRequested != -1)
            fields[Field.PRIORITY_REQUESTED] = DecimalIntField.encode(priorityRequested);

        // Data coding scheme
        validateEncodeInt(Field.DATA_CODING_SCHEME, dataCodingScheme, "DCs");
        if (dataCodingScheme != -1)
            fields[Field.DATA_CODING_SCHEME] = DecimalIntField.encode(dataCodingScheme);

        // Message class
        validateEncodeInt(Field.MESSAGE_CLASS, messageClass, "MCLs");
        if (messageClass != -1)
            fields[Field.MESSAGE_CLASS] = DecimalIntField.encode(messageClass);

        // Reply path
        validateEncodeInt(Field.REPLY_PATH, replyPath, "RPI");
        if (replyPath != -1)
            fields[Field.REPLY_PATH] = DecimalIntField.encode(replyPath);

        // Reserved code page
        validateEncodeObject(Field.RESERVED_CODE_PAGE, reservedCodePage, "CPg");
        if (reservedCodePage != null)
            fields[Field.RESERVED_CODE_PAGE] = NumericStringField.encode(reservedCodePage);

        // Reserved reply type
        validateEncodeInt(Field.RESERVED_REPLY_TYPE, reservedReplyType, "RPLy");
        if (reservedReplyType != -1)
            fields[Field.RESERVED_REPLY_TYPE] = DecimalIntField.encode(reservedReplyType);

        // Originator type of address
        validateEncodeInt(Field.ORIGINATOR_TYPE_OF_ADDRESS, originatorTypeOfAddress, "OTOA");
        if (originatorTypeOfAddress != -1)
            fields[Field.ORIGINATOR_TYPE_OF_ADDRESS] = DecimalIntField.encode(originatorTypeOfAddress);

        // Home PLMN address
        validateEncodeObject(Field.HOME_PLMN_ADDRESS, homePlmnAddress, "HPLMN");
        if (homePlmnAddress != null)
            fields[Field.HOME_PLMN_ADDRESS] = NumericStringField.encode(homePlmnAddress);

        // Extra services
        validateEncodeObject(Field.EXTRA_SERVICES, extraServices, "XSer");
        // Slots 31 and 32 are never filled, so they are null in the returned array.
        if (extraServices != null)
            fields[Field.EXTRA_SERVICES] = HexBytesField.encode(extraServices);

        // Encoded field array
        return fields;

    }

    /**
     * Fills this object's fields from a slot array shaped like the output of encode, checking each
     * slot against the presence table. Only non-null slots overwrite a field, so fields absent
     * from the input keep their earlier values, which are -1 or null on a fresh instance. A
     * failure throws part way through and leaves the fields decoded up to that point already
     * changed.
     */
    public void decode(byte fields[][], ProtocolInformation pi) throws DecodeException {

        // The array must have exactly 33 entries, even though the last two are never read.
        if (fields.length != Field.COUNT_OF_FIELDS)
            throw new DecodeException("Incorrect field count: received=" + fields.length + " expected=" + Field.COUNT_OF_FIELDS);

        byte field[];

        // Recipient address
        field = fields[Field.RECIPIENT_ADDRESS];
        validateDecode(Field.RECIPIENT_ADDRESS, field, "AdC");
        // Passes 16, which matches the length limit setRecipientAddress enforces.
        if (field != null)
            recipientAddress = NumericStringField.decode(field, 16);

        // Originator address
        field = fields[Field.ORIGINATOR_ADDRESS];
        validateDecode(Field.ORIGINATOR_ADDRESS, field, "OAdC");
        if (field != null)
            originatorAddress = NumericStringField.decode(field, 16);

        // Originator auth code
        field = fields[Field.ORIGINATOR_AUTH_CODE];
        validateDecode(Field.ORIGINATOR_AUTH_CODE, field, "AC");
        if (field != null)
            originatorAuthCode = NumericStringField.decode(field, 16);

        // Notification request
        field = fields[Field.NOTIFICATION_REQUEST];
        validateDecode(Field.NOTIFICATION_REQUEST, field, "NRq");
        if (field != null)
            notificationRequest = DecimalIntField.decode(field);

        // Notification address
        field = fields[Field.NOTIFICATION_ADDRESS];
        validateDecode(Field.NOTIFICATION_ADDRESS, field, "NAdC");
        if (field != null)
            notificationAddress = NumericStringField.decode(field, 16);

        // Notification type
        field = fields[Field.NOTIFICATION_TYPE];
        validateDecode(Field.NOTIFICATION_TYPE, field, "NT");
        if (field != null)
            notificationType = DecimalIntField.decode(field);

        // Notification pid
        field = fields[Field.NOTIFICATION_PID];
        validateDecode(Field.NOTIFICATION_PID, field, "NPID");
        // FixedDecimalIntField.decode takes the width first, the reverse of the argument order
        // used by encode.
        if (field != null)
            notificationPid = FixedDecimalIntField.decode(4, field);

        // Last resort address request, address and pid
        field = fields[Field.LAST_RESORT_ADDRESS_REQUEST];
        validateDecode(Field.LAST_RESORT_ADDRESS_REQUEST, field, "LRq");
        if (field != null)
            lastResortAddressRequest = DecimalIntField.decode(field);

        // Unlike encode, decode reads the last resort address and PID by presence alone, whatever
        // the request flag holds.
        field = fields[Field.LAST_RESORT_ADDRESS];
        validateDecode(Field.LAST_RESORT_ADDRESS, field, "LRAd");
        if (field != null)
            lastResortAddress = NumericStringField.decode(field, 16);

        field = fields[Field.LAST_RESORT_ADDRESS_PID];
        validateDecode(Field.LAST_RESORT_ADDRESS_PID, field, "LPID");
        if (field != null)
            lastResortAddressPid = FixedDecimalIntField.decode(4, field);

        // Deferred delivery requested
        field = fields[Field.DEFERRED_DELIVERY_REQUESTED];
        validateDecode(Field.DEFERRED_DELIVERY_REQUESTED, field, "DD");
        if (field != null)
            deferredDeliveryRequested = DecimalIntField.decode(field);

        // Deferred delivery time
        field = fields[Field.DEFERRED_DELIVERY_TIME];
        // Read whenever the slot is present, regardless of the deferred delivery flag. The 10
        // matches the exact length setDeferredDeliveryTime requires.
        validateDecode(Field.DEFERRED_DELIVERY_TIME, field, "DDT");
        if (field != null)
            deferredDeliveryTime = NumericStringField.decode(field, 10);

        // Validity period
        field = fields[Field.VALIDITY_PERIOD];
        validateDecode(Field.VALIDITY_PERIOD, field, "VP");
        if (field != null)
            validityPeriod = NumericStringField.decode(field, 10);

        // Replace PID
        field = fields[Field.REPLACE_PID];
        validateDecode(Field.REPLACE_PID, field, "RPID");
        if (field != null)
            replacePid = FixedDecimalIntField.decode(4, field);

        // SCTS
        field = fields[Field.SERVICE_CENTER_TIMESTAMP];
        validateDecode(Field.SERVICE_CENTER_TIMESTAMP, field, "SCTS");
        // The 12 matches the exact length setServiceCenterTimestamp requires.
        if (field != null)
            serviceCenterTimestamp = NumericStringField.decode(field, 12);

        // Delivery status
        field = fields[Field.DELIVERY_STATUS];
        validateDecode(Field.DELIVERY_STATUS, field, "Dst");
        if (field != null)
            deliveryStatus = DecimalIntField.decode(field);

        // Delivery status reason
        field = fields[Field.DELIVERY_STATUS_REASON_CODE];
        validateDecode(Field.DELIVERY_STATUS_REASON_CODE, field, "Rsn");
        if (field != null)
            deliveryStatusReasonCode = DecimalIntField.decode(field);

        // Delivery timestamp
        field = fields[Field.DELIVERY_TIMESTAMP];
        validateDecode(Field.DELIVERY_TIMESTAMP, field, "DSCTS");
        if (field != null)
            deliveryTimestamp = NumericStringField.decode(field, 12);

        // Message type
        field = fields[Field.MESSAGE_TYPE];
        validateDecode(Field.MESSAGE_TYPE, field, "MT");
        // If the MT slot is absent, messageType keeps its prior value. On a fresh instance that is
        // -1, and the switch below throws "MT invalid: -1".
        if (field != null)
            messageType = DecimalIntField.decode(field);

        // Message body dependent on message type
        switch(messageType) {

            case MsgType.NUMERIC:

                field = fields[Field.MESSAGE_BODY];
                validateDecode(Field.MESSAGE_BODY, field, "NMsg");
                if (field != null)
                    numericBody = NumericStringField.decode(field);

                break;

            case MsgType.ALPHANUMERIC:

                field = fields[Field.MESSAGE_BODY];
                validateDecode(Field.MESSAGE_BODY, field, "AMsg");
                // The ProtocolInformation is used only here, to decode the alphanumeric body.
                if (field != null)
                   alphanumericBody = CodedStringField.decode(field, pi);
                break;


            case MsgType.TRANSPARENT_DATA:

                field = fields[Field.TRANSPARENT_DATA_BITCOUNT];
                validateDecode(Field.TRANSPARENT_DATA_BITCOUNT, field, "NB");
                if (field != null)
                    transparentDataBitcount = DecimalIntField.decode(field);

                field = fields[Field.MESSAGE_BODY];
                validateDecode(Field.MESSAGE_BODY, field, "TMsg");
                // The hex text is turned back into raw bytes. This is the counterpart of
                // HexBytesField.encode in encode.
                if (field != null)
                    transparentDataBody = HexBytesField.decode(field);
                break;

            default:
                throw new DecodeException("MT invalid: " + messageType);
        }

        // More messages to send
        field = fields[Field.MORE_MESSAGES_TO_SEND];
        validateDecode(Field.MORE_MESSAGES_TO_SEND, field, "MMS");
        if (field != null)
            moreMessagesToSend = DecimalIntField.decode(field);

        // Priority requested
        field = fields[Field.PRIORITY_REQUESTED];
        validateDecode(Field.PRIORITY_REQUESTED, field, "PR");
        if (field != null)
            priorityRequested = DecimalIntField.decode(field);

        // Data coding scheme
        field = fields[Field.DATA_CODING_SCHEME];
        validateDecode(Field.DATA_CODING_SCHEME, field, "DCs");
        if (field != null)
            dataCodingScheme = DecimalIntField.decode(field);

        // Message class
        field = fields[Field.MESSAGE_CLASS];
        validateDecode(Field.MESSAGE_CLASS, field, "MCLs");
        if (field != null)
            messageClass = DecimalIntField.decode(field);

        // Reply path
        field = fields[Field.REPLY_PATH];
        validateDecode(Field.REPLY_PATH, field, "RPI");
        if (field != null)
            replyPath = DecimalIntField.decode(field);

        // Reserved code page
        field = fields[Field.RESERVED_CODE_PAGE];
        validateDecode(Field.RESERVED_CODE_PAGE, field, "CPg");
        if (field != null)
            reservedCodePage = NumericStringField.decode(field);

        // Reserved reply type
        field = fields[Field.RESERVED_REPLY_TYPE];
        validateDecode(Field.RESERVED_REPLY_TYPE, field, "RPLy");
        if (field != null)
            reservedReplyType = DecimalIntField.decode(field);

        // Originator type of address
        field = fields[Field.ORIGINATOR_TYPE_OF_ADDRESS];
        validateDecode(Field.ORIGINATOR_TYPE_OF_ADDRESS, field, "OTOA");
        if (field != null)
            originatorTypeOfAddress = DecimalIntField.decode(field);

        // Home PLMN address
        field = fields[Field.HOME_PLMN_ADDRESS];
        validateDecode(Field.HOME_PLMN_ADDRESS, field, "HPLMN");
        if (field != null)
            homePlmnAddress = NumericStringField.decode(field, 16);

        // XSer field
        field = fields[Field.EXTRA_SERVICES];
        validateDecode(Field.EXTRA_SERVICES, field, "XSer");
        if (field != null)
            extraServices = HexBytesField.decode(field);

    }

    // For toString
    protected void appendBytes(StringBuffer sb, byte pb[]) {
        // Writes each byte as " 0x" plus two upper-case hex digits. Masking with 0xFF turns a
        // signed byte such as -1 into 255, so it prints " 0xFF" rather than a sign-extended value.
        // Values below 0x10 get a leading zero, so 5 prints as " 0x05".
        for (int i = 0; i < pb.length; i++) {
            sb.append(" 0x");
            int b = pb[i] & 0xFF;
            if (b < 0x10)
                sb.append('0');
            sb.append(Integer.toHexString(b).toUpperCase());
        }
    }

    /**
     * Renders an indented "name = value" line for each field, printing <empty> for -1 or null, so
     * a field explicitly set to -1 looks unset. The header uses derivedName, which lets subclasses
     * print their own class name while sharing the body. Byte arrays are shown through
     * appendBytes.
     */
    protected String toString(String derivedName) {

        StringBuffer sb = new StringBuffer();

        // Header
        sb.append(derivedName + "{");
        sb.append('\n');

        sb.append("   recipientAddress = ");
        if (recipientAddress != null)
            sb.append(recipientAddress);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   originatorAddress = ");
        if (originatorAddress != null)
            sb.append(originatorAddress);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   originatorAuthCode = ");
        if (originatorAuthCode != null)
            sb.append(originatorAuthCode);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   notificationRequest = ");
        if (notificationRequest != -1)
            sb.append(notificationRequest);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   notificationAddress = ");
        if (notificationAddress != null)
            sb.append(notificationAddress);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   notificationType = ");
        if (notificationType != -1)
            sb.append(notificationType);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   notificationPid = ");
        if (notificationPid != -1)
            sb.append(notificationPid);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   lastResortAddressRequest = ");
        if (lastResortAddressRequest != -1)
            sb.append(lastResortAddressRequest);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   lastResortAddress = ");
        if (lastResortAddress != null)
            sb.append(lastResortAddress);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   lastResortAddressPid = ");
        if (lastResortAddressPid != -1)
            sb.append(lastResortAddressPid);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   deferredDeliveryRequested = ");
        if (deferredDeliveryRequested != -1)
            sb.append(deferredDeliveryRequested);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   deferredDeliveryTime = ");
        if (deferredDeliveryTime != null)
            sb.append(deferredDeliveryTime);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   validityPeriod = ");
        if (validityPeriod != null)
            sb.append(validityPeriod);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   replacePid = ");
        if (replacePid != -1)
            sb.append(replacePid);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   serviceCenterTimestamp = ");
        if (serviceCenterTimestamp != null)
            sb.append(serviceCenterTimestamp);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   deliveryStatus = ");
        if (deliveryStatus != -1)
            sb.append(deliveryStatus);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   deliveryStatusReasonCode = ");
        if (deliveryStatusReasonCode != -1)
            sb.append(deliveryStatusReasonCode);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   deliveryTimestamp = ");
        if (deliveryTimestamp != null)
            sb.append(deliveryTimestamp);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   messageType = ");
        // Prints the symbolic type name followed by the raw number. For example, it prints
        // "MsgType.ALPHANUMERIC (3)", or "<unknown> (-1)" before a type is set.
        switch(messageType) {
            case MsgType.NUMERIC:
                sb.append("MsgType.NUMERIC");
                break;
            case MsgType.ALPHANUMERIC:
                sb.append("MsgType.ALPHANUMERIC");
                break;
            case MsgType.TRANSPARENT_DATA:
                sb.append("MsgType.TRANSPARENT_DATA");
                break;
            default:
                sb.append("<unknown>");
                break;

        }
        sb.append(" ("); sb.append(messageType); sb.append(')');
        sb.append('\n');

        // Each body block is printed only for its own message type, but its newline is appended
        // regardless. The two non-matching blocks therefore leave empty lines in the output.
        if (messageType == MsgType.NUMERIC) {
            sb.append("   numericBody = ");
            if (numericBody != null)
                sb.append(numericBody);
            else
                sb.append("<empty>");
        }
        sb.append('\n');

        if (messageType == MsgType.ALPHANUMERIC) {
            sb.append("   alphanumericBody = ");
            if (alphanumericBody != null)
                sb.append(alphanumericBody);
            else
                sb.append("<empty>");
        }
        sb.append('\n');

        if (messageType == MsgType.TRANSPARENT_DATA) {
            sb.append("   transparentDataBitcount = ");
            if (transparentDataBitcount != -1)
                sb.append(transparentDataBitcount);
            else
                sb.append("<empty>");

            sb.append("   transparentDataBody = ");
            if (transparentDataBody != null)
                appendBytes(sb, transparentDataBody);
            else
                sb.append("<empty>");
        }
        sb.append('\n');

        sb.append("   moreMessagesToSend = ");
        if (moreMessagesToSend != -1)
            sb.append(moreMessagesToSend);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   priorityRequested = ");
        if (priorityRequested != -1)
            sb.append(priorityRequested);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   dataCodingScheme = ");
        if (dataCodingScheme != -1)
            sb.append(dataCodingScheme);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   messageClass = ");
        if (messageClass != -1)
            sb.append(messageClass);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   replyPath = ");
        if (replyPath != -1)
            sb.append(replyPath);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   reservedCodePage = ");
        if (reservedCodePage != null)
            sb.append(reservedCodePage);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   reservedReplyType = ");
        if (reservedReplyType != -1)
            sb.append(reservedReplyType);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   originatorTypeOfAddress = ");
        if (originatorTypeOfAddress != -1)
            sb.append(originatorTypeOfAddress);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   homePlmnAddress = ");
        if (homePlmnAddress != null)
            sb.append(homePlmnAddress);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("   extraServices = ");
        if (extraServices != null)
            appendBytes(sb, extraServices);
        else
            sb.append("<empty>");
        sb.append('\n');

        sb.append("}\n");

        return sb.toString();

    }

    /**
     * Subclasses can reuse toString(String) with their own name instead of this header.
     */
    public String toString() {
        return toString("Ucp50SeriesRequest");
    }

    /**
     * Requires a presence table with exactly COUNT_OF_FIELDS entries and otherwise throws
     * IllegalArgumentException with no message. Every field then starts in its unset state: -1 for
     * ints and null for objects.
     */
    protected Ucp50SeriesRequest(int opType, int[] presence) {

        super(opType);

        if (presence.length != Field.COUNT_OF_FIELDS)
            throw new IllegalArgumentException();

        // Kept by reference rather than copied, and the copy constructor shares this same table
        // object.
        this.presence = presence;

        recipientAddress = null;
        originatorAddress = null;
        originatorAuthCode = null;
        notificationRequest = -1;
        notificationAddress = null;
        notificationType = -1;
        notificationPid = -1;
        lastResortAddressRequest = -1;
        lastResortAddress = null;
        lastResortAddressPid = -1;
        deferredDeliveryRequested = -1;
        deferredDeliveryTime = null;
        validityPeriod = null;
        replacePid = -1;
        serviceCenterTimestamp = null;
        deliveryStatus = -1;
        deliveryStatusReasonCode = -1;
        deliveryTimestamp = null;
        messageType = -1;
        numericBody = null;
        alphanumericBody = null;
        transparentDataBitcount = -1;
        transparentDataBody = null;
        moreMessagesToSend = -1;
        priorityRequested = -1;
        dataCodingScheme = -1;
        messageClass = -1;
        replyPath = -1;
        reservedCodePage = null;
        reservedReplyType = -1;
        originatorTypeOfAddress = -1;
        homePlmnAddress = null;
        extraServices = null;

    }

    /**
     * Copies every field from obj and shares its presence table and its operation type. Strings
     * are assigned directly, while the two byte arrays get fresh copies.
     */
    protected Ucp50SeriesRequest(Ucp50SeriesRequest obj) {

        super(obj.protocolOpType);

        presence = obj.presence;

        recipientAddress = obj.recipientAddress;
        originatorAddress = obj.originatorAddress;
        originatorAuthCode = obj.originatorAuthCode;
        notificationRequest = obj.notificationRequest;
        notificationAddress =obj.notificationAddress;
        notificationType = obj.notificationType;
        notificationPid = obj.notificationPid;
        lastResortAddressRequest = obj.lastResortAddressRequest;
        lastResortAddress = obj.lastResortAddress;
        lastResortAddressPid = obj.lastResortAddressPid;
        deferredDeliveryRequested = obj.deferredDeliveryRequested;
        deferredDeliveryTime = obj.deferredDeliveryTime;
        validityPeriod = obj.validityPeriod;
        replacePid = obj.replacePid;
        serviceCenterTimestamp = obj.serviceCenterTimestamp;
        deliveryStatus = obj.deliveryStatus;
        deliveryStatusReasonCode = obj.deliveryStatusReasonCode;
        deliveryTimestamp = obj.deliveryTimestamp;
        messageType = obj.messageType;
        numericBody = obj.numericBody;
        alphanumericBody = obj.alphanumericBody;
        transparentDataBitcount = obj.transparentDataBitcount;

        // A fresh array, so later changes to the contents of obj's array do not show up here. When
        // obj's array is null, this field keeps Java's default null.
        if (obj.transparentDataBody != null) {
            transparentDataBody = new byte[obj.transparentDataBody.length];
            System.arraycopy(obj.transparentDataBody, 0, transparentDataBody, 0, transparentDataBody.length);
        }

        moreMessagesToSend = obj.moreMessagesToSend;
        priorityRequested = obj.priorityRequested;
        dataCodingScheme = obj.dataCodingScheme;
        messageClass = obj.messageClass;
        replyPath = obj.replyPath;
        reservedCodePage = obj.reservedCodePage;
        reservedReplyType = obj.reservedReplyType;
        originatorTypeOfAddress = obj.originatorTypeOfAddress;
        homePlmnAddress = obj.homePlmnAddress;

        if (obj.extraServices != null) {
            extraServices = new byte[obj.extraServices.length];
            System.arraycopy(obj.extraServices, 0, extraServices, 0, extraServices.length);
        }

    }

    // Accessor methods
    public void setRecipientAddress(String adc) {

        // Allows up to 16 characters, the same limit decode passes to NumericStringField. The
        // content is not checked here. A null argument fails on length() with
        // NullPointerException, so the field cannot be cleared through this setter.
        validateAccess(Field.RECIPIENT_ADDRESS, "AdC");

        if (adc.length() > 16)
            throw new IllegalArgumentException("Invalid address length");

        recipientAddress = adc;

    }

    public String getRecipientAddress() {

        // Like every getter, this goes through validateAccess, so reading a field that is not
        // MANDATORY or OPTIONAL for the operation throws even when it is unset. An unset address
        // returns null.
        validateAccess(Field.RECIPIENT_ADDRESS, "AdC");
        return recipientAddress;

    }

    public void setOriginatorAddress(String oadc) {

        validateAccess(Field.ORIGINATOR_ADDRESS, "OAdC");

        if (oadc.length() > 16)
            throw new IllegalArgumentException("Invalid address length");

        originatorAddress = oadc;

    }

    public String getOriginatorAddress() {

        validateAccess(Field.ORIGINATOR_ADDRESS, "OAdC");
        return originatorAddress;

    }

    /**
     * The length must be 4 to 16 inclusive, so a 3-character code is rejected.
     */
    public void setOriginatorAuthCode(String ac) {

        validateAccess(Field.ORIGINATOR_AUTH_CODE, "AC");

        int l = ac.length();

        if (l < 4 || l > 16)
            throw new IllegalArgumentException("Invalid authcode length");

        originatorAuthCode = ac;
    }

    public String getOriginatorAuthCode() {

        validateAccess(Field.ORIGINATOR_AUTH_CODE, "AC");
        return originatorAuthCode;

    }

    /**
     * The flag is limited to 0 or 1. Encode writes it whenever it is not -1.
     */
    public void setNotificationRequest(int nrq) {

        validateAccess(Field.NOTIFICATION_REQUEST, "NRq");

        if (nrq < 0 || nrq > 1)
            throw new IllegalArgumentException("Invalid notification request");

        notificationRequest = nrq;

    }

    public int getNotificationRequest() {

        validateAccess(Field.NOTIFICATION_REQUEST, "NRq");
        return notificationRequest;

    }

    public void setNotificationAddress(String nadc) {

        validateAccess(Field.NOTIFICATION_ADDRESS, "NAdC");

        if (nadc.length() > 16)
            throw new IllegalArgumentException("Invalid address length");

        notificationAddress = nadc;

    }

    public String getNotificationAddress() {

        validateAccess(Field.NOTIFICATION_ADDRESS, "NAdC");
        return notificationAddress;

    }

    /**
     * Accepts 0..7, which covers every combination of the NotifType bits.
     */
    public void setNotificationType(int nt) {

        validateAccess(Field.NOTIFICATION_TYPE, "NT");

        if (nt < 0 || nt > 7)
            throw new IllegalArgumentException("Invalid notification type");

        notificationType = nt;

    }

    public int getNotificationType() {

        validateAccess(Field.NOTIFICATION_TYPE, "NT");
        return notificationType;

    }

    /**
     * Only the eight PIDs accepted by validatePid can be stored. Any other value throws and leaves
     * the field unchanged.
     */
    public void setNotificationPid(int npid) {

        validateAccess(Field.NOTIFICATION_PID, "NPID");
        validatePid(npid, "Notification PID");
        notificationPid = npid;

    }

    public int getNotificationPid() {

        validateAccess(Field.NOTIFICATION_PID, "NPID");
        return notificationPid;

    }

    /**
     * Setting 1 here is what lets encode write the last resort address and PID, provided both are
     * also set.
     */
    public void setLastResortAddressRequest(int lrq) {

        validateAccess(Field.LAST_RESORT_ADDRESS_REQUEST, "LRq");

        if (lrq < 0 || lrq > 1)
            throw new IllegalArgumentException("Invalid last resort address request");

        lastResortAddressRequest = lrq;

    }

    public int getLastResortAddressRequest() {

        validateAccess(Field.LAST_RESORT_ADDRESS_REQUEST, "LRq");
        return lastResortAddressRequest;

    }

    /**
     * Up to 16 characters, matching the limit decode uses for this slot.
     */
    public void setLastResortAddress(String lrad) {

        validateAccess(Field.LAST_RESORT_ADDRESS, "LRAd");

        if (lrad.length() > 16)
            throw new IllegalArgumentException("Invalid address length");

        lastResortAddress = lrad;

    }

    public String getLastResortAddress() {

        validateAccess(Field.LAST_RESORT_ADDRESS, "LRAd");
        return lastResortAddress;

    }

    public void setLastResortAddressPid(int lpid) {

        validateAccess(Field.LAST_RESORT_ADDRESS_PID, "LPID");
        validatePid(lpid, "Last resort address PID");
        lastResortAddressPid = lpid;

    }

    public int getLastResortAddressPid() {

        validateAccess(Field.LAST_RESORT_ADDRESS_PID, "LPID");
        return lastResortAddressPid;

    }

    /**
     * Setting 1 makes encode demand a deferred delivery time and throw "DTT: value required" if
     * none is set.
     */
    public void setDeferredDeliveryRequested(int dd) {

        validateAccess(Field.DEFERRED_DELIVERY_REQUESTED, "DD");

        if (dd < 0 || dd > 1)
            throw new IllegalArgumentException("Invalid deferred delivery");

        deferredDeliveryRequested = dd;

    }

    public int getDeferredDeliveryRequested() {

        validateAccess(Field.DEFERRED_DELIVERY_REQUESTED, "DD");
        return deferredDeliveryRequested;

    }

    /**
     * Must be exactly 10 characters. The digits themselves are not checked.
     */
    public void setDeferredDeliveryTime(String ddt) {

        validateAccess(Field.DEFERRED_DELIVERY_TIME, "DDT");

        if (ddt.length() != 10)
            throw new IllegalArgumentException("Invalid deferred delivery time");

        deferredDeliveryTime = ddt;

    }

    public String getDeferredDeliveryTime() {

        validateAccess(Field.DEFERRED_DELIVERY_TIME, "DDT");
        return deferredDeliveryTime;

    }

    /**
     * Also exactly 10 characters. Encode then checks VP against the presence table.
     */
    public void setValidityPeriod(String vp) {

        validateAccess(Field.VALIDITY_PERIOD, "VP");

        if (vp.length() != 10)
            throw new IllegalArgumentException("Invalid validity period");

        validityPeriod = vp;

    }

    public String getValidityPeriod() {

        validateAccess(Field.VALIDITY_PERIOD, "VP");
        return validityPeriod;

    }

    /**
     * Accepts 0, 0x47, 0x5F, 0x7F, or any value from 0xC0 to 0xFF. For example, 0xC5 (197) passes
     * the range check in the default case, while 0x80 (128) is rejected.
     */
    public void setReplacePid(int rpid) {

        validateAccess(Field.REPLACE_PID, "RPID");

        switch(rpid) {
            case 0:
            case 0x47:
            case 0x5F:
            case 0x7F:
                break;
            default:
                if (rpid < 0xC0 || rpid > 0xFF)
                    throw new IllegalArgumentException("Invalid replace PID");
                break;
        }

        replacePid = rpid;

    }

    public int getReplacePid() {

        validateAccess(Field.REPLACE_PID, "RPID");
        return replacePid;

    }

    /**
     * Exactly 12 characters, the same length decode uses for this slot.
     */
    public void setServiceCenterTimestamp(String scts) {

        validateAccess(Field.SERVICE_CENTER_TIMESTAMP, "SCTS");

        if (scts.length() != 12)
            throw new IllegalArgumentException("Invalid service center timestamp");

        serviceCenterTimestamp = scts;

    }

    public String getServiceCenterTimestamp() {

        validateAccess(Field.SERVICE_CENTER_TIMESTAMP, "SCTS");
        return serviceCenterTimestamp;

    }

    /**
     * The range 0..2 covers the three DeliveryStatus codes.
     */
    public void setDeliveryStatus(int dst) {

        validateAccess(Field.DELIVERY_STATUS, "Dst");

        if (dst < 0 || dst > 2)
            throw new IllegalArgumentException("Invalid delivery status");

        deliveryStatus = dst;

    }

    public int getDeliveryStatus() {

        validateAccess(Field.DELIVERY_STATUS, "Dst");
        return deliveryStatus;

    }

    /**
     * Capped at 0xFF (255), which fits in the three-digit width encode uses.
     */
    public void setDeliveryStatusReasonCode(int rsn) {

        validateAccess(Field.DELIVERY_STATUS_REASON_CODE, "Rsn");

        if (rsn < 0 || rsn > 0xff)
            throw new IllegalArgumentException("Invalid delivery status reason");

        deliveryStatusReasonCode = rsn;

    }

    public int getDeliveryStatusReasonCode() {

        validateAccess(Field.DELIVERY_STATUS_REASON_CODE, "Rsn");
        return deliveryStatusReasonCode;

    }

    public void setDeliveryTimestamp(String dscts) {

        validateAccess(Field.DELIVERY_TIMESTAMP, "DSCTS");

        if (dscts.length() != 12)
            throw new IllegalArgumentException("Invalid delivery timestamp");

        deliveryTimestamp = dscts;

    }

    public String getDeliveryTimestamp() {

        validateAccess(Field.DELIVERY_TIMESTAMP, "DSCTS");
        return deliveryTimestamp;

    }

    /**
     * Must be called before any body setter or getter. Changing the type does not clear the
     * previous body or bitcount, which stay in their fields. Encode then rejects a leftover
     * bitcount for the numeric and alphanumeric types.
     */
    public void setMessageType(int mt) {

        validateAccess(Field.MESSAGE_TYPE, "MT");

        switch(mt) {
            case MsgType.NUMERIC:
            case MsgType.ALPHANUMERIC:
            case MsgType.TRANSPARENT_DATA:
                messageType = mt;
                return;

            default:
                throw new IllegalArgumentException("Invalid message type");
        }
    }

    public int getMessageType() {

        validateAccess(Field.MESSAGE_TYPE, "MT");
        return  messageType;

    }

    public void setNumericBody(String nmsg) {

        // The type test comes before validateAccess, so the wrong-type error is raised whatever
        // the presence table says. The body's length and digits are not checked.
        if (messageType == MsgType.NUMERIC) {
            validateAccess(Field.MESSAGE_BODY, "NMsg");
            numericBody = nmsg;
        }
        else
            throw new IllegalArgumentException("NMsg: illegal field access");

    }

    public String getNumericBody() {

        if (messageType == MsgType.NUMERIC) {
            validateAccess(Field.MESSAGE_BODY, "NMsg");
            return numericBody;
        }
        else
            throw new IllegalArgumentException("NMsg: illegal field access");

    }

    public void setAlphanumericBody(String amsg) {

        // Works the same way as the numeric body: the type must already be ALPHANUMERIC, and the
        // text is encoded later with the ProtocolInformation given to encode.
        if (messageType == MsgType.ALPHANUMERIC) {
            validateAccess(Field.MESSAGE_BODY, "AMsg");
            alphanumericBody = amsg;
        }
        else
            throw new IllegalArgumentException("AMsg: illegal field access");

    }

    public String getAlphanumericBody() {

        if (messageType == MsgType.ALPHANUMERIC) {
            validateAccess(Field.MESSAGE_BODY, "AMsg");
            return alphanumericBody;
        }
        else
            throw new IllegalArgumentException("AMsg: illegal field access");

    }

    public void setTransparentDataBitcount(int nb) {

        // Allowed only once messageType is TRANSPARENT_DATA. The range is 0..9999 inclusive, the
        // largest four-digit decimal count.
        if (messageType == MsgType.TRANSPARENT_DATA) {
            validateAccess(Field.TRANSPARENT_DATA_BITCOUNT, "NB");

            if (nb < 0 || nb > 9999)
                throw new IllegalArgumentException("Invalid tdata bit count");

            transparentDataBitcount = nb;

        }
        else
            throw new IllegalArgumentException("NB: illegal field access");

    }

    public int getTransparentDataBitcount() {

        if (messageType == MsgType.TRANSPARENT_DATA) {
            validateAccess(Field.TRANSPARENT_DATA_BITCOUNT, "NB");
            return transparentDataBitcount;
        }
        else
            throw new IllegalArgumentException("NB: illegal field access");

    }

    public void setTransparentDataBody(byte tmsg[]) {

        // Stores the caller's array itself, so later edits to that array change what encode sends.
        if (messageType == MsgType.TRANSPARENT_DATA) {
            validateAccess(Field.MESSAGE_BODY, "TMsg");
            transparentDataBody = tmsg;
        }
        else
            throw new IllegalArgumentException("NB: illegal field access");

    }

    public byte[] getTransparentDataBody() {

        // Returns the stored array itself, not a copy.
        if (messageType == MsgType.TRANSPARENT_DATA) {
            validateAccess(Field.MESSAGE_BODY, "TMsg");
            return transparentDataBody;
        }
        else
            throw new IllegalArgumentException("NB: illegal field access");

    }

    public void setMoreMessagesToSend(int mms) {

        // No range check. Any int is stored, and -1 makes encode treat the field as absent.
        validateAccess(Field.MORE_MESSAGES_TO_SEND, "MMS");
        moreMessagesToSend = mms;

    }

    public int getMoreMessagesToSend() {

        validateAccess(Field.MORE_MESSAGES_TO_SEND, "MMS");
        return moreMessagesToSend;

    }

    public void setPriorityRequested(int pr) {

        // No range check. As with the other unchecked setters, -1 leaves the field looking unset.
        validateAccess(Field.PRIORITY_REQUESTED, "PR");
        priorityRequested = pr;

    }

    public int getPriorityRequested() {

        validateAccess(Field.PRIORITY_REQUESTED, "PR");
        return priorityRequested;

    }

    public void setDataCodingScheme(int dcs) {

        validateAccess(Field.DATA_CODING_SCHEME, "DCs");

        // Only 0 or 1 is accepted.
        if (dcs < 0 || dcs > 1)
            throw new IllegalArgumentException("Invalid data coding scheme");

        dataCodingScheme = dcs;

    }

    public int getDataCodingScheme() {

        validateAccess(Field.DATA_CODING_SCHEME, "DCs");
        return dataCodingScheme;

    }

    public void setMessageClass(int mcls) {

        validateAccess(Field.MESSAGE_CLASS, "MCLs");

        // Only 0..3 is accepted.
        if (mcls < 0 || mcls > 3)
            throw new IllegalArgumentException("Invalid message class");

        messageClass = mcls;

    }

    public int getMessageClass() {

        validateAccess(Field.MESSAGE_CLASS, "MCLs");
        return messageClass;

    }

    public void setReplyPath(int rpi) {

        validateAccess(Field.REPLY_PATH, "RPI");

        // Only 1 or 2 is accepted; unlike the 0/1 flags above, 0 is rejected.
        if (rpi < 1 || rpi > 2)
            throw new IllegalArgumentException("Invalid reply path");

        replyPath = rpi;

    }

    public int getReplyPath() {

        validateAccess(Field.REPLY_PATH, "RPI");
        return replyPath;

    }

    public void setReservedCodePage(String cpg) {

        validateAccess(Field.RESERVED_CODE_PAGE, "CPg");

        // At most one character, so an empty string is also accepted.
        if (cpg.length() > 1)
            throw new IllegalArgumentException("Invalid code page");

        reservedCodePage = cpg;

    }

    public String getReservedCodePage() {

        validateAccess(Field.RESERVED_CODE_PAGE, "CPg");
        return reservedCodePage;

    }

    public void setReservedReplyType(int rply) {

        // No range check is made before storing.
        validateAccess(Field.RESERVED_REPLY_TYPE, "RPLy");
        reservedReplyType = rply;

    }

    public int getReservedReplyType() {

        validateAccess(Field.RESERVED_REPLY_TYPE, "RPLy");
        return reservedReplyType;

    }

    public void setOriginatorTypeOfAddress(int otoa) {

        validateAccess(Field.ORIGINATOR_TYPE_OF_ADDRESS, "OTOA");

        // Only 1139 or 5039 is accepted. Any other value throws and leaves the field unchanged.
        switch(otoa) {
            case 1139:
            case 5039:
                originatorTypeOfAddress = otoa;
                break;

            default:
                throw new IllegalArgumentException("Invalid originator type-of-address");
        }

    }

    public int getOriginatorTypeOfAddress() {

        validateAccess(Field.ORIGINATOR_TYPE_OF_ADDRESS, "OTOA");
        return originatorTypeOfAddress;

    }

    public void setHomePlmnAddress(String hplmn) {

        validateAccess(Field.HOME_PLMN_ADDRESS, "HPLMN");

        // Up to 16 characters, matching the limit decode uses for this slot.
        if (hplmn.length() > 16)
            throw new IllegalArgumentException("Invalid address length");

        homePlmnAddress = hplmn;

    }

    public String getHomePlmnAddress() {

        validateAccess(Field.HOME_PLMN_ADDRESS, "HPLMN");
        return homePlmnAddress;

    }

    public void setExtraServices(byte xser[]) {

        // Stores the caller's array itself. encode converts it with HexBytesField.
        validateAccess(Field.EXTRA_SERVICES, "XSer");
        extraServices = xser;

    }

    public byte[] getExtraServices() {

        // Returns the stored array itself, so callers can change the object's contents through it.
        validateAccess(Field.EXTRA_SERVICES, "XSer");
        return extraServices;

    }

}
