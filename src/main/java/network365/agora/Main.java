package network365.agora;

import mx4j.log.Log;
import mx4j.log.Log4JLogger;

import network365.agora.server.AgentManagerConfig;
import network365.agora.server.EventLog;
import network365.agora.server.ServerConfig;
import network365.agora.server.agent.Agent;
import network365.agora.server.agent.AgentManager;
import network365.agora.snmp.TrapOids;
import network365.logging.SNMPTrap;

/**
 *  Contains the main() method that is the entry point for the server application.
 */
public final class Main {

  /** The process return code indicating normal successful termination. */
  private static final int EXIT_SUCCESS = 0;
  /** The process return code indicating the server should restart. */
  private static final int EXIT_RESTART = 1;
  /** The process return code indicating abnormal termination. */
  private static final int EXIT_ERROR = 2;

  /**  Version information for the server. */
  private Version version;
  /** The Agent that is the primary component of the server. */
  private Agent agent;
  /** The directory to use as the server home directory. */
  private String homeDir;
  /** The directory to use as the server configuration directory. */
  private String configDir;
  /** Flag indicating whether to show undocumented options when showing help. */
  private boolean showUndocumented;
  /** Flag indicating persisting configuration changes should be disabled. */
  private boolean disableConfigSave;
  /** Flag indicating forced finalization at server exit should be disabled. */
  private boolean disableFinalize;
  /**
   * Caches the default connection factory Class. run() fills it the first time it is needed and
   * reuses it after that.
   */
  static Class connectionFactoryImplClass;


  /**
   *  Creates a main instance and redirects MX4J logging to Log4J.
   */
  Main() {
    // Version is created before logging is redirected, and neither needs the other's setup.
    version = new Version();
    // This runs before any server code, so MX4J log output goes to Log4J from the start.
    Log.redirectTo(new Log4JLogger());
  }

  /**
   *  Show the server program name and version to stdout.
   */
  void showBanner() {
    System.out.println(version.getNameAndVersion());
    System.out.println(version.getCopyright());
  }

  /**
   * Parse and process command line arguments.
   *
   * @param args An array of command line arguments.
   */
  void parseArgs(String[] args) {

    // Arguments are handled in order. -shutdown, -restart, -help and -undoc act and exit at once,
    // so -homedir and -configdir only reach them when given earlier.
    for (int i = 0; i < args.length; i++) {

      String arg = args[i];

      if (arg.equals("-homedir")) {
        // doUsage always calls System.exit, so args[++i] is never reached when the value is
        // missing.
        if (i + 1 >= args.length) {
          doUsage("Missing argument for -homedir");
        }
        homeDir = args[++i];
      } else if (arg.equals("-configdir")) {
        if (i + 1 >= args.length) {
          doUsage("Missing argument for -configdir");
        }
        configDir = args[++i];
      } else if (arg.equals("-help") || arg.equals("-h") || arg.equals("-?")) {
        doUsage(null);
      } else if (arg.equals("-shutdown")) {
        // Uses whatever homeDir and configDir have been parsed so far.
        shutdownExternalServer(false);
      } else if (arg.equals("-restart")) {
        shutdownExternalServer(true);
      } else if (arg.equals("-undoc")) {
        // The flag must be set before doUsage so that help output includes the undocumented
        // options. That call then exits.
        showUndocumented = true;
        doUsage(null);
      } else if (arg.equals("-noconfigsave")) {
        disableConfigSave = true;
      } else if (arg.equals("-nofinalize")) {
        disableFinalize = true;
      } else {
        doUsage("Unknown command line argument " + arg);
      }
    }
  }

