package network365.agora.utils;

import network365.management.sdk.utils.UserInfo;
import network365.shared.encryption.teav.TEAV;

/**
 * Password utility class.
 *
 */
public class PasswordUtil {

    /* User password to be stored in database will be prepended by {HASH},
     * which indicates that the password has been processed by a hashing algorithm.
     */
    public static final String PREFIX = "{HASH}";

    private static String DELIM = "#";

    private static boolean encryptPasswordsBeforeSave = true;


    /**
     * Hashes without adding PREFIX, so the result cannot be told apart from an unhashed value by
     * hashBeforeSave or checkAndHash.
     */
    public static String hash(String original) {
        return UserInfo.hash(original);
    }

    /**
     * A value carrying PREFIX is returned with the prefix stripped instead of being hashed again.
     * Anything else, including null, goes to UserInfo.hash.
     */
    public static String checkAndHash(String original) {
        String hashPass;
        if (original != null  && original.startsWith(PREFIX))
            hashPass = original.substring(PREFIX.length(), original.length());
        else
            hashPass = UserInfo.hash(original);

        return hashPass;
    }

    /**
     * Hash the given password, if specified, before storing it in the database.
     * Eg, we don't want to hash a password that is already hashed.
     */
    public static String hashBeforeSave(String original) {
        // With the flag off, the value is stored as given. With it on, the result always starts
        // with PREFIX, and a value that already has it is never hashed twice.
        if (encryptPasswordsBeforeSave) {
            if (original != null  && original.startsWith(PREFIX))
                // Its already hashed.
                return original;
            else
                return PREFIX + UserInfo.hash(original);
        }
        return original;
    }

    public static String checkAndDecrypt(String origin) {
        if (encrypted(origin) && origin.length() > 1) {
            // Drops the DELIM added at each end by checkAndEncrypt, so "#x#" decrypts "x".
            StringBuffer sbuf = new StringBuffer(origin);
            sbuf = sbuf.deleteCharAt(origin.length() - 1);
            sbuf = sbuf.deleteCharAt(0);
            return TEAV.simpleDecrypt(sbuf.toString());
        }
        return origin;
    }

    public static String checkAndEncrypt(String origin) {
        if (encrypted(origin))
            return origin;
        // The DELIM at each end is what encrypted() tests for, so encrypting an already encrypted
        // value returns it unchanged.
        return DELIM + TEAV.simpleEncrypt(origin) + DELIM ;
    }


    private static boolean encrypted(String s) {
        return s != null && s.startsWith(DELIM) && s.endsWith(DELIM);
    }
}
