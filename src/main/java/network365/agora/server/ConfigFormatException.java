package network365.agora.server;

/**
The exception that is thrown by methods of the configuration
management classes when the format of the information in the
configuration files is invalid.
*/
public final class ConfigFormatException extends Exception {
    /**
     * getMessage() returns null for exceptions built this way.
     */
    public ConfigFormatException() {
    }

    public ConfigFormatException(String msg) {
        super(msg);
    }
}