  /**
   *  Attempts to shutdown an already running external server, based on the settings in the current
   * configuration.
   *
   * @param restartRequested Flag indicating whether a shutdown or restart has been requested.
   */
  void shutdownExternalServer(boolean restartRequested) {

    //
    // Load the server config before running so that we know what port number to contact.
    //

    try {
      // The config supplies the agent manager port and password of the already running server.
      ServerConfig.loadConfig(homeDir, configDir);
    } catch (Exception e) {
      System.out.println("Error: Failed to load a valid server configuration from " + configDir);
      System.exit(EXIT_ERROR);
    }

    ServerConfig config = ServerConfig.getServerConfig();

    //
    // Find out if the selected configuration is running an agent manager.
    //

    AgentManagerConfig agentManagerConfig = config.getAgentManagerConfig();

    // Stop and restart commands travel through the agent manager. Without it, the running server
    // can't be reached.
    if (!agentManagerConfig.getActive()) {
      System.out.println("Error: The server is not running the agent manager.");
      System.exit(EXIT_ERROR);
    }

    //
    // Get the connection details and send the stop/restart command.
    //

    int port = agentManagerConfig.getPort();
    String password = agentManagerConfig.getPassword();

    try {

      // restartRequested selects restart instead of stop on the running server.
      AgentManager.shutdownExternalAgent(port, password, restartRequested);

      if (restartRequested) {
        System.out.println("Restart command issued successfully.");
      } else {
        System.out.println("Shutdown command issued successfully.");
      }
    } catch (Exception ex) {
      System.out.println("Error: Unable to contact server.");
      System.exit(EXIT_ERROR);
    }

    // This process only sends the command. It exits here and never starts a server of its own.
    System.exit(EXIT_SUCCESS);
  }

  /**
   *  Give help on the command line arguments.
   *
   * @param error An error string.
   */
  void doUsage(String error) {

    // Always ends the process: exit code 2 with an error, 0 without.
    System.out.println("Usage: <options>");
    System.out.println("   -help                Displays this message");
    System.out.println("   -homedir <dir>       Specify the Examplesoft Mobile Delivery Platform home directory");
    System.out.println("                        (default .)");
    System.out.println(
      "   -configdir <dir>     Specify the Examplesoft Mobile Delivery Platform configuration directory");
    System.out.println("                        (default " + ServerConfig.DEFAULT_CONFIG_DIR_NAME
      + ")");
    System.out.println("   -shutdown            Shutdown an existing instance of this server.");
    System.out.println("   -restart             Restart an existing instance of this server.");
    System.out.println("                        NOTE: The -shutdown and -restart options require");
    System.out.println("                        the same agent manager settings as the original");
    System.out.println("                        server instance. These settings are maintained in");
    System.out.println("                        the server.xml configuration file.");
    System.out.println();

    if (showUndocumented) {
      System.out.println("Undocumented options:");
      System.out.println("   -undoc               Show help including undocumented options");
      System.out.println(
        "   -noconfigsave        Disable saving configuration changes back to config dir");
      System.out.println("                        NOTE: Changes will obviously be lost!");
      System.out.println("   -nofinalize          Don't force finalization at server exit");
      System.out.println();
    }

    if (error != null) {
      System.out.println("Error: " + error);
      System.exit(EXIT_ERROR);
    } else {
      System.exit(EXIT_SUCCESS);
    }
  }

