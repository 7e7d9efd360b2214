// Stand-in for the host platform: keeps temp files in the host's store and names them by url.
package kd.bos.cache;

import host.Store;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

public class TempFileCache {
    /** Keeps the file and returns its url, relative to the client context path. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String id = "tempfile-" + Store.newId();
        try {
            Store.TEMP_FILES.put(id, in.readAllBytes());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return "tempfile/download.do?id=" + id;
    }
}
