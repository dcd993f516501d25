package network365.agora.connector.smtp;

/**
 * Simple interface defining what it means to be an mechanism abstraction
 * for use with {@link AuthContext}
 *
 */
interface AuthMechanism
{
  /**
	* Retrieves a name (prompt) or a challenge/response string which
	* should be sent as the response seen by the client and the
	* state of affairs during authentication negotiation.
	*
	* @return A string to be sent over the wire.
	*/
	String getChallenge ()
  throws Exception;

  /**
	* Parse a response from the client to see if it is acceptable and if
	* the negotiation is complete.
	*
	* @param response The response string from the client.
	*
	* @return One of:<dl>
	*   <dt><code>RESULT_CONTINUE</code> challenge not complete<dd>
	*   <dt><code>RESULT_VERIFY</code> response sufficient for verification
	*   <dt><code>RESULT_AUTH_ERROR</code> invalid response
	* </dl>
	*/
  int parse (String response);

  /**
	* Whether the negotiation should continue after the last parse call.
	*
	* @return true if more negotiation is needed
	*/
  boolean shouldContinue ();

  /**
	* Determine if an initial response is allowed.  That is will the
	* subclass support the pushing of conversations before the client
	* sends a complete utterance.
	*
	* @return true if this {@link AuthMechanism} allows initial response.
	*/
  boolean isInitResponseAllowed ();


	/**
	 * Retrieves the user name.
	 *
	 * @return A String representing the user name.
	 */
	String getUserName ();

	/**
	 * Retrieves the password.
	 *
	 * @return A String representing the password.
	 */
	String getPassword ();
}
