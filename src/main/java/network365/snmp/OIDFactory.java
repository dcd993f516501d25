package network365.snmp;

/**	<p>Builds common OIDs for running SNMP traps.</p> 
 *
 */
public class OIDFactory {


	/**
	 * Segment placed between the root and the trap number. The root should not end in a dot, or
	 * the result holds an empty arc.
	 */
	private interface OidType {

		// our base trap oid
		public static final String TRAP = ".1.";

	}

	/**
	 * Numbers are appended as they are, gaps included. They must stay below 1000 so they never
	 * coincide with privateTrapOid results.
	 */
	private interface StdTrap {
		
		// standard traps
		public static final int INVALID_CONFIG			= 1;
		public static final int INIT_FAILED				= 2;
		public static final int START_FAILED			= 3;
		public static final int RMI_CONNECT_FAILED		= 10;
		public static final int JMX_CONNECT_FAILED		= 11;
		public static final int JMS_CONNECT_FAILED		= 12;
		public static final int DATABASE_CONNECT_FAILED = 13;
		public static final int APPSERVER_CONNECT_FAILED= 14;
		public static final int AVATAR_CONNECT_FAILED	= 100;
		public static final int AGORA_CONNECT_FAILED	= 101;
		public static final int MTU_CONNECT_FAILED		= 102;

	}

	/**
	 * The root is not checked. A null root throws NullPointerException, and an empty root yields
	 * ".1." plus the number. For example, root "R" with START_FAILED gives "R.1.3".
	 */
	private static final String stdTrapOid(String rootOid, int stdTrap) {

		StringBuffer buffer = new StringBuffer(rootOid);
		
		// add in the it's a trap bit
		buffer.append(OidType.TRAP);
		
		// add in the trap number
		buffer.append(stdTrap);
		
		// all done
		return buffer.toString();
	}

	public static String invalidConfig(String rootOid) {

		return stdTrapOid(rootOid, StdTrap.INVALID_CONFIG);

	}

	public static String initFailed(String rootOid) {

		return stdTrapOid(rootOid, StdTrap.INIT_FAILED);	

	}

	public static String startFailed(String rootOid) {

		return stdTrapOid(rootOid, StdTrap.START_FAILED);	

	}

	public static String rmiConnectFailed(String rootOid) {

		return stdTrapOid(rootOid, StdTrap.RMI_CONNECT_FAILED);	

	}

	public static String jmxCOnnectFailed(String rootOid) {

		return stdTrapOid(rootOid, StdTrap.JMX_CONNECT_FAILED);	

	}

	public static String jmsConnectFailed(String rootOid) {

		return stdTrapOid(rootOid, StdTrap.JMS_CONNECT_FAILED);	

	}

	public static String databaseConnectFailed(String rootOid) {

		return stdTrapOid(rootOid, StdTrap.DATABASE_CONNECT_FAILED);	

	}

	public static String appServerConnectFailed(String rootOid) {

		return stdTrapOid(rootOid, StdTrap.APPSERVER_CONNECT_FAILED);	

	}

	public static String avatarConnectFailed(String rootOid) {

		return stdTrapOid(rootOid, StdTrap.AVATAR_CONNECT_FAILED);	

	}

	public static String agoraConnectFailed(String rootOid) {

		return stdTrapOid(rootOid, StdTrap.AGORA_CONNECT_FAILED);	

	}

	public static String mtuConnectFailed(String rootOid) {

		return stdTrapOid(rootOid, StdTrap.MTU_CONNECT_FAILED);	

	}

	/** <p>Given a root OID and a private trap number will return the 
	  * OID associated with it. This is appended onto a fixed offset
	  * so 0=1000, 1=1001, 
	  * </p>
	  */
	public static final String privateTrapOid(String rootOid, int trapNumber) {

		// Private traps start at 1000, so trap number 5 with root "R" gives "R.1.1005".
		StringBuffer buffer = new StringBuffer(rootOid);
		
		// add in the it's a trap bit
		buffer.append(OidType.TRAP);
		
		// add in the trap number
		buffer.append(1000 + trapNumber);
		
		// all done
		return buffer.toString();
	}

}
