/*
 * Per-session logging context built from the service context, which also carries an SMPP protocol
 * version code that starts at UNKNOWN.
 */
package network365.agora.connector.smsc.smpp;

import network365.agora.api.server.ServiceContext;
import network365.agora.utils.ContextLogger;

public class ConnectionContext extends ContextLogger
{
	public int protocolVersion = 0;
	
	public ConnectionContext(ServiceContext ctx)
	{
		super(ctx);
	}
	
	/**
	 * Codes for protocolVersion; their order does not follow the version numbers.
	 */
	public interface ProtocolVersion {
		public static final int UNKNOWN = 0;
		public static final int SMPP_4_0 = 1;
		public static final int SMPP_3_3 = 2;
		public static final int SMPP_3_4 = 3;
		public static final int SMPP_5_0 = 4;
	}

}
