package network365.agora.connector.http;

/**
 * An HTTP response.
 *
 * An object of this class holds the reason phrase, headers and content of a
 * reply received from the HTTP server.
 */
public class HttpResponse extends HttpObject
{
  private String message;

  public HttpResponse(String responseProtocol,
                      int responseCode,
                      String responseMessage)
  {
    this.message = responseMessage;
  }

  //////// access methods ///////////////////////////////////////////////////////

  public final String getResponseMessage()
  {
    return message;
  }
}
