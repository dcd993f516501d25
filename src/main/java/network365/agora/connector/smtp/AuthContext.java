/*
 * Runs the server side of the SMTP AUTH exchange for one connection as a three-state machine:
 * initial, waiting for a challenge response, and authenticated. parse is called first with the
 * mechanism name and an optional initial response, then once per client line. It decodes the
 * Base64 text, hands it to the AuthMechanism, and writes the reply code itself through the
 * SMTPResponseGenerator. When the mechanism reports that it has enough, SMTPHandler.openConnection
 * checks the credentials and decides between 235 and 535. Most failures return the state to
 * initial, so the client can start again.
 */
package network365.agora.connector.smtp;

import java.io.IOException;
import java.util.Hashtable;

import network365.agora.server.EventLogContext;
import network365.agora.utils.Base64;

/**
 * Handles SMTP Authentication negotiation with the client.
 *
 */
class AuthContext
{
    private static final EventLogContext log =
    new EventLogContext ("SMTP AuthContext");

    static final int
	STATE_INIT = 0,
	STATE_CHALLENGE_RESPONSE= 1,
	STATE_AUTHENTICATED= 2;

    static final int
  // ALREADY RECEIVED
    RESULT_ALREADY_AUTHENTICATED = 0,

  // OKAY
    RESULT_AUTHENTICATED = 1,

  // STATUS CODE 535
    RESULT_AUTH_ERROR = 2,

  // STATUS CODE 501
	RESULT_BASE64DECODING_ERROR = 3,
	RESULT_CANCELLED = 4,

  // STATUS CODE 334
    RESULT_CONTINUE = 5,

  // STATUS CODE 535
    RESULT_INIT_RESPONSE_NOT_ALLOWED = 6,
    RESULT_PROCESSING_ERROR = 7,

  // STATUS CODE 504
    RESULT_UNSUPPORTED_MECHANISM = 8,

  // VERIFICATION
    RESULT_VERIFY = 9;

    /**
     * Maps result codes to resource keys for respond. RESULT_CONTINUE and RESULT_VERIFY have no
     * entry; their replies go through respondRaw or are converted to another result first.
     */
    private static Hashtable msgTable = new Hashtable();
    static {
	msgTable.put (new Integer (RESULT_ALREADY_AUTHENTICATED),
		      "authalreadyreceived");
	msgTable.put (new Integer (RESULT_AUTHENTICATED), "authsuccess");
	msgTable.put (new Integer (RESULT_AUTH_ERROR), "autherror");
	msgTable.put (new Integer (RESULT_BASE64DECODING_ERROR),
		      "authbase64");
	msgTable.put (new Integer (RESULT_CANCELLED), "authcancelled");
	msgTable.put (new Integer (RESULT_INIT_RESPONSE_NOT_ALLOWED),
		      "authinitnotallowed");
	msgTable.put (new Integer (RESULT_PROCESSING_ERROR),
		      "authprocessingerror");
	msgTable.put (new Integer (RESULT_UNSUPPORTED_MECHANISM),
		      "authunsupportedmechanism");
    }


    private SMTPHandler handler;
    private SMTPResponseGenerator generator;

    private int state;
    /**
     * Stays null until a supported mechanism is chosen, and is kept across challenge rounds so its
     * parse can build up the credentials.
     */
    private AuthMechanism mechanism = null;


    AuthContext (SMTPHandler handler, SMTPResponseGenerator generator) {
	this.state = STATE_INIT;
	this.handler=handler;
	this.generator=generator;
    }


