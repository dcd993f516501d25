/*
 * Adds the link to the MDP side on top of MM7Session. openMDP opens a connection through the
 * factory, an inbound session with openSession(1, ...) and, if requested, an outbound one with
 * openSession(3, ...), closing whatever is already open when a session fails. inboundMessage sends
 * a message on the inbound session and commits it. stopSession stops the base session before
 * closeMDP releases the sessions and the connection, and subclasses supply start and the three MM7
 * request handlers.
 */
package network365.agora.connector.mmsc.mm7;

import com.openwave.mms.mm7.Response;

import java.net.Socket;

import network365.agora.api.Address;
import network365.agora.api.AuthenticationException;
import network365.agora.api.ConnectionException;
import network365.agora.api.Message;
import network365.agora.api.QueueNotFoundException;
import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;
import network365.agora.api.connector.Session;

public abstract class MM7ConnectorSession
	extends MM7Session
{	
	ConnectionFactory conFactory;
	Connection connection;
	Session inboundSession;
	Session outboundSession;
	
	network365.agora.connector.smsc.smpp.ConnectionContext context;

	protected MM7ConnectorSession(network365.agora.connector.smsc.smpp.ConnectionContext context, ConnectionFactory factory, MM7ResponderConfig config){
		super(context, config);
		this.context = context;
		this.conFactory = factory;
	}
	
	abstract void start(Socket socket) throws MM7SessionException;
	
	
	public void stopSession() {
		context.trace("Stopping the session");
		super.stopSession();
		closeMDP();
	}
	
	protected void openMDP(String account, String password, String queueName, boolean enableOutbound)
	throws AuthenticationException, ConnectionException, QueueNotFoundException {
		// Opened outside the try, so a failure here throws without cleanup while nothing else is
		// open yet.
		connection = conFactory.openConnection(account, password);		
		try {			
			inboundSession  = connection.openSession(1, queueName);			
			if (enableOutbound) {
				outboundSession = connection.openSession(3, queueName);
			}
		} catch (QueueNotFoundException e){
			closeMDP();
			throw e;
		}
		catch (AuthenticationException e){
			closeMDP();
			throw e;
		}
		catch (ConnectionException e){
			closeMDP();
			throw e;
		}
	}
	/**
	 * Closes inbound, then outbound, then the connection, nulling each, so a second call finds all
	 * null and does nothing.
	 */
	protected void closeMDP() {
		if (inboundSession  != null) {
			inboundSession.close();
			inboundSession = null;
		}
		if (outboundSession != null) {
			outboundSession.close();
			outboundSession = null;
		}
		if (connection != null) {
			connection.close();
			connection = null;
		}
	}
	
	protected final Address[] inboundMessage(Message message)
	throws ConnectionException {
		// Copied into a local so the null check and the send use the same reference even if
		// closeMDP clears the field meanwhile.
		Session session = inboundSession;
		if (session != null) {
			// Returns the recipients the session reports as failed; commit runs whenever send
			// returns, even with failed recipients.
			Address[] failedRecipients = session.send(message);
			session.commit();
			return failedRecipients;
		} else {
			throw new ConnectionException("Inbound session closed.");
		}
	}	
	
	public abstract Response onDeliveryRequest(DeliverRequest req) throws MM7TranscoderException, ConnectionException;	
	public abstract Response onReadReplyRequest(ReadReplyRequest req) throws MM7TranscoderException, ConnectionException;	
	public abstract Response onDeliveryReportRequest(DeliveryReportRequest req) throws MM7TranscoderException, ConnectionException;	
}
