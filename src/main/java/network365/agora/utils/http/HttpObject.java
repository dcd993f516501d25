/*
 * Holds an HTTP message's headers and body and turns them into bytes. Header keys are lowercased
 * on every add, lookup and removal, so lookups ignore case. Because the map is sorted, serialized
 * headers appear in ascending key order. Setting content also records its byte length as the
 * Content-Length header. Subclasses build the start line and pass it to the protected serializer,
 * which appends the headers, a blank line and the body.
 */
package network365.agora.utils.http;

import java.util.Iterator;
import java.util.TreeMap;

/**
* Generic HTTP request/response object used for exchanging the HTTP messages.
*/
public abstract class HttpObject
{
	public static interface Connection
	{
		public static final String KEEP_ALIVE = "Keep-Alive";
		public static final String CLOSE = "close";
	}

	public static interface Protocol
	{
		public static final String HTTP_1_0 = "HTTP/1.0";
		public static final String HTTP_1_1 = "HTTP/1.1";
	}

	public static interface Header
	{
		public static final String CONNECTION = "Connection";
		public static final String CONTENT_TYPE = "Content-Type";
		public static final String CONTENT_LENGTH = "Content-Length";
		public static final String HOST = "host";
	}

	/**
	 * Keyed by lowercased header name, with one value per key; adding the same header again
	 * replaces the earlier value.
	 */
	protected TreeMap headers = new TreeMap();
	protected byte[] content;

	protected HttpObject()
	{

	}

	public void setContent(byte[] objectContent)
	{
		// Null becomes an empty array, so Content-Length is then 0.
		this.content = (objectContent != null) ? objectContent : new byte[0];
		addHeader(Header.CONTENT_LENGTH, String.valueOf(this.content.length));
	}

	public byte[] getContent()
	{
		return content;
	}
	
	public void addHeader(String objectHeaderKey, String objectHeaderValue)
	{
		headers.put(objectHeaderKey.toLowerCase(), objectHeaderValue);
	}

	public void removeHeader(String objectHeaderKey)
	{
		headers.remove(objectHeaderKey.toLowerCase());
	}

	public String getHeader(String objectHeaderKey)
	{
		return (String)headers.get(objectHeaderKey.toLowerCase());
	}
	
    public String[] getHeaderValues(String name)
    {
        if (name == null)
        {
            throw new IllegalArgumentException("name is null");
        }

        String s = getHeader(name);
        
        if (s == null)
        {
            return null;
        }
        
        // The map keeps one value per name, so the array has at most one element.
        return new String[] { s };
    }

    public boolean containsHeader(String objectHeaderKey)
	{
		return headers.containsKey(objectHeaderKey.toLowerCase());
	}
	
	/**
	 * Returns the live map, which HttpTransmitter fills directly when parsing; entries placed
	 * there need lowercase keys to be found by getHeader.
	 */
	public TreeMap getHeaders()
	{
		return headers;
	}

	public void clearHeaders()
	{
		headers.clear();
	}
	
	protected Iterator getHeaderKeyIterator()
	{
		return headers.keySet().iterator();
	}

	/**
	 * The start line, the headers, an empty line, then the content (none when no content is set).
	 */
	protected byte[] getBytes(StringBuffer head)
	{
		head.append("\r\n");

		Iterator iter = getHeaderKeyIterator();

		while (iter.hasNext())
		{
			String headerKey = (String)iter.next();

			String headerValue = getHeader(headerKey);

			head.append(headerKey).append(": ").append(headerValue).append("\r\n");
		}

		head.append("\r\n");

		// Encoded with the platform default charset, and header keys come out lowercased, e.g.
		// content-length: 5.
		byte[] headBytes = head.toString().getBytes();

		// Content stays null when setContent was never called, as with received messages lacking a
		// positive Content-Length.
		byte[] body = (content != null) ? content : new byte[0];

		byte[] bytes = new byte[headBytes.length + body.length];

		System.arraycopy(headBytes, 0, bytes, 0, headBytes.length);

		System.arraycopy(body, 0, bytes, headBytes.length, body.length);

		return bytes;
	}
	

}
