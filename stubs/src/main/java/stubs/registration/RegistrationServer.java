/*
 * Stand-in for the licence registration server that de.galdalio.trainer.license.RegistrationHandler
 * contacts (default address in the handler: https://registration.example/trainer2023), which can't
 * be reached. It always refuses: every registration and every deletion of a registration is
 * answered with status 0 ("refused"), so a registration never unlocks anything.
 * The trainer and the Updater are pointed at this stand-in with the system property
 * trainer.registrationServer, e.g.
 *     -Dtrainer.registrationServer=http://127.0.0.1:8093
 *
 * Start: java -cp <trainer classes and libraries> stubs.registration.RegistrationServer <port>
 * It listens on the loopback address only.
 *
 * Requests (the trainer's protocol):
 *     POST /register    JSON {uid, email, computerName, licenceKey, product}
 *     POST /unregister  the same
 * Answer: 200 with JSON {"status": 0, "reason": "..."} (1 would mean accepted); other methods get
 * 405, other paths 404.
 */
package stubs.registration;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RegistrationServer {

    private static final Logger logger = LoggerFactory.getLogger(RegistrationServer.class);

    private static final int STATUS_REFUSED = 0;

    private static final String REFUSAL_REASON = "Die Registrierung ist zurzeit nicht möglich.";

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("Aufruf: java stubs.registration.RegistrationServer <port>");
            System.exit(1);
        }

        int port = Integer.parseInt(args[0]);

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", RegistrationServer::handle);
        server.start();

        logger.info("Registration stand-in listening on http://127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();

            if (!"/register".equals(path) && !"/unregister".equals(path)) {
                send(exchange, 404, null);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                send(exchange, 405, null);
                return;
            }

            try (InputStream in = exchange.getRequestBody()) {
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request = body.isEmpty() ? new JSONObject() : new JSONObject(body);
                logger.info(path + " refused for uid " + request.optString("uid") + " (" + request.optString("computerName") + ")");
            } catch (RuntimeException ex) {
                logger.info(path + " refused (unreadable request)");
            }

            JSONObject answer = new JSONObject();
            answer.put("status", STATUS_REFUSED);
            answer.put("reason", REFUSAL_REASON);
            send(exchange, 200, answer.toString());

        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int statusCode, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(statusCode, -1);
            return;
        }

        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(statusCode, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
