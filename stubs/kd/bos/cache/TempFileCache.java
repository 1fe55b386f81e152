// Stand-in for the host platform: uploaded files waiting in the temp cache, by url, in memory.
package kd.bos.cache;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class TempFileCache {
    private final Map<String, byte[]> files = new HashMap<>();

    /** Keeps the file and gives its url (the runner's upload does this). */
    public String saveAsUrl(String name, byte[] data, int timeoutSeconds) {
        String url = "tempfile/" + (files.size() + 1) + "/" + name;
        files.put(url, data);
        return url;
    }

    public InputStream getInputStream(String url) {
        byte[] data = files.get(url);
        return data == null ? null : new ByteArrayInputStream(data);
    }
}
