/*
 * Runs a localhost-only, line-based control protocol on a TCP port. A Listener thread accepts
 * sockets and starts one Connection thread per client. Each client must first send "auth
 * <password>", after which "shutdown" and "restart" are passed through onCommand to the Agent and
 * "exit" closes the session. The static testConnect and shutdownExternalAgent act as the client
 * side, letting another process detect or stop a running instance. stop() raises the stop flags
 * and then waits for the listener and every connection thread to finish.
 */
package network365.agora.server.agent;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

public final class AgentManager {
	private Agent agent;
	private int port;
	private String password;
	private Listener listener;
	private Connection activeConnection;
	private boolean stopRequested;

	public AgentManager(Agent agent, int port, String password) {
		this.agent = agent;
		this.port = port;
		this.password = password;
	}

	/**
	 * Does nothing while a listener exists. The Listener constructor binds the port and throws if
	 * it is taken.
	 */
	public synchronized void start() throws Exception {
		if (listener == null) {
			stopRequested = false;
			listener = new Listener(this, port);
			listener.start();
		}
	}

	public void stop() {
		stopRequested = true;

		if (listener != null) {
			listener.stopAndWait();
			listener = null;
		}
	}

	private static final String LOCALHOST_ADDRESS = "127.0.0.1";

	public static boolean testConnect(int port, String password) {
		Socket so;

		try {
			so = new Socket("127.0.0.1", port);
		} catch (IOException ex) {
			return false;
		}

		try {
			so.close();
		} catch (Exception exIgnored) {}

		return true;
	}

	/**
	 * Each reply line is read only to pace the exchange and is not examined. Because the server
	 * prompts with "> " before reading, a successful exchange reads "> Ok." twice: "Ok." after
	 * auth is flushed by the next prompt.
	 */
	public static final void shutdownExternalAgent(int port, String password, boolean restartRequested) throws Exception {
		Socket so;

		try {
			so = new Socket("127.0.0.1", port);
		} catch (IOException ex) {
			throw new Exception(new StringBuffer().append("Could not contact server. ").append(ex.toString()).toString());
		}

		try {
			BufferedReader rd = new BufferedReader(new InputStreamReader(so.getInputStream()));
			PrintWriter wr = new PrintWriter(so.getOutputStream());
			wr.println(new StringBuffer().append("auth ").append(password).toString());
			wr.flush();
			rd.readLine();

			if (restartRequested) {
				wr.println("restart");
			} else {
				wr.println("shutdown");
			}

			wr.flush();
			rd.readLine();
		} catch (IOException ex) {
			try {
				so.close();
			} catch (IOException exIgnored) {}

			throw new Exception(new StringBuffer().append("Error sending stop request. ").append(ex.toString()).toString());
		}

		so.close();
	}

	/**
	 * Synchronized, so commands from concurrent connections run one at a time. Returns Action
	 * codes: 1 once stop() has begun, 0 for an accepted shutdown or restart, and 2 for anything
	 * else, such as "shutdown now".
	 */
	private synchronized int onCommand(String[] cmd) {
		if (stopRequested) {
			return 1;
		}

		if ((cmd.length == 1) && (cmd[0].equals("shutdown"))) {
			agent.requestShutdown();
			return 0;
		}

		if ((cmd.length == 1) && (cmd[0].equals("restart"))) {
			agent.requestRestart();
			return 0;
		}

		return 2;
	}

	static class Listener extends Thread {
		private int port;
		private InetAddress localhost;
		private ServerSocket listenSocket;
		private volatile boolean stopRequested;
		private LinkedList connections;
		private final AgentManager agentManager;

		Listener(AgentManager agentManager, int port) throws Exception {
			this.agentManager = agentManager;
			this.port = port;
			localhost = InetAddress.getLocalHost();
			listenSocket = new ServerSocket(this.port);
			// The one-second accept timeout makes accept throw periodically, so run() rechecks
			// stopRequested and join in stopAndWait returns within about a second.
			listenSocket.setSoTimeout(1000);
			stopRequested = false;
			connections = new LinkedList();
		}

		/**
		 * Joins the accept thread before closing the socket, then stops each connection.
		 * Interrupts during join are retried until the thread has ended.
		 */
		void stopAndWait() {
			stopRequested = true;
			while (true)
				try {
					join();
					break;
				} catch (InterruptedException ie) {
				}
			try {
				listenSocket.close();
			} catch (IOException ex) {
			}
			Iterator i;
			synchronized (connections) {
				i = connections.listIterator();
			}
			while (i.hasNext()) {
				Connection co = (Connection) i.next();
				co.stopAndWait();
			}
			connections.clear();
		}

