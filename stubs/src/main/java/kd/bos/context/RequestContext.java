// Stand-in for the host platform: the request context; the client's address comes from the
// system property host.context.
package kd.bos.context;

public class RequestContext {
    public static RequestContext get() {
        return new RequestContext();
    }

    public String getClientFullContextPath() {
        return System.getProperty("host.context", "http://localhost:8080/ierp/");
    }
}
