// Stand-in for the host platform: the attachment file store, in memory: path -> content.
package kd.bos.fileservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class FileServiceFactory {
    private static final Map<String, byte[]> FILES = new HashMap<>();
    private static final FileService ATTACHMENTS = item -> {
        FILES.put(item.getPath(), read(item.getInputStream()));
        return item.getPath();
    };

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }

    /** The stored content of a path, or null. */
    public static byte[] stored(String path) {
        return FILES.get(path);
    }

    private static byte[] read(InputStream in) {
        if (in == null) {
            throw new IllegalArgumentException("no file content");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
