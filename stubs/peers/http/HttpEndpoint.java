// Stand-in for the outside HTTP server that the HTTP initiator (connector/http) posts to.
// It takes a POST and answers with a reply built from the request: for a text/xml body
// (<messages><message/>...</messages>, the XMLMessageTranscoder format) one text message per
// request message, addressed back to its sender; for any other body a text/plain reply.
// A request whose text is "STATUS nnn" is answered with that HTTP status and no body.
package peers.http;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import network365.agora.api.Message;
import network365.agora.api.MessageFactory;
import network365.agora.api.Prop;
import network365.agora.tools.XMLMessageTranscoder;

public class HttpEndpoint implements HttpHandler {

    private static final Pattern STATUS = Pattern.compile("\\s*STATUS\\s+(\\d{3})\\s*");

    private final HttpServer server;
    private final XMLMessageTranscoder transcoder = new XMLMessageTranscoder();
    private final List<String> received = Collections.synchronizedList(new ArrayList<String>());

    public HttpEndpoint(int port) throws IOException {
        transcoder.init(null);
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this);
        server.start();
    }

    /** The bodies of the requests taken so far, in arrival order. */
    public List<String> received() {
        return received;
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String type = null;
        byte[] reply = null;
        try {
            if (!"POST".equals(exchange.getRequestMethod())) {
                status = 405;
            } else {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
                received.add(new String(body, "UTF-8"));
                if (contentType != null && contentType.toLowerCase().startsWith("text/xml")) {
                    Element root = new SAXBuilder().build(new ByteArrayInputStream(body)).getRootElement();
                    Element replies = new Element("messages");
                    for (Iterator i = root.getChildren("message").iterator(); i.hasNext();) {
                        Message request = MessageFactory.createMessage();
                        transcoder.decode((Element) i.next(), request);
                        String text = request.containsProperty(Prop.TEXT_CONTENT) ? request.getString(Prop.TEXT_CONTENT) : null;
                        if (text != null && STATUS.matcher(text).matches())
                            status = asked(text);
                        else if (request.containsProperty(Prop.FROM))
                            replies.addContent(transcoder.encode(replyTo(request, text), "message", "", ""));
                    }
                    if (status == 200 && !replies.getChildren().isEmpty()) {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        new XMLOutputter().output(new Document(replies), out);
                        type = "text/xml";
                        reply = out.toByteArray();
                    }
                } else {
                    String text = new String(body, "UTF-8");
                    if (STATUS.matcher(text).matches()) {
                        status = asked(text);
                    } else {
                        type = "text/plain; charset=UTF-8";
                        reply = ("Re: " + text).getBytes("UTF-8");
                    }
                }
            }
        } catch (Exception e) {
            status = 400;
            type = "text/plain; charset=UTF-8";
            reply = e.toString().getBytes("UTF-8");
        }
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + status
            + (reply != null ? " " + type + ", " + reply.length + " bytes" : ""));
        if (type != null)
            exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, reply != null ? reply.length : -1);
        if (reply != null) {
            OutputStream out = exchange.getResponseBody();
            out.write(reply);
        }
        exchange.close();
    }

    private static int asked(String text) {
        Matcher m = STATUS.matcher(text);
        m.matches();
        return Integer.parseInt(m.group(1));
    }

    /** A text message from the request's recipients back to its sender. */
    private static Message replyTo(Message request, String text) throws Exception {
        Message reply = MessageFactory.createMessage();
        List to = new ArrayList();
        request.getFromList(to);
        reply.setToList(to);
        List from = new ArrayList();
        request.getToList(from);
        reply.setFromList(from);
        if (request.containsProperty(Prop.MESSAGE_ID))
            reply.setStringArray(Prop.CORRELATION_ID, new String[] {request.getString(Prop.MESSAGE_ID)});
        reply.setString(Prop.CONTENT_TYPE, "text/plain");
        reply.setString(Prop.TEXT_CONTENT, "Re: " + (text != null ? text : request.getString(Prop.CONTENT_TYPE)));
        return reply;
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        new HttpEndpoint(port);
        System.out.println("HTTP endpoint listening on localhost:" + port + " (Ctrl-C stops it)");
    }
}
