package pdf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Inflater;

/**
 * Stand-in for the outside PDF viewer library's document (MuPDF's MuPDFCore), which can't be had
 * here. It reads the whole file in the constructor (the caller deletes the file right after) and
 * takes pageCount from the page tree: trailer /Root -> catalog /Pages -> /Count. Objects kept in
 * flate-compressed object streams are read too. A file that is not a PDF throws.
 */
public class PdfDocument {
    private static final Pattern OBJECT = Pattern.compile("(\\d+)\\s+\\d+\\s+obj\\b(.*?)endobj", Pattern.DOTALL);

    public int pageCount;

    private final Map<Integer, String> objects = new HashMap<>();

    public PdfDocument(String path) throws IOException {
        String text = new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) {
            throw new IOException("not a PDF: " + path);
        }
        Matcher m = OBJECT.matcher(text);
        while (m.find()) {
            // A later definition (an incremental update) replaces an earlier one.
            objects.put(Integer.parseInt(m.group(1)), m.group(2));
        }
        String root = lastRef(text, "Root");
        String catalog = root == null ? null : object(Integer.parseInt(root));
        String pagesRef = catalog == null ? null : lastRef(catalog, "Pages");
        String pages = pagesRef == null ? null : object(Integer.parseInt(pagesRef));
        Matcher count = pages == null ? null : Pattern.compile("/Count\\s+(\\d+)").matcher(pages);
        if (count == null || !count.find()) {
            throw new IOException("no page tree in " + path);
        }
        pageCount = Integer.parseInt(count.group(1));
    }

    /** The object number of the last "/key n g R" in the text, or null. */
    private static String lastRef(String text, String key) {
        Matcher m = Pattern.compile("/" + key + "\\s+(\\d+)\\s+\\d+\\s+R").matcher(text);
        String found = null;
        while (m.find()) {
            found = m.group(1);
        }
        return found;
    }

    /** An object's body, looked up in the object streams when it is not a plain object. */
    private String object(int number) throws IOException {
        if (objects.containsKey(number)) {
            return objects.get(number);
        }
        for (String body : objects.values().toArray(new String[0])) {
            if (!body.matches("(?s).*/Type\\s*/ObjStm\\b.*")) continue;
            String data = streamData(body);
            int first = intEntry(body, "First");
            String[] header = data.substring(0, first).trim().split("\\s+");
            for (int i = 0; i + 1 < header.length; i += 2) {
                int start = first + Integer.parseInt(header[i + 1]);
                int end = i + 3 < header.length ? first + Integer.parseInt(header[i + 3]) : data.length();
                objects.put(Integer.parseInt(header[i]), data.substring(start, end));
            }
            if (objects.containsKey(number)) {
                return objects.get(number);
            }
        }
        return null;
    }

    private static int intEntry(String dict, String key) throws IOException {
        Matcher m = Pattern.compile("/" + key + "\\s+(\\d+)").matcher(dict);
        if (!m.find()) throw new IOException("no /" + key);
        return Integer.parseInt(m.group(1));
    }

    private static String streamData(String body) throws IOException {
        Matcher m = Pattern.compile("stream\\r?\\n").matcher(body);
        if (!m.find()) throw new IOException("object stream without data");
        int end = body.lastIndexOf("endstream");
        String raw = body.substring(m.end(), end < 0 ? body.length() : end);
        // Only FlateDecode is undone here, and other filters leave the data still encoded, unlike
        // the real library, which decodes the standard PDF filters.
        if (!body.contains("/FlateDecode")) {
            return raw;
        }
        Inflater inflater = new Inflater();
        inflater.setInput(raw.getBytes(StandardCharsets.ISO_8859_1));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buffer);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) break;
                out.write(buffer, 0, n);
            }
        } catch (java.util.zip.DataFormatException e) {
            throw new IOException(e);
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
