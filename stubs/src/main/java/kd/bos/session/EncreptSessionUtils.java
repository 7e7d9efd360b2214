// Stand-in for the host platform: sign-in is not rebuilt, so the url only gets a session marker.
package kd.bos.session;

public class EncreptSessionUtils {
    public static String encryptSession(String url) {
        return url + "&session=host";
    }
}
