// Stand-in server: the table of routes of the stood-in services (original host + path pattern →
// handler). Each *Host class in this package adds its routes in a static register(Routes) method.
package standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class Routes {

    /** Computes the answer for one request; runs while the state lock is held. */
    public interface Handler {
        Answer handle(Request r, State s) throws Exception;
    }

    private static final class Route {
        final String host;
        final String[] segments;
        final Handler handler;
        final int variables;

        Route(String host, String pattern, Handler handler) {
            this.host = host.toLowerCase(Locale.ROOT);
            this.segments = split(pattern);
            this.handler = handler;
            int v = 0;
            for (String s : segments) if (s.startsWith("{")) v++;
            this.variables = v;
        }
    }

    private final List<Route> routes = new ArrayList<>();

    /**
     * Adds a route for every method (GET and POST alike). pattern is the path on the original
     * host; trailing slashes do not matter; "{id}" matches one segment, "{rest*}" the remainder.
     * Example: on("api-beauty.service.example", "/company/{id}/masters/", handler).
     */
    public void on(String host, String pattern, Handler handler) {
        routes.add(new Route(host, pattern, handler));
    }

    /** The handler for r (filling r.pathVars), or null. The match with fewest variables wins. */
    Handler find(Request r) {
        String[] path = split(r.path);
        Route best = null;
        for (Route route : routes) {
            if (!route.host.equals(r.host)) continue;
            if (match(route, path, null) && (best == null || route.variables < best.variables)) best = route;
        }
        if (best == null) return null;
        match(best, path, r);
        return best.handler;
    }

    private static boolean match(Route route, String[] path, Request fill) {
        String[] seg = route.segments;
        for (int i = 0; i < seg.length; i++) {
            String s = seg[i];
            if (s.startsWith("{") && s.endsWith("*}")) {
                if (fill != null) {
                    fill.pathVars.put(s.substring(1, s.length() - 2),
                            String.join("/", java.util.Arrays.copyOfRange(path, Math.min(i, path.length), path.length)));
                }
                return true;
            }
            if (i >= path.length) return false;
            if (s.startsWith("{") && s.endsWith("}")) {
                if (fill != null) fill.pathVars.put(s.substring(1, s.length() - 1), path[i]);
            } else if (!s.equals(path[i])) {
                return false;
            }
        }
        return seg.length == path.length;
    }

    private static String[] split(String path) {
        List<String> out = new ArrayList<>();
        for (String s : path.split("/")) if (!s.isEmpty()) out.add(s);
        return out.toArray(new String[0]);
    }
}
