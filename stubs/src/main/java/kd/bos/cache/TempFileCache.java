/* Stand-in for the kd.bos platform: temporary files kept in memory until their timeout (seconds) runs out. */
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TempFileCache {
    private static final Map<String, byte[]> FILES = new ConcurrentHashMap<>();
    private static final Map<String, Long> EXPIRES = new ConcurrentHashMap<>();
    private static final Pattern ID_PARAM = Pattern.compile("[?&]id=([^&]*)");

    /** Stores the bytes and returns a url of the form tempfile/download.do?id=...&name=... */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = UUID.randomUUID().toString().replace("-", "");
        try {
            FILES.put(id, in.readAllBytes());
            EXPIRES.put(id, System.currentTimeMillis() + timeoutSeconds * 1000L);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "tempfile/download.do?id=" + id + "&name=" + name;
    }

    /** The bytes saved under the url (or just its id), or null if unknown or expired. */
    public InputStream getInputStream(String url) {
        String id = url == null ? null : idOf(url);
        if (id != null && EXPIRES.getOrDefault(id, 0L) < System.currentTimeMillis()) {
            FILES.remove(id);
        }
        byte[] bytes = id == null ? null : FILES.get(id);
        return bytes == null ? null : new ByteArrayInputStream(bytes);
    }

    private static String idOf(String url) {
        Matcher m = ID_PARAM.matcher(url);
        return m.find() ? m.group(1) : url;
    }
}
