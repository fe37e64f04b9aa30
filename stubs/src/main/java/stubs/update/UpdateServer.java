/*
 * Stand-in for the update server that de.galdalio.trainer.update.autoupdate.AutoUpdater asks for the
 * update info (default addresses in the text bundle, keys AUTO_UPDATE_URL and
 * AUTO_UPDATE_URL_FULL_VERSION_DATA, https://www.publisher.example/updates/trainer2026/update.html and
 * .../vollversion.html), which can't be reached. The trainer and the Updater are pointed at this
 * stand-in with the system properties trainer.autoUpdateUrl and trainer.autoUpdateUrlFullVersionData, e.g.
 *     -Dtrainer.autoUpdateUrl=http://127.0.0.1:8772/update.html
 *     -Dtrainer.autoUpdateUrlFullVersionData=http://127.0.0.1:8772/vollversion.html
 *
 * Start: java -cp <trainer classes and libraries> stubs.update.UpdateServer <port> <trainer.jar>
 * It listens on the loopback address only.
 *
 * Requests:
 *     GET /update.html, /vollversion.html  the update info, one "autoupdate.<tag>:<value>:<tag>.autoupdate"
 *                                          per line: version (VERSION), updaterUrl, url (with the
 *                                          {sid}, {os} and {version} placeholders), size, message
 *                                          (no macUpdaterUrl: on a Mac the auto update is then off)
 *     GET /updater.jar                     the Updater program: a jar whose manifest starts
 *                                          de.galdalio.trainer.update.Updater with the given
 *                                          trainer.jar (and so its lib/ folder) on its class path
 *     GET /trainerAutoupdate.zip           the update: a zip with one text file
 * Other paths get 404, other methods 405.
 */
package stubs.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UpdateServer {

    private static final Logger logger = LoggerFactory.getLogger(UpdateServer.class);

    /** the version the update info offers */
    public static final String VERSION = "1.28.1.0";

    private final byte[] updaterJar;
    private final byte[] updateZip;

    private HttpServer httpServer;

    /**
     * @param trainerJar
     *            the trainer.jar that the served updater.jar runs the Updater from
     */
    public UpdateServer(File trainerJar) throws IOException {
        this.updaterJar = updaterJar(trainerJar);
        this.updateZip = updateZip();
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Aufruf: java stubs.update.UpdateServer <port> <trainer.jar>");
            System.exit(1);
        }
        File trainerJar = new File(args[1]).getAbsoluteFile();
        if (!trainerJar.isFile()) {
            System.err.println("Keine Datei: " + trainerJar);
            System.exit(1);
        }
        int port = new UpdateServer(trainerJar).start(Integer.parseInt(args[0]));
        logger.info("Update server stand-in on http://127.0.0.1:" + port + "/update.html");
    }

    /**
     * Starts serving on the loopback address; port 0 takes a free port.
     *
     * @return the port served
     */
    public synchronized int start(int port) throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
        return httpServer.getAddress().getPort();
    }

    public synchronized void stop() {
        httpServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            logger.info("{} {}", exchange.getRequestMethod(), exchange.getRequestURI());
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain; charset=utf-8", "Method not allowed".getBytes(StandardCharsets.UTF_8));
            } else if ("/update.html".equals(path) || "/vollversion.html".equals(path)) {
                send(exchange, 200, "text/html; charset=utf-8", updateInfo(path).getBytes(StandardCharsets.UTF_8));
            } else if ("/updater.jar".equals(path)) {
                send(exchange, 200, "application/java-archive", updaterJar);
            } else if ("/trainerAutoupdate.zip".equals(path)) {
                send(exchange, 200, "application/zip", updateZip);
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (IOException | RuntimeException e) {
            logger.error("Request failed", e);
            send(exchange, 500, "text/plain; charset=utf-8", "Internal error".getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String updateInfo(String path) {
        String base = "http://127.0.0.1:" + httpServer.getAddress().getPort();
        String message = "/vollversion.html".equals(path) ? "Die Fragen der Vollversion." : "Fehlerbehebungen und neue Fragen.";
        return "<html><body>\n"
                + item("version", VERSION)
                + item("updaterUrl", base + "/updater.jar")
                + item("url", base + "/trainerAutoupdate.zip?sid={sid}&os={os}&version={version}")
                + item("size", Integer.toString(updateZip.length))
                + item("message", message)
                + "</body></html>\n";
    }

    private static String item(String tag, String value) {
        return "autoupdate." + tag + ":" + value + ":" + tag + ".autoupdate<br />\n";
    }

    private static byte[] updaterJar(File trainerJar) throws IOException {
        Manifest manifest = new Manifest();
        Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.put(Attributes.Name.MAIN_CLASS, "de.galdalio.trainer.update.Updater");
        attributes.put(Attributes.Name.CLASS_PATH, trainerJar.toURI().toString());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new JarOutputStream(bytes, manifest).close();
        return bytes.toByteArray();
    }

    private static byte[] updateZip() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("update.txt"));
            zip.write(("Trainer-Update " + VERSION + "\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