  /**
   *  Run the server.
   */
  void run() {

    //
    // Create the agent.
    //

    String propName = "mzone.agora.connectionfactory.classname";
    // Looks up ConnectionFactoryImpl once and caches the Class, then uses its name as the property
    // value. If the class is missing, this throws NoClassDefFoundError.
    String propDefault = ((connectionFactoryImplClass == null) ? (connectionFactoryImplClass =
      classForName("network365.agora.server.ConnectionFactoryImpl")) : connectionFactoryImplClass)
      .getName();

    // Set before the Agent is created. This replaces any value passed with -D.
    System.setProperty(propName, propDefault);

    try {

      agent = new Agent();

      // Null means the option was not given, and the Agent keeps its own setting.
      if (homeDir != null) {
        agent.setHomeDir(homeDir);
      }

      if (configDir != null) {
        agent.setConfigDir(configDir);
      }

      if (disableConfigSave) {
        agent.setConfigSaveEnabled(false);
      }

      // Runs after all setters so that the home dir, config dir and save flag are in effect.
      agent.loadConfig();
    } catch (Throwable t) {
      error(new StringBuffer(128).append("Unexpected exception initializing agora server. ")
        .append(t.getMessage()).toString());
      alert(TrapOids.INIT_FAILED, "Examplesoft Mobile Delivery Platform initialization failed.");
      t.printStackTrace();
      agent = null;
      System.exit(EXIT_ERROR);
    }

    //
    // Try and start the agent.
    //

    try {

      // Refuses to start a second server for the same configuration.
      if (!agent.isAlreadyRunning()) {
        agent.start();
        System.out.println("Started.");
      } else {
        System.out.println(
          "Error: There already appears to be a server running this configuration.");
        System.exit(EXIT_ERROR);
      }
    } catch (Throwable t) {
      error(new StringBuffer(128).append("Unexpected exception starting MDP server. ")
        .append(t.getMessage()).toString());
      alert(TrapOids.START_FAILED, "Examplesoft Mobile Delivery Platform failed to start.");
      agent = null;
      System.exit(EXIT_ERROR);
    }

    //
    // Sleep and wait for the agent to decide it's time to stop.
    //

    int exitCode = agent.waitForStopRequest();

    // Maps the agent's stop code to a process exit code: 1 (shutdown) gives 0, 2 (restart) gives
    // 1, anything else gives 2.
    switch (exitCode) {

      // Shutdown request
      case 1:
        System.out.println("Shutdown request received.");
        exitCode = EXIT_SUCCESS;

        break;

      // Restart request
      case 2:
        System.out.println("Restart request received.");
        exitCode = EXIT_RESTART;

        break;

      default:
        exitCode = EXIT_ERROR;
    }

    //
    // Sleep a moment before stopping.
    //

    try {
      // Pauses 5 seconds before stopping. An interrupt only shortens the pause.
      Thread.sleep(5000);
    } catch (InterruptedException ex) {
      // Ignored.
    }

    //
    // Time to stop and exit.
    //

    System.out.println("Stopping server...");
    agent.stop();
    agent = null;

    // gc followed by runFinalization lets pending finalizers run before System.exit. -nofinalize
    // skips both.
    if (!disableFinalize) {
      System.gc();
      System.runFinalization();
    }

    System.out.println("Stopped.");
    System.exit(exitCode);
  }

  /**
   * Logs an error using the installed EventLog.
   *
   * @param message The message.
   */
  private void error(Object message) {

    // The console line is always printed, even when getEventLog returns null.
    System.out.println("Fatal: " + message.toString());

    EventLog eventLog = EventLog.getEventLog();

    if (eventLog != null) {
      eventLog.error(message);
    }
  }

  /**
   * Logs an alert using the installed EventLog.
   *
   * @param oid The SNMP OID for the trap.
   * @param msg The SNMP message for the trap.
   */
  private void alert(String oid, String msg) {

    System.out.println("Alert: " + msg);

    EventLog eventLog = EventLog.getEventLog();

    if (eventLog != null) {
      // Sent at fatal level as an SNMPTrap that carries the given OID.
      eventLog.fatal(new SNMPTrap(oid, msg));
    }
  }

  /**
   * Main function to start up the mobile delivery platform.
   *
   * @param args Command line arguments
   */
  public static final void main(String[] args) {

    // Order matters: the banner first, then argument parsing (which may exit), then run().
    Main main = new Main();

    main.showBanner();
    main.parseArgs(args);
    main.run();
  }

  static Class classForName(String className) {

    try {
      // Rethrows the checked ClassNotFoundException as an Error, keeping its message, so callers
      // need no try block.
      return Class.forName(className);
    } catch (java.lang.ClassNotFoundException ex) {
      throw new NoClassDefFoundError(ex.getMessage());
    }
  }

}
