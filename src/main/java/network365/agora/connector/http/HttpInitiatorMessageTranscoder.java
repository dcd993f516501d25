package network365.agora.connector.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import network365.agora.api.Address;
import network365.agora.api.InvalidAddressFormatException;
import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.api.PropertyNotFoundException;
import network365.agora.api.extensions.sms.SMSAddress;
import network365.agora.api.extensions.smtp.SMTPAddress;
import network365.agora.tools.XMLMessageFormatException;
import network365.agora.tools.XMLMessageTranscoder;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * This class is responsible for the translation of a Message
 * object to and from an HttpRequest/HttpResponse object pair.
 * The class lets you configure which way to encode
 * the Message and has a method for encoding an agora
 * Message object in a HTTP request object and a
 * method for decoding the HTTP response and from that
 * builds up the response Message objects.
 * <p>
 * The Message is converted into an HTTP request in one
 * of two possible ways as specified by the configured body type:
 * XML-encoded (0) or plain (1).
 * <p>
 * A message in plain format generates an HTTP request message with the
 * following headers:
 * <ul>
 * <li>Host indicating the name/ip and tcp port number
 *     of the peer that the request is targeting;
 * <li>Content-Type indicating the content type of the message Content;
 * <li>X-network365.agora-Originator which is the address of the message source;
 * <li>X-network365.agora-Recipient which is the address of the message target;
 * <li>X-network365.agora-Recipient-Type which is the recipient type (CC or BCC);
 *     it is left out for TO recipients;
 * <li>X-network365.agora-Message-Timestamp which is the sent timestamp
 *     of the message, when available, formatted in the rfc1123 style.
 * </ul>
 * A plain HTTP response is decoded according to the following
 * rules:
 * <p>
 * If the Content-Type starts with 'text' the entire body of the HTTP response
 * is decoded wrt the charset part of the Content-Type, or as ISO-8859-1 when
 * there is no charset part. The decoded string is used as TEXT_CONTENT
 * of an agora Message object with a 'text/plain' content type.
 * <p>
 * If the Content-Type header of the returned message doesn't
 * start with 'text' the content of the HTTP response is put in
 * the agora message BINARY_CONTENT property together with the
 * Content-Type. No attempts to decode this message body is made.
 * <p>
 * In both cases the Message To-list is the From-list of the original
 * message and the From-list its To-list.
 * <p>
 * When the XML body type is configured the encoding of messages into XML
 * is done according to the following rules:
 * <ul>
 * <li/>The request message has a content type header value of 'text/xml'.
 * <li/>The single message is converted to a 'message' element
 *      using the XMLMessageTranscoder.
 * <li/>The 'message' element is wrapped in a 'messages' root element.
 * <li/>The request message has a Content-Length header that is set to
 *      the number of bytes in the XML body.
 * </ul>
 * An HTTP response with a 'text/xml' content type is decoded by parsing
 * the entire HTTP response body; each 'message' element of the root
 * is decoded by the XMLMessageTranscoder into a Message object.
 * If the parsing or the decoding fails an HttpInitiatorFormatException
 * is thrown.
 */
public class HttpInitiatorMessageTranscoder
{
  /**
   * The HTTP request header used for providing the sent timestamp
   * of the message, encoded as an rfc1123-style string.
   */
  private static final String N365_AGORA_MESSAGE_TIMESTAMP_HEADER =
    "X-network365.agora-Message-Timestamp";

  /**
   * The HTTP request header used for encoding
   * the originator address of the message.
   */
  private static final String N365_AGORA_ORIGINATOR_ADDRESS_HEADER =
    "X-network365.agora-Originator";

  /**
   * The HTTP request header used for encoding
   * the recipient address of the message.
   */
  private static final String N365_AGORA_RECIPIENT_ADDRESS_HEADER =
    "X-network365.agora-Recipient";

  /**
   * The HTTP request header used for encoding
   * the recipient type (CC or BCC) of the message.
   */
  private static final String N365_AGORA_RECIPIENT_TYPE_HEADER =
    "X-network365.agora-Recipient-Type";

