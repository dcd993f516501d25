package network365.agora.connector.mmsc.mm7;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;

import network365.agora.utils.Base64;

/**
 * A simple class for HTTP Authentication.
 */
public class HTTPAuthentication
{
	private InternetHeaders     httpHeaders;
	private InputStream         reqStream;
	private OutputStream        resStream;
	private MM7ResponderConfig  config;

	/**
	 * Creates a new instance of HTTPAuthentication
	 * @param hdrs HTTP InternetHeaders
	 * @param in Input stream
	 * @param os Output stream
	 * @param configuration MM7 responder configuration
	 * @throws javax.mail.MessagingException
	 */
	public HTTPAuthentication( InternetHeaders hdrs, InputStream in, OutputStream os, MM7ResponderConfig configuration) throws MessagingException
	{
		this.reqStream      = in;
		this.resStream      = os;
		this.httpHeaders    = hdrs;
		// The headers are read from the request stream during construction, so authenicate only
		// inspects what was loaded here.
		this.httpHeaders.load( this.reqStream );
		this.config         = configuration;
	}

	/**
	 * Checks the credentials. If the values stored in the configuration match the once received, return true else return false
	 * @throws java.lang.Exception
	 * @return boolean True if authenticated else false
	 */
	public boolean authenicate() throws Exception
	{
		// Stays false when the header is missing (after the 401 challenge is sent), malformed, or
		// carries other credentials.
		boolean mdpAuthenticated = false;
		String[] authHeader = httpHeaders.getHeader( "Authorization" );

		// If the header is absent from the incoming http request
		if( authHeader == null )
		{
			//Send the header
			writeWWW_AuthenticateHeader();
		}
		else
		{
			// When the header repeats, only its last value is checked.
			String authDtls = authHeader[ authHeader.length - 1 ];
			if( authDtls != null )
			{
				// The "basic " match ignores case, and the encoded token is taken after the first
				// space.
				int i = authDtls.toLowerCase().indexOf( "basic ", 0 );

				if( i != -1 )
				{
					String enStr = authDtls.substring( authDtls.indexOf( " " ) + 1 );
					String deStr = Base64.decodeAsString(enStr);

					// Only the first colon separates the user name from the password
					String[] authCredMdp = deStr.split( ":", 2 );
					// Decoded text without a colon is rejected; "user:pa:ss" gives user "user" and
					// password "pa:ss".
					if( authCredMdp.length == 2 )
					{
						String userName = authCredMdp[0];
						String passwdMdp = authCredMdp[1];

						// If the Username and password match the current server credentials
						if( userName.equals( this.config.getMMSCUname() ) && passwdMdp.equals( this.config.getMMSCPwd() ) )
							mdpAuthenticated = true;
					}
				}

			}
		}

		return mdpAuthenticated;
	}

	/**
	 * Writes the authentication header into the response stream.
	 * @throws java.io.IOException
	 */
	public void writeWWW_AuthenticateHeader() throws IOException
	{
		// A complete 401 response whose status line and headers each end in CRLF, with a blank
		// line closing the headers.
		this.resStream.write( "HTTP/1.1 401 Unauthorized\r\n".getBytes() );
		this.resStream.write( "Connection: close\r\n".getBytes() );
		this.resStream.write( "Content-Length: 0\r\n".getBytes() );
		this.resStream.write( "WWW-Authenticate: Basic realm=\"Sample Gateway mm7\"\r\n\r\n".getBytes() );
		// Flushes so the challenge reaches the client before the caller goes on.
		this.resStream.flush();
	}
}
