/*
 * Defines the system property tags used on messages and addresses, along with related constant
 * sets. Each tag is built once at class load by the helpers here, which combine a Tag.Type value,
 * the message or address domain and a small id through the inherited PropertyDefinitions methods.
 * The Mv forms also set the multi-value bit. The same id can appear in both domains because the
 * domain bits keep the two tags apart; for example, MESSAGE_ID and ADDRESS_TYPE both use id 0x00.
 */
package network365.agora.api;

/**
* Contains definitions for system properties.
*/
public final class Prop extends PropertyDefinitions
{
    /**
     * Prefix for the vendor MIME types in ContentType. Since Prop is final, protected access here
     * reaches only this package.
     */
    protected static final String AGORA_MIME_BASE =
        "application/x-network365-agora";

    /**
     * Example: makeMsgTag(Tag.Type.STRING, 0x00) is 0x08000000, since the message domain adds no
     * bits.
     */
    public static final int makeMsgTag(int type, int id)
    {
        return makeTag(type, Tag.Domain.MESSAGE, id);
    }

    /**
     * Same as makeMsgTag but with bit 31 set, so Tag.getValueType reports MULTI.
     */
    public static final int makeMvMsgTag(int type, int id)
    {
        return makeMvTag(type, Tag.Domain.MESSAGE, id);
    }

    /**
     * Example: ADDRESS below is 0x08000000 | 0x00100000 | 0x01 = 0x08100001.
     */
    public static final int makeAddrTag(int type, int id)
    {
        return makeTag(type, Tag.Domain.ADDRESS, id);
    }

    public static final int makeMvAddrTag(int type, int id)
    {
        return makeMvTag(type, Tag.Domain.ADDRESS, id);
    }

    public interface RecipientType
    {
        public static final int TO = 0;
        public static final int CC = 1;
        public static final int BCC = 2;
    }

    public interface Priority
    {
        public static final int LOW = 0;
        public static final int NORMAL = 5;
        public static final int HIGH = 9;
    }

    public interface DeliveryStatus
    {
        public static final int DELIVERED = 0;
        public static final int DELAYED = 1;
        public static final int NOT_DELIVERED = 2;
        public static final int HANDOVER_NOTIFICATION = 3;
        public static final int READ = 4;
        public static final int EXPIRED = 5;
        public static final int REJECTED = 6;
        public static final int INDETERMINATE = 7;
        public static final int FORWARDED = 8;
        public static final int RETRIEVED = 9;
        public static final int DELETED = 10;
    }

    public interface ContentType
    {
        public static final String TEXT_PLAIN = "text/plain";
        public static final String TEXT_HTML = "text/html";
        public static final String APPLICATION_SMIL = "application/smil";
        public static final String MULTIPART_ALTERNATIVE = "multipart/alternative";
        public static final String DELIVERY_STATUS = "message/delivery-status";
        public static final String GSM_BINARY = "application/x-network365-agora-gsm-binary";
        /**
         * Built by concatenation, giving application/x-network365-agora-correlation; the vendor
         * types below follow the same pattern.
         */
        public static final String CORRELATION =
            AGORA_MIME_BASE + "-correlation";
        public static final String CHARGE_RECORD =
            AGORA_MIME_BASE + "-charge-record";
        public static final String MULTIPART =
            AGORA_MIME_BASE + "-multipart";
        public static final String EMBEDDED_MESSAGE =
            AGORA_MIME_BASE + "-embedded-message";
        public static final String SERIALIZED_MESSAGE =
            AGORA_MIME_BASE + "-serialized-message";
    }

    public interface QosLevel
    {
        public static final int LOW = 0;
        public static final int NORMAL = 1;
        public static final int HIGH = 2;
        /**
         * DEFAULT is an alias of NORMAL, so both equal 1.
         */
        public static final int DEFAULT = NORMAL;
    }

