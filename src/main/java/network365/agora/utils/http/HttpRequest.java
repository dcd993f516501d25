package network365.agora.utils.http;

import java.util.Iterator;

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
		StringBuffer requestHead = new StringBuffer(method);
	
		requestHead.append(" ").append(uri).append(" ").append(protocol).append("\r\n");
		
		
		Iterator iter = getHeaderKeyIterator();
		
		while (iter.hasNext())
		{
			String headerKey = (String)iter.next();
			
			String headerValue = getHeader(headerKey);
			
			requestHead.append(headerKey).append(": ").append(headerValue).append("\r\n");
		}
		
		requestHead.append("\r\n");
		
		byte[] requestHeadBytes = requestHead.toString().getBytes();
		
		int requestHeadBytesLength = requestHeadBytes.length;
		
		byte[] requestBytes = new byte[requestHeadBytesLength + content.length];
		
		System.arraycopy(requestHeadBytes, 0, requestBytes, 0, requestHeadBytesLength);
		
		System.arraycopy(content, 0, requestBytes, requestHeadBytesLength, content.length);
		
		return requestBytes;
	}


}
