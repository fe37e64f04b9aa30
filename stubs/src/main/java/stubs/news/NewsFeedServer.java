/*
 * Stand-in for the news feed that GaldalioNewsHandler reads: a Contentful-style content delivery
 * "entries" address (default in the handler: https://cdn.contentful.com/spaces/YOUR_SPACE_ID/entries?...),
 * which can't be reached. The trainer is pointed at this stand-in with the system property
 * trainer.newsFeedUrl, e.g.
 *     -Dtrainer.newsFeedUrl=http://127.0.0.1:8092/spaces/trainer/entries
 *
 * Start: java -cp <trainer classes and libraries> stubs.news.NewsFeedServer <port> <folder>
 * (in-process: NewsFeedServer.start(port, folder)).
 * It listens on the loopback address only and reads the folder anew for every request, so edited
 * or added entries show up at the trainer's next news check.
 *
 * Requests:
 *     GET <any path ending in /entries>  the entries as JSON (query parameters are ignored)
 *     GET /assets/<image file name>      a header image from the folder
 *
 * Folder format: every *.md file (UTF-8) is one news entry. Its id is the file name without
 * ".md", its updatedAt is the file's modification time (its createdAt the file's creation time).
 * The file starts with a small header between two "---" lines, one "key: value" per line:
 *     ---
 *     title: Titel der Nachricht
 *     eventDate: 2027-01-21T19:00+01:00
 *     ---
 *     Markdown text (the entry's description) ...
 * "title" is the title (without it, the id is used). An entry with "eventDate" is an event (content
 * type "veranstaltung"); the date is passed on as written, and the trainer reads it as an ISO-8601
 * date-time with offset, such as 2027-01-21T19:00+01:00. Entries without it are plain messages
 * (content type "nachricht"). A file without the header is all description.
 * The header image is the image beside the .md file with the same base name (.png, .jpg, .jpeg or
 * .gif), listed under includes.Asset with a protocol-relative file.url ("//host:port/assets/...")
 * as the feed gives it (GaldalioNewsHandler puts "https:" in front of it, while this stand-in
 * speaks plain HTTP). An entry without an image still gets a headerImage link, to an asset the
 * answer does not include.
 */
