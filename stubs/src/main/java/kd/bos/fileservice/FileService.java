// Stand-in for the host platform: the attachment file service, over the files in the host's store.
package kd.bos.fileservice;

import host.Store;
import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class FileService {
    public InputStream getInputStream(String path) {
        byte[] content = Store.FILES.get(path);
        if (content == null) {
            throw new IllegalArgumentException("no file at " + path);
        }
        return new ByteArrayInputStream(content);
    }
}
