/*
 * Runs the socket side of an SMPP session on one background thread. startConnectionListener sets
 * socket options, takes the streams and starts the thread, which enters
 * runConnectionListenerWrapper and then the read loop. That loop frames bytes into PDUs by their
 * 16-byte header and hands requests to onInboundRequest and responses to onInboundResponse;
 * subclasses supply both, along with makeGenericNack. The socket, streams and thread are shared
 * with stopConnectionListener, which clears the volatile run flag, waits for the thread and only
 * then closes the streams and socket. Subclasses may also hook start, a timer called on each read
 * timeout, and stop.
 */
package network365.agora.connector.smsc.smpp.protocolobjects;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import network365.agora.connector.smsc.smpp.ConnectionContext;
import network365.agora.unittest.framework.protocol.Simulation;
import network365.agora.utils.ContextLogger;

public abstract class SmppConnection {
	private final static String CONNECTION_LISTENER_THREAD_NAME = "SMPP Connection Listener";

	/**
	 * Command status carried by the protocol exception when an inbound command_length is below 16
	 * or above the buffer size.
	 */
	protected final static int ESME_RINVCMDLEN = 0x0000002;
	/**
	 * Command status of the generic_nack sent for an inbound request whose sequence number is zero
	 * or negative.
	 */
	protected final static int ESME_RUNKNOWNERR = 0x000000FF;

	protected final static int CMD_GENERIC_NACK = 0x80000000;

	//Fields
	protected final ContextLogger log;	
	protected final ConnectionContext ctx;
	protected final SmppConfig smppCfg;
	private Socket socket;
	private InputStream is;
	private OutputStream os;
	private Thread connectionListenerThread;

	//Variables
	protected volatile boolean connectionListenerShouldRun;

	// Methods
	protected SmppConnection(ConnectionContext context, SmppConfig config) {
		this.ctx = context;
		this.log = context;
		this.smppCfg = config;
	}

	public final ConnectionContext getContext() {return ctx;}

	public final boolean isConnectionListenerRunning() {
		// Read once into a local so the null check and isAlive use the same reference even if
		// another thread nulls the field in between.
		Thread t = connectionListenerThread;
		return t != null && t.isAlive();
	}

	/**
	 * Must not be called while a listener is alive. On any failure it calls stopConnectionListener
	 * to release what was already opened, then rethrows.
	 */
	protected final void startConnectionListener(Socket sock) throws SmppSessionException, IOException {
		//
		// Check to see if the listener is already running.
		//
		if (isConnectionListenerRunning()) {
			String s = new StringBuffer(128)
				.append(CONNECTION_LISTENER_THREAD_NAME).append(" is already started; ")
				.append("cannot start again.")
				.toString();
			log.error(s);
			throw new SmppSessionException(s);
		}

		//
		// Set some socket attributes.
		//
		socket = sock;
		try {
			socket.setKeepAlive(smppCfg.getTcpKeepAlive());
			socket.setTcpNoDelay(true);
			// A 1000 ms read timeout wakes the blocked read once a second, so timerRead can poll
			// the run flag, call the timer hook and count inactivity seconds.
			socket.setSoTimeout(1000);
		} catch (SocketException e) {
			String s = new StringBuffer(128)
				.append("Failed to set socket option - Exception: ").append(e)
				.toString();
			log.error(s);
			stopConnectionListener();
			throw new IOException(e.getMessage());
		}

		//
		// Get the socket input and output streams.
		//
		try {
			is = socket.getInputStream();
			os = socket.getOutputStream();			
		} catch (IOException e) {
			String s =new StringBuffer(128)
				.append("Failed to get socket I/O stream - Exception: ").append(e)
				.toString();
			log.error(s);
			stopConnectionListener();
			throw e;
		}

		//
		// Start the connection listener thread.
		//
		connectionListenerThread = new Thread(CONNECTION_LISTENER_THREAD_NAME) {
			public void run() {
				runConnectionListenerWrapper();
			}
		};
		// Set before start so the new thread's first loop test sees true.
		connectionListenerShouldRun = true;
		try {
			connectionListenerThread.start();
		} catch (IllegalThreadStateException e) {
			String s = new StringBuffer(128)
				.append("Failed to start [").append(CONNECTION_LISTENER_THREAD_NAME).append("] thread - ")
				.append("Exception: ").append(e)
				.toString();
			log.error(s);
			stopConnectionListener();
			throw new SmppSessionException(s);
		}
	}

