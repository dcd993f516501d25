package network365.agora.server;

/**
 * This exception is thrown when a plugin could not be found or loaded due
 * to a plugin class loading problem.
 *
 */

public final class PluginLoaderException extends Exception {

	/**
	 * The cause is held apart from the standard cause chain, so getCause() returns null unless set
	 * separately. Use getEmbedded.
	 */
	private Throwable embedded;

	public PluginLoaderException() {
        super();
    }

	public PluginLoaderException(Throwable t) {
		super();
		this.embedded = t;
	}

    public PluginLoaderException(String msg) {
        super(msg);
    }

	public PluginLoaderException(String msg, Throwable t) {
		super(msg);
		this.embedded = t;
	}

	public Throwable getEmbedded() { return embedded; }
}
