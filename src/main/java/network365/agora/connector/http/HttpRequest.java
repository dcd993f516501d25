package network365.agora.connector.http;

import java.util.Enumeration;

/**
 * An HTTP request.
 *
 * An object of this class defines an HTTP request.
 */
public class HttpRequest extends HttpObject
{
  private String method;
  private String uri;
  private String protocol;
  private String host;
  private int port;
  private String hostString;

  public HttpRequest(String requestMethod,
                     String requestUri,
                     String requestProtocol,
                     String requestHost,
                     int requestPort)
  {
    this.protocol = requestProtocol;
    this.uri = requestUri;
    this.method = requestMethod;
    this.host = requestHost;
    this.port = requestPort;

    // The port is always included, so host peer and port 80 give peer:80.
    this.hostString = new StringBuffer(this.host).append(":").append(this.port).toString();

    addHeader(Header.HOST, this.hostString);
    // Keep-Alive is the default; HttpInitiatorMessageTranscoder adds close for its own requests.
    addHeader(Header.CONNECTION, Connection.KEEP_ALIVE);
  }

  //////// access methods ///////////////////////////////////////////////////////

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

  public void clearHeaders()
  {
    // Host survives a clear, but Connection and Content-Length are dropped until set again.
    headers.clear();

    // Make sure the host property is not lost
    addHeader(Header.HOST, this.hostString);
  }

  /**
   * Returns a byte[] of the HTTP request containing
   * the request line, all the HTTP headers and the content.
   * The returned bytes can be sent
   * directly over a socket to the HTTP server.
   */
  public byte[] getBytes()
  {
    // Each line ends with CRLF, and the empty line added after the headers separates the head from
    // the body.
    StringBuffer requestHead = new StringBuffer(method);
    {
      requestHead.append(" ").append
        (uri).append(" ").append
        (protocol).append("\r\n"); // Request line
    }

    Enumeration headerNames = getHeaderNames();

    while (headerNames.hasMoreElements())
    {
      String headerName = (String) headerNames.nextElement();
      String headerValue = getHeader(headerName);
      requestHead.append
        (headerName).append(": ").append
        (headerValue).append("\r\n");
    }
    requestHead.append("\r\n");

    // The head is encoded with the platform default charset; the body bytes are appended
    // unchanged.
    byte[] requestHeadBytes = requestHead.toString().getBytes();
    int requestHeadBytesLength = requestHeadBytes.length;
    // The result is head plus body, so a 120-byte head and a 30-byte body give 150 bytes.
    byte[] body = (content == null) ? new byte[0] : content;
    byte[] requestBytes = new byte[requestHeadBytesLength + body.length];
    System.arraycopy(requestHeadBytes, 0, requestBytes, 0, requestHeadBytesLength);
    System.arraycopy(body, 0, requestBytes, requestHeadBytesLength, body.length);
    return requestBytes;
  }


  ////////////////////////////////////////////////////////////////////////////////

  public interface Method
  {
    public static final String POST = "POST";
  }
}
