package network365.agora.unittest.framework.protocol;

/**
 * Helpers for protocol traces.
 */
public class Simulation {

	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/**
	 * Appends len bytes of b from off to sb as space-separated hex pairs.
	 */
	public static void appendHex(StringBuffer sb, byte[] b, int off, int len) {
		for (int i = off; i < off + len; i++) {
			sb.append(' ').append(HEX[(b[i] >> 4) & 0x0F]).append(HEX[b[i] & 0x0F]);
		}
	}
}