  /**
   * Used for encoding a timestamp to an RFC1123-style string representation.
   */
  private static final SimpleDateFormat encodeDateFormat =
    new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);

  /**
   * The XML root tag for the messages.
   */
  private static final String XML_ROOT_MESSAGE_TAG = "messages";

  /**
   * The XML message tag.
   */
  private static final String XML_MESSAGE_TAG = "message";

  /**
   * The mime type the XML content is encoded within.
   */
  private static final String XML_CONTENT_TYPE = "text/xml";


  /**
   * The primary encoding used for text content.
   */
  private static final String CONTENT_ENCODING = "UTF-8";

  /**
   * An encoding that is used when no 'charset' part can be retrieved
   * from the content-type part.
   */
  private static final String DEFAULT_CONTENT_ENCODING = "ISO-8859-1";

  /**
   * The fixed HTTP request method (e.g. POST) that is used.
   */
  private String method;

  /**
   * The host to set in the request headers.
   */
  private String host;

  /**
   * The port to set in the request headers.
   */
  private int port;

  /**
   * The request uri to set in the request line.
   */
  private String uri;

  /**
   * The protocol to set in the request command line
   * (e.g. the 'HTTP/1.0' string).
   */
  private String protocol;

  /**
   * The content type configuration property (0 = XML-encoded, 1 = plain)
   */
  private int bodyType;

  /**
   * Used for JDOM-based XML creation.
   */
  private XMLOutputter xmlOutputter;

  /**
   * Used for JDOM-based XML parsing.
   */
  private SAXBuilder saxBuilder;

  /**
   * The transcoder to use for the XML content
   */
  private XMLMessageTranscoder xmlMessageTranscoder;

  /**
   * Creates a new HttpInitiatorMessageTranscoder.
   */
  HttpInitiatorMessageTranscoder
    (String requestMethod,
     String requestUri,
     String requestProtocol,
     String requestHost,
     int requestPort,
     int requestBodyType)
  {
    // The body type is stored unchecked, so an unknown value only fails later, when
    // encodeHttpRequest is called.
    this.method = requestMethod;
    this.host = requestHost;
    this.port = requestPort;
    this.uri = requestUri;
    this.protocol = requestProtocol;
    this.bodyType = requestBodyType;

    // Construct the XML-related classes
    // that will be used to encode the agora messages.
    this.xmlOutputter = new XMLOutputter();
    // Element text is written as it is, so the peer receives message text with its whitespace.
    xmlOutputter.setIndent(" ");
    xmlOutputter.setNewlines(true);
    xmlOutputter.setTextNormalize(false);

    saxBuilder = new SAXBuilder();
    // Do not resolve external entities in the responses of the peer
    saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
    saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

    // One transcoder instance is shared by every encode and decode call made through this object.
    xmlMessageTranscoder = new XMLMessageTranscoder();
    xmlMessageTranscoder.init(null);
  }

  /**
   * Creates a HttpRequest representing
   * this initiator message that is ready to send.
   * @param message the Message to encode in HttpRequest.
   */
  final HttpRequest encodeHttpRequest(Message message)
    throws HttpInitiatorFormatException
  {
    HttpRequest request = new HttpRequest(method, uri, protocol, host, port);
    // The HttpRequest constructor has already added a Keep-Alive Connection header; this adds
    // close under the same lowercased key.
    request.addHeader("Connection", "close");

    // Only 0 and 1 are valid body types; any other value is reported per request as a
    // configuration error.
    switch (bodyType)
    {
      case 0: // XML-encoded content
        encodeXmlContent(request, message);
        break;

      case 1: // Plain content
        encodePlainContent(request, message);
        break;

      default:
        throw new HttpInitiatorFormatException
          (new StringBuffer(128).append
              ("Invalid configuration; unknown content format [").append
            (bodyType).append
            ("] configuration value.").toString());
    }

    return request;
  }

  /**
   * Decodes a HTTP response object to an array of agora messages
   * that are returned from the peer.
   * @param response the HTTP response to decode
   * @param originalMessage the message that resulted in
   *                        the HTTP request/response
   * @return an array of agora messages; if the peer returns
   *         no messages the returned array will contain zero items.
   * @throws HttpInitiatorFormatException
   */
  final Message[] decodeHttpResponse
    (HttpResponse response, Message originalMessage)
    throws HttpInitiatorFormatException
  {
    // Something is wrong if response is null here
    byte[] content = response.getContent();
    // A response without a body yields an empty array rather than an error, and its content type
    // is never checked.
    if (content == null || content.length == 0)
    {
      return new Message[0];
    }

    String contentType = response.getHeader(HttpObject.Header.CONTENT_TYPE);

    // A body is present, so a content type is required to choose between XML and plain decoding.
    if (contentType == null)
    {
      throw new HttpInitiatorFormatException
        ("Invalid response. Content type not found.");
    }

    // Does the content type indicate an XML formatted body?
    if (contentType.startsWith(XML_CONTENT_TYPE) ||
        contentType.startsWith(XML_CONTENT_TYPE.toUpperCase())
       )
    {
      // Reached for any type beginning with text/xml or TEXT/XML, so parameters such as a charset
      // may follow; a mixed-case type such as Text/Xml is decoded as plain content instead.
      return decodeXmlContent(content);
    }

    // If the content type doesn't indicate XML it must be plain text ...
    return decodePlainContent(originalMessage, contentType, content);
  }

  /**
   * Encodes the outgoing message into XML in the body of the HttpRequest.
   * @param request the HttpRequest in which the XML encoded message is included.
   * @param message the Message object to encode
   */
  private void encodeXmlContent(HttpRequest request, Message message)
    throws HttpInitiatorFormatException
  {
    // Create document and add message element to it
    Element root = new Element(XML_ROOT_MESSAGE_TAG);
    // The request always carries exactly one message element under the root.
    Document messageDocument = new Document(root);
    Element messageContent = xmlMessageTranscoder.encode(message, XML_MESSAGE_TAG, "", "");
    root.addContent(messageContent);

    // The whole body is built in memory so that setContent can set Content-Length from its exact
    // byte count.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();

    try
    {
      xmlOutputter.output(messageDocument, baos);
    }
    catch (IOException ioe)
    {
      throw new HttpInitiatorFormatException
        ("Problems creating the XML representation of the message.");
    }

    // Set the HTTP content.
    request.setContent(baos.toByteArray());

    // The content type header is always set to 'text/xml' for the entire message
    // body even if the individual message-elements specify some other
    // mime type.
    request.addHeader(HttpObject.Header.CONTENT_TYPE, XML_CONTENT_TYPE);
  }

  /**
   * Encodes the outgoing message into the body of the HttpRequest.
   * Only the first address of the To and From list of the message
   * is used. These addresses are encoded in the X-network365.agora-Originator
   * and X-network365.agora-Recipient headers.
   * @param request the HttpRequest in which the message is included.
   * @param message the Message object to encode
   */
  private void encodePlainContent(HttpRequest request, Message message)
    throws HttpInitiatorFormatException
  {
    // Only index 0 of each list is used; further From and To addresses are not encoded.
    List addressList = new ArrayList();
    String originatorAddressString = null;
    message.getFromList(addressList);
    if (addressList.size() > 0)
    {
      Address address = (Address) addressList.get(0);
      originatorAddressString = encodeAddress(address);
    }
    else
    {
      throw new HttpInitiatorFormatException("Originator address not found.");
    }

    String recipientAddressString = null;
    // The same list is reused for the To-list, so it is emptied first to keep the originator out
    // of it.
    addressList.clear();
    message.getToList(addressList);
    if (addressList.size() > 0)
    {
      Address address = (Address) addressList.get(0);
      recipientAddressString = encodeAddress(address);

      // Extract the recipient type (TO, CC or BCC) from the
      // to-address when available
      int recipientType;
      try
      {
        recipientType = address.getInt(Prop.RECIPIENT_TYPE);
      }
      catch (PropertyNotFoundException e)
      {
        // If not set, set it to a TO
        recipientType = 0;
      }

      // Extract the message timestamp from the message
      // when available.
      String sentTimestampStr = null;
      try
      {
        // The date is formatted in the JVM default time zone, with English day and month names
        // from Locale.US; without the property the timestamp header is left out.
        Date ts = message.getDate(Prop.MESSAGE_SENT_TIMESTAMP);
        synchronized (encodeDateFormat)
        {
          sentTimestampStr = encodeDateFormat.format(ts);
        }
      }
      catch (PropertyNotFoundException e)
      {
        sentTimestampStr = null;
      }

      // Every lookup that can throw comes before the addHeader calls below, so a failure leaves
      // the request without any message headers.
      String contentType;
      try
      {
        // A content type is required for both text and binary content.
        contentType = message.getString(Prop.CONTENT_TYPE);
      }
      catch (PropertyNotFoundException pnfe)
      {
        throw new HttpInitiatorFormatException
          ("Message does not contain a CONTENT_TYPE property.");
      }

      byte[] content = null;

      // The message content is either text or binary
      try
      {
        try
        {
          // Text content wins over binary: when TEXT_CONTENT exists, BINARY_CONTENT is never read.
          // A content type of text/plain becomes text/plain;charset="UTF-8".
          content = message.getString(Prop.TEXT_CONTENT).getBytes(CONTENT_ENCODING);
          // If possible, annotate the content type with proper charset info
          contentType += ";charset=\"" + CONTENT_ENCODING + "\"";
        }
        catch (UnsupportedEncodingException uee)
        { // If the system doesn't support the primary content encoding,
          // use the platform default encoding and label it ISO-8859-1.
          content = message.getString(Prop.TEXT_CONTENT).getBytes();
          contentType += ";charset=\"" + DEFAULT_CONTENT_ENCODING + "\"";
        }
      }
      catch (PropertyNotFoundException pnfe)
      {
        try
        {
          // Binary content is sent with the message's content type unchanged and no charset added.
          content = message.getBytes(Prop.BINARY_CONTENT);
        }
        catch (PropertyNotFoundException pnfe1)
        {
          // A message needs either TEXT_CONTENT or BINARY_CONTENT.
          throw new HttpInitiatorFormatException("Message has no content.");
        }
      }

      // Set the HTTP content
      request.addHeader(HttpObject.Header.CONTENT_TYPE, contentType);
      request.addHeader(N365_AGORA_ORIGINATOR_ADDRESS_HEADER, originatorAddressString);
      request.addHeader(N365_AGORA_RECIPIENT_ADDRESS_HEADER, recipientAddressString);
      // 0 (TO, also the default when unset) and any value other than 1 or 2 produce no recipient
      // type header.
      switch (recipientType)
      {
        case 1:
          request.addHeader(N365_AGORA_RECIPIENT_TYPE_HEADER, "CC");
          break;
        case 2:
          request.addHeader(N365_AGORA_RECIPIENT_TYPE_HEADER, "BCC");
          break;
        default:
          break;
      }
      if (sentTimestampStr != null)
      {
        request.addHeader
          (N365_AGORA_MESSAGE_TIMESTAMP_HEADER, sentTimestampStr);
      }
      // setContent also sets the Content-Length header from the byte count.
      request.setContent(content);
    }
    else
    {
      // Reached only when the From-list was non-empty; when both lists are empty the originator
      // error is thrown first.
      throw new HttpInitiatorFormatException("Recipient address not found.");
    }
  }

  /**
   * Creates agora Messages from the XML-encoded content.
   * @param content raw, XML-formatted bytes from the HTTP response body.
   * @return an array of Message objects, one for each 'message' element
   *         of the root element.
   * @throws HttpInitiatorFormatException
   */
  private Message[] decodeXmlContent(byte[] content)
    throws HttpInitiatorFormatException
  {
    Iterator messageElementsIterator;
    try
    {
      ByteArrayInputStream is = new ByteArrayInputStream(content);
      // The root element's name is not checked; any root is accepted.
      Document document = this.saxBuilder.build(is);
      Element root = document.getRootElement();

      // Only direct children named message are decoded; other children are ignored, and a root
      // without them yields an empty array.
      List messageElements = root.getChildren(XML_MESSAGE_TAG);
      messageElementsIterator = messageElements.iterator();
    }
    catch (JDOMException e)
    {
      throw new HttpInitiatorFormatException
        (new StringBuffer(128).append
            ("Could not parse XML-encoded message. ").append
            ("Exception: ").append
            (e.toString()).toString());
    }

    ArrayList messageList = new ArrayList();
    // Decoding stops at the first bad element, and messages already decoded from this response are
    // discarded with it.
    while (messageElementsIterator.hasNext())
    {
      Element element = (Element) messageElementsIterator.next();
      Message message = MessageFactory.createMessage();
      try
      {
        this.xmlMessageTranscoder.decode(element, message);
        messageList.add(message);
      }
      catch (XMLMessageFormatException e)
      { // If the decoding of the XML fails for some reason
        // we signal this to the agora distributor by causing an Exception.
        throw new HttpInitiatorFormatException
          (new StringBuffer(128).append
              ("Could not convert decoded message to ").append
              ("an agora message. ").append
              ("Exception: ").append
              (e.toString()).toString());
      }
    }
    return (Message[]) messageList.toArray(new Message[0]);
  }

  /**
   * Decodes the plain (non-XML) content to an agora Message.
   * @param originalMessage the originally sent agora Message.
   * @param contentType the mime-type of the HTTP body.
   * @param content the raw, non-XML-formatted bytes from the HTTP response body.
   * @return an array of Message objects containing either a string as
   * TEXT_CONTENT or the byte[] of the HTTP response body as BINARY_CONTENT.
   */
  private Message[] decodePlainContent
    (Message originalMessage, String contentType, byte[] content)
    throws HttpInitiatorFormatException
  {
    Message result = MessageFactory.createMessage();

    // Make From list the To List and vice versa
    List toList = new ArrayList();
    // The reply gets the full original To-list as its From-list and the full From-list as its
    // To-list, not just the first addresses.
    originalMessage.getToList(toList);
    result.setFromList(toList);

    List fromList = new ArrayList();
    originalMessage.getFromList(fromList);
    result.setToList(fromList);

    // If the contentType starts with text decode to a java string
    if (contentType.startsWith("text"))
    {
      // For text/plain; charset="UTF-8" this yields UTF-8; a type without a charset part is
      // decoded as ISO-8859-1.
      String contentCharsetString = getContentTypeCharset(contentType);
      if (contentCharsetString == null)
      {
        contentCharsetString = DEFAULT_CONTENT_ENCODING;
      }

      try
      {
        result.setString
          (Prop.TEXT_CONTENT,
           new String(content, contentCharsetString)
          );
      }
      catch (UnsupportedEncodingException e)
      { // If the content encoding specified isn't supported in Java we use the platform default encoding
        // A charset name Java does not support falls back to the platform default encoding.
        result.setString(Prop.TEXT_CONTENT, new String(content));
      }
      // Every text subtype is relabelled text/plain, so text/html arrives as text/plain and the
      // charset parameter is dropped.
      result.setString(Prop.CONTENT_TYPE, "text/plain");
    }
    else
    { // Not a text/... type of mime type, push this in bytes instead
      // Non-text content keeps the full content type string, parameters included.
      result.setBytes(Prop.BINARY_CONTENT, content);
      result.setString(Prop.CONTENT_TYPE, contentType);
    }

    // Always exactly one message here.
    return new Message[]{result};
  }

  /**
   * Parses a content type with the intent of finding out the charset part.
   * @param contentType the Content-Type header.
   * @return the charset part or null if no charset part found or if
   *         the charset part cannot be extracted.
   */
  private static String getContentTypeCharset(String contentType)
  {
    String contentCharsetString = null;
    int tokenStartIndex;
    // The search is case-sensitive, so a parameter written CHARSET is not found and the caller
    // falls back to ISO-8859-1.
    tokenStartIndex = contentType.indexOf("charset");
    if (tokenStartIndex >= 0)
    { // 'charset' found
      // For text/plain; charset="UTF-8"; format=flowed the value between '=' and the next ';' is
      // "UTF-8", which is trimmed and then unquoted to UTF-8.
      tokenStartIndex =
        contentType.indexOf("=", tokenStartIndex + "charset".length());
      int tokenEndIndex = contentType.indexOf(";", tokenStartIndex + 1);
      // When no '=' follows, the start index is -1 and the end index computed above is not used.
      if (tokenStartIndex >= 0)
      { // Start token "=" found
        if (tokenEndIndex >= 0)
        { // Stop token ";" found
          contentCharsetString = contentType.substring
            (tokenStartIndex + 1, tokenEndIndex).trim();
        }
        else
        { // No stop token ";" found
          contentCharsetString = contentType.substring
            (tokenStartIndex + 1);
        }
        // The length check stops a lone quote, which both starts and ends with '"', from reaching
        // substring(1, 0), which would throw.
        if (contentCharsetString.startsWith("\"") &&
            contentCharsetString.endsWith("\"") &&
            contentCharsetString.length() >= 2)
        { // Strip away quotes when any
          contentCharsetString =
            contentCharsetString.substring
            (1, contentCharsetString.length() - 1).trim();
        }
      }
    }
    return contentCharsetString;
  }

  /**
   * Encodes an agora address object to a string.
   * @param address the address object to encode.
   * @return the encoded form
   */
  private final String encodeAddress(Address address)
    throws HttpInitiatorFormatException
  {
    try
    {
      // SMTP and SMS addresses are formatted by their own classes; any other type becomes
      // type:address, so type tel with address 123 gives tel:123.
      String addressType = address.getString(Prop.ADDRESS_TYPE);
      if (SMTPAddress.isAddressType(addressType))
      {
        return SMTPAddress.fromAddress(address).toString();
      }
      else if (SMSAddress.isAddressType(addressType))
      {
        return SMSAddress.fromAddress(address).toString();
      }
      String addressValue = address.getString(Prop.ADDRESS);
      return new StringBuffer(128).append
        (addressType).append(':').append(addressValue).toString();
    }
    catch (PropertyNotFoundException e)
    {
      // A missing property and a failed address conversion both surface as
      // HttpInitiatorFormatException carrying the cause's text.
      throw new HttpInitiatorFormatException
        (new StringBuffer(128).append
            ("Address is missing a required property. ").append
            ("Exception: ").append
            (e.toString()).toString());
    }
    catch (InvalidAddressFormatException e)
    {
      throw new HttpInitiatorFormatException
        (new StringBuffer(128).append
            ("Address is an invalid format. ").append
            ("Exception: ").append
            (e.toString()).toString());
    }
  }
}