    /**
     * Returns one of the RESULT_ constants and has already sent the matching reply to the client.
     */
    int parse (String response, String initResponse)
	throws Exception
    {
	int result = RESULT_AUTH_ERROR;

	switch (state) {
	case STATE_INIT:
	    if (response.equalsIgnoreCase ("login")) {
        mechanism = new LoginMechanism();
		if (initResponse == null) {
		    respondRaw (334, mechanism.getChallenge());
		    state = STATE_CHALLENGE_RESPONSE;
		    return (RESULT_CONTINUE);
		}
        else if (!mechanism.isInitResponseAllowed()) {
		    result = RESULT_INIT_RESPONSE_NOT_ALLOWED;
		    respond (535, result);
		    return result;
		}

        // An initial response of "=" stands for an empty one, so "" is Base64-decoded and passed
        // to the mechanism in this same call.
        response=initResponse.equals("=")?"":initResponse;
		state= STATE_CHALLENGE_RESPONSE;
		break;
	    }
      else if (response.equalsIgnoreCase ("cram-md5")) {
        // Not supported yet
        result = RESULT_UNSUPPORTED_MECHANISM;
        respond(504, result);
        return (result);
      }
      else {
        result = RESULT_UNSUPPORTED_MECHANISM;
        respond(504, result);
        return (result);
      }

	case STATE_CHALLENGE_RESPONSE:
	    // Waiting for a response.  The previous step best have been that
	    // the client got a challenge from the server.
	    break;

	// A repeated AUTH after success gets 503 and leaves the session authenticated.
	case STATE_AUTHENTICATED:
	    result= RESULT_ALREADY_AUTHENTICATED;
	    respond (503, result);
	    return result;

	// Any state value other than the three above returns RESULT_AUTH_ERROR without sending a
	// reply.
	default:
	    return result;
	}

	// A client line of "*" cancels the exchange; the switch below replies 501 and resets to
	// initial.
	if (response.equals ("*"))
	    result= RESULT_CANCELLED;
	else {
	    String temp;
	    try {
		temp = Base64.decodeAsString (response.trim ());
	    }
	    catch (Exception e) {
		result = RESULT_BASE64DECODING_ERROR;
		// Resetting means the client's next line is read as a new mechanism name, not as a
		// continued response.
		state = STATE_INIT;
		respond (501, result);
		return result;
	    }
	    result= mechanism.parse (temp);
	}

	switch (result) {
	case RESULT_AUTHENTICATED:
	    state= STATE_AUTHENTICATED;
	    respond (235, result);
	    break;

	case RESULT_CANCELLED:
	    state= STATE_INIT;
	    respond (501, result);
	    break;

	case RESULT_CONTINUE:
	    // Challenge not complete -- send next challenge
	    respondRaw (334, mechanism.getChallenge());
	    break;

	// The credentials are checked only here, so a mechanism has to return RESULT_VERIFY, not
	// RESULT_AUTHENTICATED, for them to be checked.
	case RESULT_VERIFY:
	    // Response sufficient for verification
	    if (handler.openConnection (mechanism.getUserName(),
					mechanism.getPassword())) {
		// The name and password have been accepted
		state= STATE_AUTHENTICATED;
		result= RESULT_AUTHENTICATED;
		respond (235, result);
	    }
	    else {
		state = STATE_INIT;
		result = RESULT_AUTH_ERROR;
		respond (535, result);
	    }
	    break;

	default:
	    // Covers RESULT_AUTH_ERROR and any unexpected value from the mechanism: 535 and back to
	    // initial.
	    state= STATE_INIT;
	    respond (535, result);
	    break;
	}

	return result;
    }

    private void respond (int code, int result)
	throws Exception
    {
	String msg = (String) msgTable.get (new Integer (result));
	respond (code, msg);
    }


    private void respond (int code, String msg)
	throws Exception
    {
	if (msg == null) msg= "";
	// msg is a resource key, turned into reply text by SMTPResource.translate; an unknown result
	// ends up as an empty key.
	respondRaw (code, SMTPResource.translate (msg));
    }

    private void respondRaw (int code, String msg)
	throws Exception
    {
	try {
	    if (msg == null) msg = "";
	    generator.respond (code, msg);
	}
	catch (IOException e) {
	    throw new Exception ("Error generating response: " + e);
	}
    }
}