		/**
		 * The lock and flag check cover a stop that arrives between accept and registration; such
		 * a socket is closed instead of served.
		 */
		void activateConnection(Connection co) {
			synchronized (connections) {
				if (!stopRequested) {
					connections.addLast(co);
					co.start();
				} else {
					co.closeSocket();
				}
			}
		}

		void removeConnection(Connection co) {
			synchronized (connections) {
				// Removal is skipped while stopping, so the list stays unchanged while stopAndWait
				// iterates it outside the lock.
				if (!stopRequested)
					connections.remove(co);
			}
		}

		public void run() {
			while (!stopRequested) {
				Connection co;

				try {
					Socket so = listenSocket.accept();
					co = new Connection(agentManager, so, this);
				} catch (IOException ex) {
					continue;
				}

				activateConnection(co);
			}
		}
	}

	static class Connection extends Thread {
		private Listener parent;
		private Socket socket;
		private BufferedReader reader;
		private PrintWriter writer;
		private boolean stopRequested;
		public int remotePort;
		private final AgentManager agentManager;

		Connection(AgentManager agentManager, Socket s, Listener l) throws IOException {
			this.agentManager = agentManager;
			parent = l;
			socket = s;
			reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			writer = new PrintWriter(socket.getOutputStream());
			remotePort = socket.getPort();
			stopRequested = false;
		}

		/**
		 * Closing the socket first makes a blocked readLine fail, which ends run() so join can
		 * return.
		 */
		void stopAndWait() {
			stopRequested = true;
			closeSocket();
			while (true)
				try {
					join();
					break;
				} catch (InterruptedException ie) {
				}
		}

		/**
		 * Synchronized and null-checked, so the calls from run() and stopAndWait close the socket
		 * only once.
		 */
		synchronized void closeSocket() {
			if (socket != null) {
				try {
					socket.close();
				} catch (Exception exIgnored) {}

				socket = null;
			}
		}

		public void run() {
			String remoteIp = socket.getInetAddress().getHostAddress();

			// only local clients may issue commands
			if (remoteIp.equals("127.0.0.1")) {
				try {
					if (authenticate()) {
						dispatchCommands();
					}
				} catch (IOException ioe) {}
			}

			closeSocket();
			parent.removeConnection(this);
		}

		/**
		 * The first non-empty line must tokenize to exactly "auth" and the password, for example
		 * "auth  pw" gives [auth, pw]. On mismatch the session closes with no reply.
		 */
		private boolean authenticate() throws IOException {
			String[] cmd = waitForCmd();

			if ((cmd.length != 2) || (!cmd[0].equals("auth")) || (!cmd[1].equals(agentManager.password))) {
				return false;
			}

			writer.println("Ok.");

			return true;
		}

		private void dispatchCommands() throws IOException {
			while (!stopRequested) {
				String[] cmd = waitForCmd();

				if ((cmd.length > 0) && (cmd[0].equals("exit"))) {
					return;
				}

				int action = agentManager.onCommand(cmd);

				switch (action) {
				case 0:
					writer.println("Ok.");
					break;
				case 1:
					writer.println("Command failed.");
					break;
				case 2:
					writer.println("Unknown command.");
					break;
				case 3:
					writer.println("Ok.");
					return;
				}

				writer.flush();
			}
		}

		/**
		 * Prompts before every read and skips zero-length lines. End of stream throws
		 * EOFException, which run() swallows. A line of only spaces yields an empty array, which
		 * the callers treat as a failed auth or an unknown command.
		 */
		private String[] waitForCmd()
		throws IOException {
			String line;
			do {
				writer.print("> ");
				writer.flush();
				line = reader.readLine();
				if (line == null)
					throw new EOFException();
			}
			while ((!stopRequested) && (line.length() == 0));

			StringTokenizer tokenizer = new StringTokenizer(line);
			int cTokens = tokenizer.countTokens();
			String[] tokens = new String[cTokens];
			for (int i = 0; i < cTokens; i++) {
				tokens[i] = tokenizer.nextToken();
			}
			return tokens;
		}
	}

	interface Command {
		public static final String AUTH = "auth";
		public static final String EXIT = "exit";
		public static final String SHUTDOWN = "shutdown";
		public static final String RESTART = "restart";
	}

	/**
	 * Values match the codes returned by onCommand and handled in dispatchCommands.
	 */
	interface Action {
		public static final int RESPOND_OK = 0;
		public static final int RESPOND_FAIL = 1;
		public static final int RESPOND_UNKNOWN = 2;
		public static final int DISCONNECT = 3;
	}
}