    /**
     * Message-domain tags. Ids must stay below 0x100000, because makeTag ORs the id in without
     * masking and a larger id would spill into the domain bits.
     */
    public static final int MESSAGE_ID = makeMsgTag(
        Tag.Type.STRING, 0x00);
    public static final int CORRELATION_ID = makeMvMsgTag(
        Tag.Type.STRING, 0x01);
    public static final int FROM = makeMvMsgTag(
        Tag.Type.PROPERTY_SET, 0x02);
    /**
     * Multi-value: TO evaluates to 0x80000000 | 0x0A000000 | 0x03 = 0x8A000003.
     */
    public static final int TO = makeMvMsgTag(
        Tag.Type.PROPERTY_SET, 0x03);
    public static final int SENT_REPRESENTING = makeMsgTag(
        Tag.Type.PROPERTY_SET, 0x04);
    public static final int REPLY_TO = makeMsgTag(
        Tag.Type.PROPERTY_SET, 0x05);
    public static final int DELIVERY_DATE = makeMsgTag(
        Tag.Type.DATE, 0x06);
    public static final int EXPIRY_DATE = makeMsgTag(
        Tag.Type.DATE, 0x07);
    public static final int QOS_LEVEL = makeMsgTag(
        Tag.Type.INT, 0x08);
    public static final int REPLACE_EXISTING = makeMsgTag(
        Tag.Type.BOOLEAN, 0x09);
    public static final int PRIORITY = makeMsgTag(
        Tag.Type.INT, 0x0a);
    public static final int REDELIVERED = makeMsgTag(
        Tag.Type.BOOLEAN, 0x0b);
    public static final int CONTENT_TYPE = makeMsgTag(
        Tag.Type.STRING, 0x0c);
    public static final int TEXT_CONTENT = makeMsgTag(
        Tag.Type.STRING, 0x0d);
    public static final int BINARY_CONTENT = makeMsgTag(
        Tag.Type.BYTES, 0x0e);
    public static final int MULTIPART_CONTENT = makeMvMsgTag(
        Tag.Type.PROPERTY_SET, 0x0f);
    public static final int SUBJECT = makeMsgTag(
        Tag.Type.STRING, 0x10);
    public static final int CHARACTER_SET = makeMsgTag(
        Tag.Type.STRING, 0x11);
    public static final int BINARY_CONTENT_BITCOUNT = makeMsgTag(
        Tag.Type.INT, 0x12);
    public static final int DELIVERY_STATUS_RECIPIENTS = makeMvMsgTag(
        Tag.Type.PROPERTY_SET, 0x14);
    public static final int EMBEDDED_MESSAGE = makeMsgTag(
        Tag.Type.PROPERTY_SET, 0x15);
    public static final int SERIALIZED_MESSAGE = makeMsgTag(
        Tag.Type.BYTES, 0x16);
    public static final int ROUTING_IDENTIFIER = makeMsgTag(
        Tag.Type.INT, 0x17);
    public static final int MESSAGE_SENT_TIMESTAMP = makeMsgTag(
        Tag.Type.DATE, 0x1F);
    public static final int MESSAGE_RECEIVED_TIMESTAMP = makeMsgTag(
        Tag.Type.DATE, 0x20);

    /**
     * Address-domain tags. Each carries 0x00100000, which keeps them distinct from message tags
     * that reuse the same ids.
     */
    public static final int ADDRESS_TYPE = makeAddrTag(
        Tag.Type.STRING, 0x00);
    public static final int ADDRESS = makeAddrTag(
        Tag.Type.STRING, 0x01);
    public static final int DELIVERY_STATUS_REQUESTED = makeAddrTag(
        Tag.Type.BOOLEAN, 0x02);
    public static final int DELIVERY_STATUS = makeAddrTag(
        Tag.Type.INT, 0x03);
    public static final int DELIVERY_STATUS_MESSAGE = makeAddrTag(
        Tag.Type.STRING, 0x04);
    public static final int DELIVERY_STATUS_TIMESTAMP = makeAddrTag(
        Tag.Type.DATE, 0x05);
    public static final int DELIVERY_STATUS_REASON_CODE = makeAddrTag(
        Tag.Type.INT, 0x06);
    public static final int FOLLOW_ON_ADDRESS = makeAddrTag(
        Tag.Type.BOOLEAN, 0x0a);
    /**
     * A property-set tag, so one address can embed another, and chains of embedded addresses can
     * form.
     */
    public static final int ORIGINAL_ADDRESS = makeAddrTag(
        Tag.Type.PROPERTY_SET, 0x0b);
    public static final int HANDOVER_STATUS_REQUESTED = makeAddrTag(
        Tag.Type.BOOLEAN, 0x0c);
    public static final int READ_CONFIRMATION_REQUESTED = makeAddrTag(
        Tag.Type.BOOLEAN, 0x0d);
    public static final int RECIPIENT_TYPE = makeAddrTag(
        Tag.Type.INT, 0x0e);
    public static final int ROUTABLE_RECIPIENT = makeAddrTag(
        Tag.Type.BOOLEAN, 0x0f);
    /**
     * The only multi-value address tag here. Its id 0x10 equals SUBJECT's, but the domain and
     * multi-value bits make it 0x88100010, while SUBJECT is 0x08000010.
     */
    public static final int DELIVERY_CORRELATION_ID = makeMvAddrTag(
        Tag.Type.STRING, 0x10);
}
