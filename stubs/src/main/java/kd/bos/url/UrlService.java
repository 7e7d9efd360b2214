// Stand-in for the host platform: download urls of attachment files.
package kd.bos.url;

import kd.bos.context.RequestContext;

public class UrlService {
    public static String getAttachmentFullUrl(String path) {
        String context = RequestContext.get().getClientFullContextPath();
        return context + (context.endsWith("/") ? "" : "/") + "attachment/download.do?path=" + path
                + "&kdedcba=" + Integer.toHexString(path.hashCode());
    }
}
