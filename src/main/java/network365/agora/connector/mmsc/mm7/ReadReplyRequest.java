package network365.agora.connector.mmsc.mm7;

/**
 * The ReadReplyRequest class models the Read Reply Request of MM7.
 */
public class ReadReplyRequest extends MMSCRequest {


    /**
     * Initializes the object with the default values.
     */
    public ReadReplyRequest() {
        // Passes "ReadReply" to MMSCRequest as this request's message type.
        super("ReadReply");
    }

}
