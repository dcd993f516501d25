package network365.agora.connector.smsc.ucp;

/**
 * This object represents the UCP Call Input Response.
 */
public class CallInputSuccess extends BaseDeliverySuccess {
    public String toString() {
        return super.toString("CallInputSuccess");
    }

    public CallInputSuccess() {
        // Operation 1 with a single receipt slot.
        super(1, 1);
    }
}
