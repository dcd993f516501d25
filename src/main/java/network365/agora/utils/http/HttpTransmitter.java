/*
 * Writes HTTP requests and responses to streams and parses them back from a byte stream. Sending
 * serializes the whole message, then flushes. Receiving reads the start line, then header lines up
 * to a blank line, then the body. The body is as many bytes as Content-Length gives or, for a
 * response without that header, everything up to end of stream. Lines are read a byte at a time
 * and must end in CR LF. Parsed headers go straight into the message's own map with lowercased
 * keys.
 */
package network365.agora.utils.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.TreeMap;

import network365.agora.api.server.ServiceContext;

/**
* Common HTTP request/response transmitter class.
*/
public class HttpTransmitter
{
    /**
     * Initial buffer size for both body readers; the unbounded reader also grows by
     * CAPACITY_INCREMENT at each step.
     */
    private static final int INITIAL_CAPACITY = 400;
    
    private static final int CAPACITY_INCREMENT = 400;
    
	public static final void sendRequest(HttpRequest request, OutputStream os, ServiceContext serviceContext) throws IOException
	{
		os.write(request.getBytes());
		
		os.flush();
	}

	public static final void sendResponse(HttpResponse response, OutputStream os, ServiceContext serviceContext) throws IOException
	{
		os.write(response.getBytes());
		
		os.flush();
	}
	
	/**
	 * A null first line, from end of stream or an empty line, is reported as a closed session.
	 */
	public static final HttpRequest receiveRequest(InputStream is, ServiceContext serviceContext) throws IOException
	{
		serviceContext.logEvent(55, "Waiting for the request line... ");
	
		String requestLine = readLine(is, serviceContext);
		
		serviceContext.logEvent(55, "Request line received: "  + requestLine);
		
		if (requestLine != null)
		{
			serviceContext.logEvent(55, "Parsing the request line... ");
				
			int requestLineURISeparator = requestLine.indexOf(" ");

			// Searching after the first space finds the one that ends the URI. If either space is
			// missing, indexOf gives -1 and the line is rejected.
			int requestLineProtocolSeparator = requestLine.indexOf(" ", requestLineURISeparator + 1);
			
			if (requestLineURISeparator > 0 && requestLineProtocolSeparator > 0)
			{
				String requestMethod = requestLine.substring(0, requestLineURISeparator);
				
				// For GET /x HTTP/1.1 the spaces are at 3 and 6, so this yields /x once the
				// leading space is trimmed, and the protocol is HTTP/1.1.
				String requestURI = requestLine.substring(requestLineURISeparator, requestLineProtocolSeparator).trim();
				
				String requestProtocol = requestLine.substring(requestLineProtocolSeparator + 1);
				
				if (!(requestMethod.equalsIgnoreCase(HttpRequest.Method.POST) || requestMethod.equalsIgnoreCase(HttpRequest.Method.GET)))
				{
					throw new IOException("Unsupported request type: " + requestLine);
				}
				
				if (!(requestProtocol.equalsIgnoreCase(HttpRequest.Protocol.HTTP_1_0) || requestProtocol.equalsIgnoreCase(HttpRequest.Protocol.HTTP_1_1)))
				{
					throw new IOException("Unsupported request protocol: " + requestLine);
				}

				// Host name and TCP port are not set for received requests
				HttpRequest request = new HttpRequest(requestMethod, requestURI, requestProtocol, "", -1);
								
				serviceContext.logEvent(55, "Reading the request headers... ");
				
				// Parsed headers overwrite the seeded Host and Connection entries when the request
				// carries them.
				readHeaders(is, request.getHeaders(), serviceContext);
				
				serviceContext.logEvent(55, "Reading headers read. Checking for content...");
				
				String contentLengthHeader = request.getHeader(HttpObject.Header.CONTENT_LENGTH);
				
				if (contentLengthHeader != null)
				{
					// A non-numeric value throws NumberFormatException, and zero or a negative
					// value leaves the content unset.
					int contentLength = Integer.parseInt(contentLengthHeader);
					
					serviceContext.logEvent(55, "Content length: [" + contentLength + "]. ");
				
					if (contentLength > 0)
					{
						serviceContext.logEvent(55, "Reading content...");
						
						request.setContent(readBytes(is, contentLength, serviceContext));

						serviceContext.logEvent(55, "Content read.");
					}
					
					return request;
				}
				else if (requestMethod.equalsIgnoreCase(HttpRequest.Method.GET))
				{
					return request;
				}
				else
				{
					throw new IOException("POST request didn't contain message data. Content-Length header is absent.");
				}
			}
			else
			{
				throw new IOException("Incorrect request received from client: " + requestLine);
			}
		}
		else
		{
			throw new IOException("Session has been closed.");
		}
		
	}
	
