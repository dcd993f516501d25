package network365.agora.connector.mmsc.mm7;

/**
 * MM7 exception thrown for session problems.
 *
 */
public class MM7SessionException extends MM7Exception {

    /**
     * Carries only a message; start wraps MDP open failures in it.
     */
    public MM7SessionException(String message) {
        super(message);
    }
}
