package network365.agora.connector;

/**
 * Internal thread for a service.
 * <p>
 * Runs the service's start-up, body and shutdown through {@link ServiceImpl#runServiceWrapper()}.
 */
class ServiceThread extends Thread {
	/** Service run by this thread. */
  	private final ServiceImpl service;

	/**
	 * Constructs the Thread used by the service.
	 *
	 * @param name This Thread object's name.
	 * @param service This Thread object's service.
	 */
	ServiceThread(String name, ServiceImpl service) {
		// The thread carries the service name, so it can be identified by that name.
		super(name);
		this.service = service;
	}

	/** 
	 * <code>ServiceThread</code> run; delegates to the service's <code>runServiceWrapper()</code>. 
	 */ 
	public void run() {
		// The wrapper catches every Throwable, so this thread always ends normally after onStop.
		service.runServiceWrapper();
	}
}
