package network365.agora.connector.http;

import junit.framework.TestCase;

import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;

public class HttpInitiatorMessageTranscoderTest extends TestCase {

    /** A 2xx reply without body holds no reply messages; it is no format error. */
    public void testEmptySuccessReplyGivesNoMessages() throws Exception {
        HttpInitiatorMessageTranscoder transcoder = new HttpInitiatorMessageTranscoder("POST", "/", "HTTP/1.0", "localhost", 8081, 1);
        HttpResponse response = new HttpResponse("HTTP/1.1", 204, "No Content");
        response.setContent(null); // as HttpHelper.receiveResponse stores a reply without body
        assertEquals(0, transcoder.decodeHttpResponse(response, MessageFactory.createMessage()).length);
    }

    public void testXmlBodyCarriesTheTextWithItsWhitespace() throws Exception {
        HttpInitiatorMessageTranscoder transcoder = new HttpInitiatorMessageTranscoder("POST", "/", "HTTP/1.0", "localhost", 8081, 0);
        Message message = MessageFactory.createMessage();
        message.setString(Prop.CONTENT_TYPE, "text/plain");
        message.setString(Prop.TEXT_CONTENT, "two  spaces\nand a line");
        String body = new String(transcoder.encodeHttpRequest(message).getContent(), "UTF-8");
        assertTrue(body, body.indexOf(">two  spaces\nand a line<") >= 0);
    }
}
