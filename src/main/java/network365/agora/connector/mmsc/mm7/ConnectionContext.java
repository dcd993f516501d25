package network365.agora.connector.mmsc.mm7;

import network365.agora.api.server.ServiceContext;
import network365.agora.utils.ContextLogger;

/**
 * Keeps the context of the connection between agora server and the MMSC application.
 */
public class ConnectionContext extends ContextLogger {

	/**
	 * Holds one of the ProtocolVersion constants and stays UNKNOWN (0) until something assigns it.
	 */
	public int protocolVersion = ConnectionContext.ProtocolVersion.UNKNOWN;

	public ConnectionContext( ServiceContext svc )
	{
		super( svc );
	}

	public static interface ProtocolVersion {
		int UNKNOWN = 0;
		int MM7_5_3 = 1;
		int MM7_5_5 = 2;
		int MM7_5_6 = 3;
	}
}
