/*
 * Holds the headers and body bytes shared by HTTP requests and responses. Header names are
 * lower-cased in addHeader, removeHeader and getHeader, so "Content-Type" and "content-type" name
 * the same entry. Storing a body also records its byte count as the Content-Length header.
 */
package network365.agora.connector.http;

import java.util.Enumeration;

/**
 * A base-class with common behaviour to
 * HttpResponse and HttpRequest.
 */
public abstract class HttpObject
{
  protected Headers headers;
  protected byte[] content;

  protected HttpObject()
  {
    headers = new Headers();
  }

  //////// access methods ///////////////////////////////////////////////////////

  public void setContent(byte[] objectContent)
  {
    // A null body becomes an empty array, so the length below needs no null check.
    if (objectContent == null)
    {
      content = new byte[0];
    }
    else
    {
      content = objectContent;
    }

    // Set again on each call, so it follows the latest body: a 5-byte body gives "5", and null
    // gives "0".
    addHeader(Header.CONTENT_LENGTH, String.valueOf(content.length));
  }

  public byte[] getContent()
  {
    return content;
  }

  public void addHeader(String objectHeaderKey, String objectHeaderValue)
  {
    headers.addHeader(objectHeaderKey.toLowerCase(), objectHeaderValue);
  }

  public void removeHeader(String objectHeaderKey)
  {
    headers.removeHeader(objectHeaderKey.toLowerCase());
  }

  public String getHeader(String objectHeaderKey)
  {
    return headers.getHeader(objectHeaderKey.toLowerCase());
  }

  public String[] getHeaderValues(String name)
  {
    if (name == null)
    {
      throw new IllegalArgumentException("name is null");
    }
    // getHeader returns one string per name, so the array holds at most one element; null means
    // the header is absent.
    String s = getHeader(name);
    if (s == null)
    {
      return null;
    }
    return new String[]{s};
  }

  public boolean containsHeader(String objectHeaderKey)
  {
    return headers.containsHeader(objectHeaderKey);
  }

  public void clearHeaders()
  {
    headers.clear();
  }

  protected Enumeration getHeaderNames()
  {
    return headers.getHeaderNames();
  }

  public interface Protocol
  {
    public static final String HTTP_1_0 = "HTTP/1.0";
    public static final String HTTP_1_1 = "HTTP/1.1";
  }

  public interface Connection
  {
    public static final String KEEP_ALIVE = "Keep-Alive";
    public static final String CLOSE = "close";
  }

  public interface Header
  {
    public static final String CONNECTION = "Connection";
    public static final String CONTENT_TYPE = "Content-Type";
    public static final String CONTENT_LENGTH = "Content-Length";
    public static final String HOST = "host";

  }
}
