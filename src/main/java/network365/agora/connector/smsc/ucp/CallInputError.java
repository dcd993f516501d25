package network365.agora.connector.smsc.ucp;

/**
 * This object represents the UCP Call Input Error response.
 */
public class CallInputError extends BaseError {
    public String toString() {
        return super.toString("CallInputError");
    }

    /**
     * Operation 1, the same one CallInputRequest and CallInputSuccess pass.
     */
    public CallInputError() {
        super(1);
    }
}
