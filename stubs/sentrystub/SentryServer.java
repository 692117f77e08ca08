/*
 * Stand-in for a Sentry server (which can't be had here): on 127.0.0.1 and a given port, it answers
 * a GET of its root with 200 and takes the client's envelope posts, printing each event it receives.
 * Run: mvn -q compile exec:java -Dexec.mainClass=sentrystub.SentryServer [-Dexec.args=PORT]
 */
package sentrystub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import io.sentry.JsonSerializer;
import io.sentry.SentryEnvelope;
import io.sentry.SentryEnvelopeItem;
import io.sentry.SentryEvent;
import io.sentry.SentryItemType;
import io.sentry.SentryOptions;

public class SentryServer {

    /** Every event received, in order. */
    public final List<SentryEvent> events = new CopyOnWriteArrayList<>();
    private final JsonSerializer serializer = new JsonSerializer(new SentryOptions());
    private final HttpServer server;

    public SentryServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // Any POST whose path ends in /envelope/ is accepted, whatever its project id or auth
            // header. A Sentry server, by contrast, checks the key sent with the request and
            // refuses unknown ones.
            if ("POST".equals(exchange.getRequestMethod()) && exchange.getRequestURI().getPath().endsWith("/envelope/")) {
                InputStream body = exchange.getRequestBody();
                if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                    body = new GZIPInputStream(body);
                }
                SentryEnvelope envelope = serializer.deserializeEnvelope(body);
                for (SentryEnvelopeItem item : envelope.getItems()) {
                    // Only event items are kept; other item types, such as sessions or
                    // attachments, are read and then dropped, which a Sentry server would store.
                    if (item.getHeader().getType() == SentryItemType.Event) {
                        receive(item.getEvent(serializer));
                    }
                }
            }
            byte[] answer = "{}".getBytes();
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
        } catch (Exception e) {
            e.printStackTrace();
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private void receive(SentryEvent event) {
        events.add(event);
        System.out.println("event: level=" + event.getLevel()
                + " message=" + (event.getMessage() != null ? event.getMessage().getFormatted() : null)
                + " release=" + event.getRelease() + " dist=" + event.getDist()
                + " exception=" + (event.getExceptions() != null ? event.getExceptions().get(0).getType() : null)
                + "\n  tags=" + event.getTags() + "\n  extras=" + event.getExtras()
                + "\n  user=" + (event.getUser() != null ? "id:" + event.getUser().getId()
                        + " username:" + event.getUser().getUsername() : null));
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9000;
        new SentryServer(port);
        System.out.println("Sentry stand-in listening on http://127.0.0.1:" + port);
    }
}
