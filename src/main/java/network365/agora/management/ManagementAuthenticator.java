/*
 * JMX authentication that reuses the server's own login by opening a real connection with the
 * given name and password. It closes the connection at once and, on success, returns a subject
 * naming the user.
 */
package network365.agora.management;

import java.util.Collections;

import javax.management.remote.JMXAuthenticator;
import javax.management.remote.JMXPrincipal;
import javax.security.auth.Subject;

import network365.agora.api.connector.Connection;
import network365.agora.api.connector.ConnectionFactory;

/**
 * Authenticates JMX clients against the server's accounts: the credentials
 * are a String[] {user, password}, checked as a connection to the server is.
 */
public class ManagementAuthenticator implements JMXAuthenticator
{
	public Subject authenticate(Object credentials)
	{
		// Rejects anything other than a two-element String array, such as a single String or a
		// three-element array.
		if (!(credentials instanceof String[]) || ((String[])credentials).length != 2)
			throw new SecurityException("Credentials must be a user name and a password");

		String[] userAndPassword = (String[])credentials;

		// Checked separately because a String[] holding nulls passes the instanceof and length
		// test.
		if (userAndPassword[0] == null || userAndPassword[1] == null)
			throw new SecurityException("Credentials must be a user name and a password");

		try
		{
			// The null arguments request the default connection factory.
			Connection connection = ConnectionFactory.getConnectionFactory(null, null)
				.openConnection(userAndPassword[0], userAndPassword[1]);
			connection.close();
		}
		catch (Exception e)
		{
			// The cause is dropped and only the user name is reported, so a wrong password and an
			// unreachable server look the same to the JMX client.
			throw new SecurityException("Authentication failed for " + userAndPassword[0]);
		}

		// A read-only subject whose only principal is the user name, with empty credential sets.
		return new Subject(true, Collections.singleton(new JMXPrincipal(userAndPassword[0])),
			Collections.EMPTY_SET, Collections.EMPTY_SET);
	}
}