	/**
	 * The thread is stopped first, so it is no longer reading or writing when the streams and
	 * socket below are closed. Each close ignores its own IOException so one failure does not stop
	 * the later closes, and every field is null-checked so a partial start is handled too.
	 */
	protected final void stopConnectionListener() {
		//
		// Attempt to stop the connection listener thread.
		//
		connectionListenerShouldRun = false;
		// Loops because join can be interrupted; it retries until the thread is dead, which can
		// take up to about one read timeout.
		while (isConnectionListenerRunning()) {
			try {connectionListenerThread.join();
			} catch (InterruptedException ignored) {}
		}
		connectionListenerThread = null;

		//
		// Flush, close and de-reference the output stream.
		//
		if (os != null) {
			try {os.flush();
			} catch (IOException ignored) {}
			try {os.close();
			} catch (IOException ignored) {}
			os = null;
		}

		//
		// Close and de-reference the input stream. We don't flush
		// an input stream.
		//
		if (is != null) {
			try {is.close();
			} catch (IOException ignored) {}
			is = null;
		}

		//
		// Shutdown and close the socket.
		//
		if (socket != null) {
			try {socket.shutdownOutput();
			} catch (IOException ignored) {}
			try {Thread.sleep(100);
			} catch (InterruptedException ignored) {}
			try {socket.shutdownInput();
			} catch (IOException ignored) {}
			try {socket.close();
			} catch (IOException ignored) {}
			socket = null;
		}
	}

	/**
	 * Runs on the listener thread. onConnectionListenerStop is in the finally block, so it runs
	 * however the loop ends.
	 */
	final void runConnectionListenerWrapper() {

		try {
			log.info("Thread starting.");

			onConnectionListenerStart();

			runConnectionListener();

		} catch (SmppProtocolException e) {
			int sc = e.getCommandStatus();

			log.error(new StringBuffer(128)
				.append("SMSC : ")
				.append("protocol error on incoming PDU ")
				.append("Sending generic_nack, sequence_number [0], ")
				.append("command_status [0x").append(Integer.toHexString(sc)).append("]. ")
				.append("Exception: ").append(e)
				.toString());

			SmppPdu smppPdu = makeGenericNack(sc);
			smppPdu.setSequenceNumber(0);

			try {
				SmppByteBuffer buffer = new SmppByteBuffer();
				smppPdu.encode(buffer);
				writePdu(buffer);
			}
			catch (Exception ee) {
				log.error(new StringBuffer(128)
					.append("Unexpected exception while sending generic_nack. ")
					.append("Abandoning connection. ")
					.append("Exception: ").append(ee)
					.toString());
			}

			try {os.flush();
			} catch (IOException ignored) {}

			// Waits 250 ms between flushing the nack and shutting down output.
			try {Thread.sleep(250);
			} catch (InterruptedException ignored) {}

			try {socket.shutdownOutput();
			} catch (IOException ignored) {}

			try {os.close();
			} catch (IOException ignored) {}

		} catch (IOException e) {
			// An IOException is logged only while the run flag is still set, which includes the
			// inactivity timeout thrown by timerRead.
			if (connectionListenerShouldRun) {
				log.error(new StringBuffer(128)
					.append("SMSC : unexpected error: ")
					.append(e)
					.toString());
			}
		} catch (Throwable e) {
			log.error(new StringBuffer(128)
				.append("SMSC : unexpected error: ")
				.append("internal error processing incoming PDU. ")
				.append(e)
				.toString());

		} finally {

			onConnectionListenerStop();

			log.info("Thread exiting.");
		}
	}

