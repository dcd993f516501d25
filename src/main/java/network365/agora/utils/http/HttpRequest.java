/*
 * Models an HTTP request whose start line is method, URI and protocol separated by spaces. The
 * constructor seeds a host:port Host header and a Keep-Alive Connection header. clearHeaders
 * restores only the Host header.
 */
package network365.agora.utils.http;

/**
* Java representation of HTTP request.
*/
public class HttpRequest extends HttpObject
{
	public static interface Method
	{
		public static final String POST = "POST";
		public static final String GET = "GET";
	}
	
	private String method; 
	private String uri;
	private String protocol;
	private String host;
	private int port;
	private String hostString;
	
	public HttpRequest(String requestMethod, String requestUri, String requestProtocol, String requestHost, int requestPort)
	{
		this.protocol = requestProtocol;
		this.uri = requestUri;
		this.method = requestMethod;
		this.host = requestHost;
		this.port = requestPort;

		// For example, host h and port 8080 give h:8080. Received requests use an empty host and
		// port -1, which gives :-1 until a parsed Host header replaces it.
		hostString = new StringBuffer(host).append(":").append(port).toString();
		
		addHeader(HttpObject.Header.HOST, hostString);
		
		addHeader(HttpObject.Header.CONNECTION, HttpObject.Connection.KEEP_ALIVE);		
	}

	public final String getRequestMethod()
	{
		return method;
	}	

	public final String getRequestURI()
	{
		return uri;
	}	

	public final String getRequestProtocol()
	{
		return protocol;
	}	

	public final String getRequestHost()
	{
		return host;
	}	

	public final int getRequestPort()
	{
		return port;
	}	
	
	/**
	 * Clears all headers, then restores the required host header.
	 */
	public void clearHeaders()
	{
		headers.clear();
		addHeader(HttpObject.Header.HOST, hostString);
	}
	
	public byte[] getBytes()
	{
		// A start line such as POST /svc HTTP/1.1 is finished off by the inherited serializer.
		return getBytes(new StringBuffer(method).append(" ").append(uri).append(" ").append(protocol));
	}


}
