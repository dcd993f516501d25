// Stand-in for the maker's encryption library (network365.shared.encryption), which is not
// available: a reversible cipher (AES with a built-in key) whose output is hex, safe in XML.
package network365.shared.encryption.teav;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class TEAV
{
    private static final byte[] KEY = "agora-plugin-key".getBytes();

    public static String simpleEncrypt(String plain)
    {
        byte[] b = crypt(Cipher.ENCRYPT_MODE, plain.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < b.length; i++)
            sb.append(Character.forDigit((b[i] >> 4) & 0xF, 16)).append(Character.forDigit(b[i] & 0xF, 16));
        return sb.toString();
    }

    public static String simpleDecrypt(String hex)
    {
        byte[] b = new byte[hex.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        return new String(crypt(Cipher.DECRYPT_MODE, b), java.nio.charset.StandardCharsets.UTF_8);
    }

    private static byte[] crypt(int mode, byte[] data)
    {
        try {
            Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
            c.init(mode, new SecretKeySpec(KEY, "AES"));
            return c.doFinal(data);
        } catch (Exception e) {
            throw new IllegalArgumentException(e.toString());
        }
    }
}
