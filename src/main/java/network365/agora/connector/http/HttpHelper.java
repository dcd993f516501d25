/*
 * Converts between the program's HttpRequest/HttpResponse objects and Commons HttpClient methods.
 * convertToHttpMethod builds a PostMethod from an HttpRequest, copying its headers, protocol
 * version and body. receiveResponse turns an executed HttpMethod back into an HttpResponse,
 * copying the status, headers and body. Only POST requests and HTTP/1.0 or HTTP/1.1 responses are
 * accepted; anything else raises IOException.
 */
package network365.agora.connector.http;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Enumeration;

import network365.agora.api.server.ServiceContext;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.httpclient.methods.PostMethod;

public class HttpHelper
{
	private static final String CONTENT_ENCODING = "UTF-8";
	

	public static HttpMethod convertToHttpMethod (HttpRequest request, ServiceContext serviceContext) throws IOException
	{
		if (request == null) throw new IOException("the HttpRequest object was null");

		String requestMethod = request.getRequestMethod();
		String protocol = request.getRequestProtocol();
		String host = request.getRequestHost();
		int port = request.getRequestPort();
		String uri = request.getRequestURI();
		// The scheme is fixed to http and the port is always written out; the request protocol
		// only affects the HTTP version set below.
		String completeURI = "http://" + host + ":" + port + uri;
		
		HttpMethodBase httpMethod = null;
		if (requestMethod.equals("POST")) {
			httpMethod = new PostMethod(completeURI);
		} else {
			throw new IOException("Invalid method specified: " + requestMethod);
		}
		
		// read request headers
		for (Enumeration headerNames = request.getHeaderNames(), e=headerNames; e.hasMoreElements(); ) {
			String headerName = (String) e.nextElement();
			String headerValue = (String) request.getHeader(headerName);
			httpMethod.addRequestHeader(headerName, headerValue);
		}
		
		// determine whether we will use HTTP/1.0
		if (protocol.equals("HTTP/1.0")) {
			// Otherwise the method keeps HttpClient's default of HTTP/1.1.
			httpMethod.setHttp11(false);
		}		
		
		byte[] content = request.getContent();
		// The cast holds because only the POST branch above leaves httpMethod set; every other
		// method has already thrown.
		PostMethod postMethod = (PostMethod)httpMethod;
		postMethod.setRequestBody(new ByteArrayInputStream(content));
		return (HttpMethod)httpMethod;
	}
	
	
	
	/**
	 * Reads response from an HttpClient method.
	 * Returns the HttpResponse on success.
	 */
	public static final HttpResponse receiveResponse (
		HttpMethod method, int responseCode)
		throws IOException
	{
		StatusLine statusLine = method.getStatusLine();
		String responseMessage = statusLine.getReasonPhrase();
		String responseProtocol = statusLine.getHttpVersion();

		// The version is compared without regard to case, so "http/1.1" is accepted too.
		if(responseProtocol.equalsIgnoreCase("HTTP/1.0")
			|| responseProtocol.equalsIgnoreCase("HTTP/1.1")) {
			// The status code is taken from the caller's responseCode, not from statusLine.
			HttpResponse ret = new HttpResponse (responseProtocol, responseCode, responseMessage);
			Header[] responseHeaders = method.getResponseHeaders();
			readHeaders (responseHeaders, ret);
			ret.setContent(method.getResponseBody());
			return ret;
		}
		throw new IOException("Unsupported response protocol: " + responseProtocol);
	}

	/** Copies all headers into given httpObject. */
	private static final void readHeaders (Header[] headers, HttpObject httpObject)
	{
		for (int i = 0; i<headers.length; i++) {
			httpObject.addHeader(headers[i].getName(),headers[i].getValue());
		}	
	}
	
	private static void log(ServiceContext serviceContext, String s) {
		// Does nothing when serviceContext is null.
		if (serviceContext != null)
			serviceContext.logEvent(65, s);
	} 	
}
