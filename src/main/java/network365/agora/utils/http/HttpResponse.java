package network365.agora.utils.http;

import java.util.Iterator;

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
		StringBuffer responseHead = new StringBuffer(protocol);

		responseHead.append(" ").append(statusCode).append(" ").append(reasonPhrase).append("\r\n");

		Iterator iter = getHeaderKeyIterator();

		while (iter.hasNext())
		{
			String headerKey = (String)iter.next();

			String headerValue = getHeader(headerKey);

			responseHead.append(headerKey).append(": ").append(headerValue).append("\r\n");
		}

		responseHead.append("\r\n");

		byte[] responseHeadBytes = responseHead.toString().getBytes();

		// A response without content, such as a bare status, has an empty body.
		byte[] body = (content != null) ? content : new byte[0];

		byte[] responseBytes = new byte[responseHeadBytes.length + body.length];

		System.arraycopy(responseHeadBytes, 0, responseBytes, 0, responseHeadBytes.length);

		System.arraycopy(body, 0, responseBytes, responseHeadBytes.length, body.length);

		return responseBytes;
	}
}