	/**
	 * Unparsed bytes live in buf from off for len bytes, and free counts the room after them.
	 * pduLen is 16 while a header is awaited, then the header's command_length until that PDU is
	 * consumed. Returns when timerRead reports end of stream or a stop, or when the run flag is
	 * cleared.
	 */
	private final void runConnectionListener() throws SmppProtocolException, IOException {

		//
		// Create a buffer large enough to receive the incoming PDUs.
		//
		int maxBufSize = smppCfg.getConnectionBufferSize();
		byte[] buf = new byte[maxBufSize];
		int off = 0;
		int len = 0;
		int free = maxBufSize;

		// Size of the PDU header
		int pduLen = 16;

		SmppByteBuffer outBuf = new SmppByteBuffer();

		SmppPduHeader header = new SmppPduHeader();

		//
		// Main loop -- read until at least pduLen bytes are buffered, then
		//				decode the header and process each complete PDU.
		//
		while (connectionListenerShouldRun) {
			if (len < pduLen) {
				//
				// We need at least the current length of the PDU.
				// Reset the buffer offset and length if the buffer is
				// currently empty.
				//
				if (len == 0) {
					off = 0;
					free = maxBufSize;
				} else {
					//
					// The buffer is partially full. Move data to the top
					// of the buffer if we don't have enough room to get the
					// rest of the PDU.
					//
					int cb = pduLen - len;
					// Compacts only when the tail is too small. For example, with maxBufSize 1024,
					// off 1000, len 20 and pduLen 50, free is 4, which is less than the 30 still
					// needed, so the 20 bytes move to index 0 and free becomes 1004.
					if (free < cb) {
						System.arraycopy(buf, off, buf, 0, len);
						off = 0;
						free = maxBufSize - len;
					}
				}

				// Reads as much as fits, which may be more than the current PDU; surplus bytes
				// stay buffered for later rounds.
				int cb = timerRead(buf, off + len, free);
				// -1 means end of stream or a stop requested through the flag or the timer hook.
				if (cb <= 0) break;
				len += cb;
				free -= cb;

				continue;
			}

			//
			// Decode the header.
			//
			SmppByteBuffer inBuf = new SmppByteBuffer(buf, off, 16);
			header.decode(inBuf);

			//
			// Validate field command_length.
			//
			pduLen = header.commandLength;
			if (pduLen < 16) {
				throw new SmppProtocolException(new StringBuffer(128)
					.append("PDU command_length [").append(pduLen)
					.append("] is too short for a valid header")
					.toString(), ESME_RINVCMDLEN);
			}
			// A PDU longer than the buffer could never be completed, so it is rejected rather than
			// waited for.
			if (pduLen > maxBufSize) {
				throw new SmppProtocolException(new StringBuffer(128)
					.append("PDU command_length [").append(pduLen)
					.append("] is larger than the maximum allowed [")
					.append(maxBufSize).append("]").toString(), ESME_RINVCMDLEN);
			}

			//
			// Continue loop if the received PDU isn't complete.
			//
			if (pduLen > len) {
				// pduLen now holds the full length, so the top of the loop keeps reading until the
				// whole PDU is buffered, and the header is decoded again after that.
				continue;
			}

			//
			// A connected ESME has sent the SMSC a PDU.
			//

			// Trace the input PDU if necessary.
			if (smppCfg.getPduTraceEnabled()) {
				StringBuffer sb = new StringBuffer(256);
				sb.append("Received PDU");
				Simulation.appendHex(sb, buf, off, pduLen);
				log.trace(sb.toString());
			}

			inBuf = new SmppByteBuffer(buf, off, pduLen);

			//
			// Request PDU.
			//
			if (header.commandId > 0) {
				// outBuf is reused for every request, so it is emptied before this one is handled.
				outBuf.clear();
				if (header.sequenceNumber > 0) {
					onInboundRequest(header, inBuf, outBuf);
				} else {
					ctx.error(new StringBuffer(128)
						.append("Inbound SMPP PDU sequence number [")
						.append(Integer.toHexString(header.sequenceNumber))
						.append("] is invalid - rejecting with command status [0x")
						.append(Integer.toHexString(ESME_RUNKNOWNERR))
						.append("].").toString());
					(makeGenericNack(ESME_RUNKNOWNERR)).encode(outBuf);
					writePdu(outBuf);
				}
			}

			//
			// Response PDU.
			//
			else {
				onInboundResponse(header, inBuf);
			}

			//
			// Remove the PDU that has just been processed.
			//
			off += pduLen;
			len -= pduLen;
			pduLen = 16;

		}//while (connectionListenerShouldRun)
	}

	/**
	 * Each socket read timeout (one per 1000 ms) counts as one second. The inactivity setting is
	 * reread on every timeout, and the count restarts when it changes; 0 means Integer.MAX_VALUE
	 * seconds. For example, with a setting of 30 the first timeout sets 30 and decrements to 29,
	 * and the 30th timeout in a row within this call reaches 0 and throws.
	 */
	private int timerRead(byte[] buf, int off, int len) throws IOException, InterruptedIOException {
		int inactivityTimeout = -1;
		int timeoutSecs = 0;
		while (true) {
			try {
				return is.read(buf, off, len);
			} catch (InterruptedIOException e) {

				if (inactivityTimeout != smppCfg.getInactivityTimeout()) {
					inactivityTimeout = smppCfg.getInactivityTimeout();
					timeoutSecs = inactivityTimeout;
					if (timeoutSecs == 0) timeoutSecs = Integer.MAX_VALUE;
				}

				if (connectionListenerShouldRun)
					connectionListenerShouldRun = onConnectionListenerTimer();

				if (!connectionListenerShouldRun) {
					int cb = -1;
					return cb;
				} else if (--timeoutSecs > 0) {
					continue;
				} else {
					throw new InterruptedIOException("Read inactivity timeout exceeded");
				}
			}
		}
	}

	protected void onConnectionListenerStart() {}
	/**
	 * Returning false makes the pending read return -1, which ends the listener loop.
	 */
	protected boolean onConnectionListenerTimer() {return true;}
	protected void onConnectionListenerStop() {}

	protected abstract void onInboundRequest(SmppPduHeader header, SmppByteBuffer inBuf, SmppByteBuffer outBuf) throws IOException;
	protected abstract void onInboundResponse(SmppPduHeader header, SmppByteBuffer inBuf) throws IOException;

	/**
	 * Writes the buffer's used region, from getOffset for length() bytes, to the socket output
	 * stream after optional hex tracing.
	 */
	protected void writePdu(SmppByteBuffer buffer) throws IOException {
		// Trace the PDU if necessary.
		if (smppCfg.getPduTraceEnabled()) {
			StringBuffer sb = new StringBuffer(256);
			sb.append("Sending PDU");
			Simulation.appendHex(sb, buffer.getBuffer(), buffer.getOffset(), buffer.length());
			log.trace(sb.toString());
		}
		os.write(buffer.getBuffer(), buffer.getOffset(), buffer.length());
	}

	protected abstract SmppPdu makeGenericNack(int commandStatus);
}
