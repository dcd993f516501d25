/*
 * Holds the three parts of an HTTP status line and renders them as response bytes through
 * HttpObject.
 */
package network365.agora.utils.http;

/**
* Java representation of HTTP response.
*/
public class HttpResponse extends HttpObject
{
	private String protocol;
	private int statusCode;
	private String reasonPhrase;

	public HttpResponse(String responseProtocol, int responseStatusCode, String responseReasonPhrase)
	{
		this.protocol = responseProtocol;
		this.statusCode = responseStatusCode;
		this.reasonPhrase = responseReasonPhrase;
	}

	public byte[] getBytes()
	{
		// The status line is protocol, code and reason joined by single spaces, for example
		// HTTP/1.1 200 OK, and it is handed to HttpObject's getBytes(StringBuffer).
		return getBytes(new StringBuffer(protocol).append(" ").append(statusCode).append(" ").append(reasonPhrase));
	}
}
