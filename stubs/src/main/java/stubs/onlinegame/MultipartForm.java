/*
 * Part of the stand-in for the online game server (see OnlineGameServer): reads the
 * multipart/form-data bodies that the trainer sends on sign-up and on profile changes.
 */
package stubs.onlinegame;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The fields and the files of one multipart/form-data body, by field name. Text fields without a
 * charset of their own are ISO-8859-1, the default of HTTP and what the trainer's text parts use.
 */
final class MultipartForm {

    static final class FilePart {
        final String fileName;
        final byte[] content;

        FilePart(String fileName, byte[] content) {
            this.fileName = fileName;
            this.content = content;
        }
    }

    private static final Pattern BOUNDARY = Pattern.compile("boundary=(\"([^\"]*)\"|[^;\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final Pattern NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern FILE_NAME = Pattern.compile("filename=\"([^\"]*)\"", Pattern.CASE_INSENSITIVE);
    private static final Pattern CHARSET = Pattern.compile("charset=\"?([^;\"\\s]+)", Pattern.CASE_INSENSITIVE);
    private static final byte[] HEADER_END = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);

    final Map<String, String> fields = new HashMap<>();
    final Map<String, FilePart> files = new HashMap<>();

    /**
     * @throws IllegalArgumentException if the content type names no boundary or the body is cut off
     */
    MultipartForm(String contentType, byte[] body) {
        Matcher boundaryMatcher = BOUNDARY.matcher(contentType == null ? "" : contentType);
        if (!boundaryMatcher.find()) {
            throw new IllegalArgumentException("Kein multipart/form-data-Inhalt");
        }
        String boundary = boundaryMatcher.group(2) != null ? boundaryMatcher.group(2) : boundaryMatcher.group(1);
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);

        int position = indexOf(body, delimiter, 0);
        while (position >= 0) {
            int partStart = position + delimiter.length;
            if (partStart + 1 < body.length && body[partStart] == '-' && body[partStart + 1] == '-') {
                return; // closing delimiter
            }
            partStart += 2; // line break after the delimiter
            int next = indexOf(body, delimiter, partStart);
            int headerEnd = indexOf(body, HEADER_END, partStart);
            if (next < 0 || headerEnd < 0 || headerEnd > next) {
                throw new IllegalArgumentException("Unvollständiger multipart/form-data-Inhalt");
            }
            String headers = new String(body, partStart, headerEnd - partStart, StandardCharsets.ISO_8859_1);
            // the line break before the next delimiter belongs to the delimiter
            byte[] content = Arrays.copyOfRange(body, headerEnd + HEADER_END.length, next - 2);
            addPart(headers, content);
            position = next;
        }
        throw new IllegalArgumentException("Unvollständiger multipart/form-data-Inhalt");
    }

    private void addPart(String headers, byte[] content) {
        Matcher name = NAME.matcher(headers);
        if (!name.find()) {
            return;
        }
        Matcher fileName = FILE_NAME.matcher(headers);
        if (fileName.find()) {
            files.put(name.group(1), new FilePart(fileName.group(1), content));
        } else {
            Matcher charset = CHARSET.matcher(headers);
            Charset textCharset = charset.find() ? Charset.forName(charset.group(1)) : StandardCharsets.ISO_8859_1;
            fields.put(name.group(1), new String(content, textCharset));
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

}
