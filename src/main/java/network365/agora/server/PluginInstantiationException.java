package network365.agora.server;

/**
 * This exception is thrown when a plugin was loadable, but could not be
 * instantiated. Typically, this is due to an ill-behaved plugin, but it may
 * also be due to a lack of resources such as memory or threads. Consult the
 * embedded exception for details (if present).
 */

public final class PluginInstantiationException extends Exception {

	/**
	 * The cause is kept here, not passed to super, so getCause() stays null unless initCause is
	 * called. Read it through getEmbedded.
	 */
	private Throwable embedded;

	public PluginInstantiationException() {
        super();
    }

	public PluginInstantiationException(Throwable t) {
		super();
		this.embedded = t;
	}

    public PluginInstantiationException(String msg) {
        super(msg);
    }

	public PluginInstantiationException(String msg, Throwable t) {
		super(msg);
		this.embedded = t;
	}

	public Throwable getEmbedded() { return embedded; }
}