	public static final HttpResponse receiveResponse(InputStream is, ServiceContext serviceContext) throws IOException
	{
		String responseLine = readLine(is, serviceContext);

		if (responseLine != null)
		{
			int responseLineCodeSeparator = responseLine.indexOf(" ");

			// For HTTP/1.1 200 OK the separators are at 8 and 12, giving code 200 and message OK.
			// A status line without a message is rejected.
			int responseLineMessageSeparator = responseLine.indexOf(" ", responseLineCodeSeparator + 1);

			if (responseLineCodeSeparator > 0 && responseLineMessageSeparator > 0)
			{
				String responseProtocol = responseLine.substring(0, responseLineCodeSeparator).trim();
				
				if (!(responseProtocol.equalsIgnoreCase(HttpResponse.Protocol.HTTP_1_0) || responseProtocol.equalsIgnoreCase(HttpResponse.Protocol.HTTP_1_1)))
				{
					throw new IOException("Unsupported response protocol: " + responseLine);
				}

				HttpResponse response = new HttpResponse(
						responseProtocol.toUpperCase(), 
						Integer.parseInt(
								responseLine.substring(
										responseLineCodeSeparator + 1, 
										responseLineMessageSeparator)), 
										responseLine.substring(responseLineMessageSeparator + 1));

				readHeaders(is, response.getHeaders(), serviceContext);

				String contentLengthString = response.getHeader(HttpObject.Header.CONTENT_LENGTH);	
				
				if (contentLengthString != null)
				{
					int contentLength = Integer.parseInt(contentLengthString);	
					
					if (contentLength > 0)
					{
						response.setContent(readBytes(is, contentLength, serviceContext));
					}
				}
				else
				{
					// With no length given, the body runs until the server closes the stream.
					response.setContent(readBytes(is, serviceContext));
				}

				return response;

			}
			else
			{
				throw new IOException("Invalid response received from the server: " + responseLine);
			}
		}
		else
		{
			throw new IOException("Session has been closed. ");
		}

	}
	
	/**
	 * Each byte becomes one char, and the line ends at CR LF or at end of stream; a CR followed by
	 * anything else throws. An empty result is returned as null, which callers treat both as end
	 * of stream and as the blank line that ends the headers.
	 */
	private static final String readLine(InputStream is, ServiceContext serviceContext) throws IOException
	{		
		StringBuffer buf = new StringBuffer();
		
		int ch = is.read();
		
		while (ch != -1)
		{
			if (ch == '\r')
			{
				ch = is.read();
				
				if (ch != '\n')
				{
					throw new IOException("Invalid input stream.");
				}

				break;
			}
			else
			{
				buf.append((char)ch);
					
				ch = is.read();
			}
		}
		
		return buf.length() > 0 ? buf.toString() : null;
	}
	
	/**
	 * Callers pass only a positive length.
	 */
	private static final byte[] readBytes(InputStream is, int length, ServiceContext serviceContext) throws IOException
	{
		// The buffer grows with the data actually received rather than with the declared length
		byte[] bytes = new byte[Math.min(length, INITIAL_CAPACITY)];
		
		int offset = 0;
		
		// A single read may return fewer bytes than requested
		while (offset < length)
		{
			if (offset == bytes.length)
			{
				// Doubling is capped at length and done in long to avoid int overflow; for length
				// 1000 the buffer goes 400, 800, 1000.
				byte[] temp = new byte[(int)Math.min((long)length, (long)bytes.length * 2)];
				
				System.arraycopy(bytes, 0, temp, 0, offset);
				
				bytes = temp;
			}
			
			int count = is.read(bytes, offset, bytes.length - offset);
			
			// End of stream before length bytes stops the loop, and the shorter result is trimmed
			// below.
			if (count == -1)
			{
				break;
			}
			
			offset += count;
		}
		
		if (offset < bytes.length)
		{
			byte[] temp = new byte[offset];
			
			System.arraycopy(bytes, 0, temp, 0, offset);
			
			bytes = temp;
		}
		
		return bytes;
	}

	private static final byte[] readBytes(InputStream is, ServiceContext serviceContext) throws IOException
	{
		int length = 0;
		
        byte[] temp;
        
        byte[] bytes = new byte[INITIAL_CAPACITY];
		
		int b;
		
		while ((b = is.read()) != -1)
		{
			if (length >= bytes.length)
			{
			    // Grows linearly by CAPACITY_INCREMENT, so 1000 bytes need buffers of 400, 800 and
			    // 1200.
			    temp = new byte[bytes.length + CAPACITY_INCREMENT];
			    
			    System.arraycopy(bytes, 0, temp, 0, bytes.length);
			    
			    bytes = temp;
			}
			
			bytes[length] = (byte)b;
			    
			length++;
		}
		
        temp = new byte[length];
        
        System.arraycopy(bytes, 0, temp, 0, length);
        
		
		return temp;
	}	
	
	/**
	 * Reads until a null line. Lines without a colon are skipped, and a repeated header keeps its
	 * last value. Only the first colon splits, so a value like host:8080 stays whole.
	 */
	private static final void readHeaders(InputStream is, TreeMap headers, ServiceContext serviceContext) throws IOException
	{
		String headerLine = readLine(is, serviceContext);
		
		while (headerLine != null && headerLine.length() > 0)
		{
			int separator = headerLine.indexOf(':');
			
			if (separator != -1)
			{
				String headerKey = headerLine.substring(0, separator).trim().toLowerCase();
				
				String headerValue = headerLine.substring(separator  + 1).trim();
				
				headers.put(headerKey, headerValue);
			}
			
			headerLine = readLine(is, serviceContext);
		}
	}
}
