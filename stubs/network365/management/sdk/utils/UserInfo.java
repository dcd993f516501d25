// Stand-in for the maker's management SDK (network365.management.sdk), which is not available:
// a deterministic password hash (SHA-256, Base64).
package network365.management.sdk.utils;

import java.security.MessageDigest;
import java.util.Base64;

public class UserInfo
{
    public static String hash(String password)
    {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest((password == null ? "" : password).getBytes("UTF-8"));
            return Base64.getEncoder().encodeToString(digest);
        } catch (Exception e) {
            throw new IllegalStateException(e.toString());
        }
    }
}
