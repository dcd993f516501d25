/*
 * Turns message keys into user-visible text by looking them up in a resource bundle named "smtp".
 * The bundle is loaded once, when the class is initialised, and then shared by every call to
 * translate. When the bundle or a key is missing, translate logs a warning and returns the key
 * itself, so callers still get text to show. The MSG_ constants are the keys that callers pass in.
 */
package network365.agora.connector.smtp;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

import network365.agora.server.EventLogContext;

/**
 * User-visible messages for SMTP connector
 */
class SMTPResource {

    /**
     * Used only by translate, to report a missing bundle or key.
     */
    private static final EventLogContext log = new EventLogContext("SMTP Resource");

    //	Name of resource bundle
    private static final String RESOURCE_BUNDLE_NAME = "smtp"; //$NON-NLS-1$

    //	Cached copy of current resource bundle
    private static ResourceBundle bundle = null;

    static {
        //	Attempt to load appropriate resource bundle
        bundle = null;
        // getBundle with no locale argument uses the JVM's default locale.
        try {
            bundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME);
        } catch (MissingResourceException e) {
            // A null bundle sends every later translate call to the key fallback; the load is
            // never retried.
            bundle = null;
        }
    }

    /**
     * Resource keys
     */
    static final String MSG_AlreadyGotMail = "alreadygotmail";
    /**
     * Each constant's value is the bundle key itself, so it also serves as the fallback text when
     * no translation is found.
     */
    static final String MSG_AuthAlreadyReceived = "authalreadyreceived";
    static final String MSG_AuthBase64DecodingError = "authbase64";
    static final String MSG_AuthCancelled = "authcancelled";
    static final String MSG_AuthDuringMailTransaction = "authduringmailtransaction";
    static final String MSG_AuthError = "autherror";
    static final String MSG_AuthInitResponseNotAllowed = "authinitnotallowed";
    static final String MSG_AuthProcessingError = "authprocessingerror";
    static final String MSG_AuthSuccess = "authsuccess";
    static final String MSG_AuthUnsupportedMechanism = "authunsupportedmechanism";
    static final String MSG_AuthRequired = "authrequired";
    static final String MSG_BadHostIp = "badhostip";
    static final String MSG_BusyServer = "busyserver";
    static final String MSG_ClosingChannel = "closingchannel";
    static final String MSG_Connection = "connection";
    static final String MSG_DuplicateHelo = "duplicatehelo";
    static final String MSG_ErrorProcessingMessage = "errorprocessingmessage";
    static final String MSG_InvalidEmailSyntax = "invalidemailsyntax";
    static final String MSG_NeedHeloFirst = "needhelofirst";
    static final String MSG_NeedMailFirst = "needmailfirst";
    static final String MSG_NeedRcptFirst = "needrcptfirst";
    static final String MSG_NotImplementedCommand = "notimplementedcommand";
    static final String MSG_SessionAborted = "sessionaborted";
    static final String MSG_Shutdown = "shutdown";
    static final String MSG_StartMailInput = "startmailinput";
    static final String MSG_SyntaxError = "syntaxerror";
    static final String MSG_Timeout = "timeout";
    static final String MSG_TimeoutClosing = "timeoutclosing";
    static final String MSG_UnsupportedCommand = "unsupportedcommand";
    static final String MSG_Welcome1 = "welcome1";
    static final String MSG_Welcome2 = "welcome2";

    /**
     * All help text keys share the "help." prefix and are looked up like any other key.
     */
    static final String MSG_Help_General = "help.general";
    static final String MSG_Help_Auth = "help.auth";
    static final String MSG_Help_Data = "help.data";
    static final String MSG_Help_Helo = "help.helo";
    static final String MSG_Help_Ehlo = "help.ehlo";
    static final String MSG_Help_Help = "help.help";
    static final String MSG_Help_Mail = "help.mail";
    static final String MSG_Help_Noop = "help.noop";
    static final String MSG_Help_Quit = "help.quit";
    static final String MSG_Help_Rcpt = "help.rcpt";
    static final String MSG_Help_Rset = "help.rset";
    static final String MSG_Help_Unsupported = "help.unsupported";

    /**
     * Example: translate(MSG_Timeout) returns the bundle's text for "timeout", or "timeout" itself
     * if the bundle or entry is missing.
     */
    public static String translate(String key) {
        String result;

        //	Is the resource bundle valid?
        if (bundle == null) {
            // This warning repeats on every call, because the bundle is only loaded once.
            log.warn("Resource bundle not found: " + RESOURCE_BUNDLE_NAME); //$NON-NLS-1$
            result = key;
        } else {
            try {
                result = bundle.getString(key);
            } catch (MissingResourceException e) {
                // A missing entry does not stop the reply; the raw key is used instead.
                log.warn("Missing resource for " + key + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
                result = key;
            }
        }
        return (result);
    }
}

//	End of File
