package network365.agora.server.agent;

/**
 * The ServiceManager is responsible for managing the starting
 * and stopping of all agency services.
 */
public interface ServiceManagerMBean {
  /**
   * Starts the agency services.
   */
  public void start() throws Exception;

  /**
   * Stops the agency services.
   */
  public void stop() throws Exception;
}