package stubs.news;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NewsFeedServer {

    private static final Logger logger = LoggerFactory.getLogger(NewsFeedServer.class);

    private static final String ASSETS_PATH = "/assets/";
    private static final String[] IMAGE_EXTENSIONS = { ".png", ".jpg", ".jpeg", ".gif" };
    private static final String EVENT_CONTENT_TYPE = "veranstaltung";
    private static final String MESSAGE_CONTENT_TYPE = "nachricht";

    private final Path folder;

    public NewsFeedServer(Path folder) {
        this.folder = folder;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Aufruf: java stubs.news.NewsFeedServer <port> <ordner>");
            System.exit(1);
        }
        int port = Integer.parseInt(args[0]);
        Path folder = Paths.get(args[1]).toAbsolutePath().normalize();
        if (!Files.isDirectory(folder)) {
            System.err.println("Kein Ordner: " + folder);
            System.exit(1);
        }

        start(port, folder);
    }

    /**
     * Serves the folder on the loopback address; port 0 picks a free port (see getAddress() of the
     * returned server). stop(0) ends it.
     */
    public static HttpServer start(int port, Path folder) throws IOException {
        NewsFeedServer feed = new NewsFeedServer(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", feed::handle);
        server.start();
        logger.info("News feed stand-in on http://{}:{}/ serving {}",
                InetAddress.getLoopbackAddress().getHostAddress(), server.getAddress().getPort(), folder);
        return server;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            logger.info("{} {}", exchange.getRequestMethod(), exchange.getRequestURI());
            if (!"GET".equals(exchange.getRequestMethod())) {
                send(exchange, 405, "text/plain; charset=utf-8", "Method not allowed".getBytes(StandardCharsets.UTF_8));
            } else if (path.endsWith("/entries")) {
                String host = exchange.getRequestHeaders().getFirst("Host");
                if (host == null)
                    host = exchange.getLocalAddress().getAddress().getHostAddress() + ":" + exchange.getLocalAddress().getPort();
                byte[] json = entriesJson(host).toString().getBytes(StandardCharsets.UTF_8);
                send(exchange, 200, "application/json; charset=utf-8", json);
            } else if (path.startsWith(ASSETS_PATH)) {
                Path image = findListedImage(path.substring(ASSETS_PATH.length()));
                if (image == null) {
                    send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    String contentType = URLConnection.guessContentTypeFromName(image.getFileName().toString());
                    send(exchange, 200, contentType, Files.readAllBytes(image));
                }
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

    /**
     * Builds the answer of the entries address: the items and, under includes.Asset, the header
     * images they link to.
     */
    JSONObject entriesJson(String host) throws IOException {
        JSONArray items = new JSONArray();
        JSONArray assets = new JSONArray();

        for (Path md : entryFiles()) {
            String fileName = md.getFileName().toString();
            String id = fileName.substring(0, fileName.length() - ".md".length());
            String assetId = id + "-headerImage";

            List<String> lines = Files.readAllLines(md, StandardCharsets.UTF_8);
            JSONObject header = new JSONObject();
            int bodyStart = 0;
            if (!lines.isEmpty() && lines.get(0).trim().equals("---")) {
                for (int i = 1; i < lines.size(); i++) {
                    String line = lines.get(i);
                    if (line.trim().equals("---")) {
                        bodyStart = i + 1;
                        break;
                    }
                    int colon = line.indexOf(':');
                    if (colon > 0)
                        header.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                }
            }
            String description = String.join("\n", lines.subList(bodyStart, lines.size())).strip();
            String eventDate = header.optString("eventDate", null);

            JSONObject fields = new JSONObject();
            fields.put("title", header.optString("title", id));
            fields.put("description", description);
            fields.put("headerImage", link("Asset", assetId));
            if (eventDate != null)
                fields.put("eventDate", eventDate);

            JSONObject sys = sys("Entry", id, md);
            sys.put("contentType", link("ContentType", eventDate != null ? EVENT_CONTENT_TYPE : MESSAGE_CONTENT_TYPE));

            items.put(new JSONObject().put("sys", sys).put("fields", fields));

            Path image = imageFor(md);
            if (image != null) {
                String imageName = image.getFileName().toString();
                JSONObject file = new JSONObject()
                        .put("url", "//" + host + ASSETS_PATH + imageName)
                        .put("fileName", imageName)
                        .put("contentType", URLConnection.guessContentTypeFromName(imageName));
                JSONObject assetFields = new JSONObject().put("title", id).put("file", file);
                assets.put(new JSONObject().put("sys", sys("Asset", assetId, image)).put("fields", assetFields));
            }
        }

        return new JSONObject()
                .put("sys", new JSONObject().put("type", "Array"))
                .put("total", items.length())
                .put("skip", 0)
                .put("limit", 100)
                .put("items", items)
                .put("includes", new JSONObject().put("Asset", assets));
    }

    private List<Path> entryFiles() throws IOException {
        try (Stream<Path> files = Files.list(folder)) {
            return files.filter(p -> p.getFileName().toString().endsWith(".md") && Files.isRegularFile(p))
                    .sorted()
                    .collect(Collectors.toList());
        }
    }

    /**
     * @return the image beside the .md file with the same base name, or null
     */
    private static Path imageFor(Path md) {
        String fileName = md.getFileName().toString();
        String baseName = fileName.substring(0, fileName.length() - ".md".length());
        for (String extension : IMAGE_EXTENSIONS) {
            Path image = md.resolveSibling(baseName + extension);
            if (Files.isRegularFile(image))
                return image;
        }
        return null;
    }

    /**
     * Only images that belong to an entry are served.
     */
    private Path findListedImage(String imageName) throws IOException {
        for (Path md : entryFiles()) {
            Path image = imageFor(md);
            if (image != null && image.getFileName().toString().equals(imageName))
                return image;
        }
        return null;
    }

    private static JSONObject sys(String type, String id, Path file) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class);
        return new JSONObject()
                .put("type", type)
                .put("id", id)
                .put("createdAt", timestamp(attributes.creationTime()))
                .put("updatedAt", timestamp(attributes.lastModifiedTime()));
    }

    private static JSONObject link(String linkType, String id) {
        return new JSONObject().put("sys", new JSONObject()
                .put("type", "Link")
                .put("linkType", linkType)
                .put("id", id));
    }

    /**
     * UTC with milliseconds, as the feed writes its timestamps, e.g. 2026-12-18T13:10:44.123Z.
     */
    private static String timestamp(FileTime time) {
        return DateTimeFormatter.ISO_INSTANT.format(time.toInstant().truncatedTo(ChronoUnit.MILLIS));
    }
}
