// Stand-in for the host platform: installs a request context on the current thread.
package kd.bos.context;

public final class RequestContextCreator {
    private RequestContextCreator() {
    }

    public static void restoreForMQ(RequestContext context) {
        RequestContext.set(context);
    }
}
