// Stand-in server: one local HTTP server standing in for every remote service of the app (the
// booking API hosts, chat, sign-in, file server, billing). The app reaches it through the server
// setting: https://<host>/<path> becomes http://127.0.0.1:PORT/<host>/<path>.
// Run: javac -d target/standin $(find stubs/server -name '*.java') && java -cp target/standin standin.StandInServer 8080
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * Answers every stood-in host from one plain-HTTP server bound to the loopback address, so unlike
 * the remote HTTPS services it stands in for, it is reachable only from this machine. All data it
 * stores lives in memory: stop loses it, and reset drops it by reloading the data file.
 */
public final class StandInServer {

    private final HttpServer server;
    private final ExecutorService executor;
    private final State state;
    private final Routes routes = new Routes();
    private final String url;

    private StandInServer(HttpServer server, State state) {
        this.server = server;
        this.state = state;
        this.url = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String name : hostClasses()) register(name);
        this.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "standin");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::serve);
    }

    /** Starts on 127.0.0.1:port (0 = a free port), with state read from the data file. */
    public static StandInServer start(int port) {
        try {
            HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            StandInServer s = new StandInServer(http, new State(findDataFile()));
            http.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** e.g. http://127.0.0.1:8080 (the value of the server setting). */
    public String url() {
        return url;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Drops every change and reloads the state from the data file. */
    public void reset() {
        synchronized (state) {
            state.reload();
        }
    }

    /** The state, for tests that check what was stored. */
    public State state() {
        return state;
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer s = start(port);
        System.out.println("stand-in server: " + s.url() + " (data " + s.state.dataFile() + ")");
    }

    // ---- serving ----

    private void serve(HttpExchange ex) throws IOException {
        Answer answer;
        String line = ex.getRequestMethod() + " " + ex.getRequestURI();
        try {
            Request r = new Request(ex, url);
            line = r.toString();
            Routes.Handler h = routes.find(r);
            if (h == null) {
                answer = Answer.notFound(r);
            } else {
                synchronized (state) {
                    answer = h.handle(r, state);
                }
            }
        } catch (Answer.Fail f) {
            answer = f.answer;
        } catch (Exception e) {
            e.printStackTrace();
            answer = Answer.json(500, Json.obj("error", Json.obj("code", 500, "message", "Ошибка сервера: " + e),
                    "data", null));
        }
        System.out.println("[standin] " + line + " -> " + answer.status);
        ex.getResponseHeaders().set("Content-Type", answer.contentType);
        answer.headers.forEach(ex.getResponseHeaders()::set);
        ex.sendResponseHeaders(answer.status, answer.bytes.length == 0 ? -1 : answer.bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(answer.bytes);
        }
        ex.close();
    }

    // ---- host handlers: every class standin.*Host with static register(Routes) ----

    private void register(String className) {
        try {
            Class<?> c = Class.forName(className);
            Method m = c.getDeclaredMethod("register", Routes.class);
            m.setAccessible(true);
            m.invoke(null, routes);
        } catch (NoSuchMethodException e) {
            // not a host handler
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot register " + className, e);
        }
    }

    /** Host handlers that are tried by name when the package cannot be listed. */
    private static final String[] KNOWN_HOSTS = {"ApiHost", "AuthHost", "BeautyHost", "ChatHost", "FileHost", "SessionHost"};

    private static List<String> hostClasses() {
        List<String> names = new ArrayList<>();
        try {
            URL self = StandInServer.class.getResource("StandInServer.class");
            if (self != null && "file".equals(self.getProtocol())) {
                File[] files = new File(self.toURI()).getParentFile().listFiles();
                if (files != null) {
                    for (File f : files) {
                        String n = f.getName();
                        if (n.endsWith("Host.class")) names.add("standin." + n.substring(0, n.length() - 6));
                    }
                }
            } else if (self != null && "jar".equals(self.getProtocol())) {
                String path = self.getPath();
                File jarFile = new File(new URL(path.substring(0, path.indexOf("!/"))).toURI());
                try (JarFile jar = new JarFile(jarFile)) {
                    Enumeration<JarEntry> entries = jar.entries();
                    while (entries.hasMoreElements()) {
                        String n = entries.nextElement().getName();
                        if (n.startsWith("standin/") && n.endsWith("Host.class") && n.indexOf('/', 8) < 0) {
                            names.add(n.substring(0, n.length() - 6).replace('/', '.'));
                        }
                    }
                }
            }
        } catch (Exception e) {
            names.clear();
        }
        if (names.isEmpty()) {
            for (String n : KNOWN_HOSTS) {
                try {
                    Class.forName("standin." + n);
                    names.add("standin." + n);
                } catch (ClassNotFoundException ignored) {
                    // not written (yet)
                }
            }
        }
        Collections.sort(names);
        return names;
    }

    // ---- the data file ----

    /** -Dstandin.data, else stubs/server/data.json under the working directory or above the classes. */
    private static Path findDataFile() {
        String prop = System.getProperty("standin.data");
        if (prop != null && !prop.isEmpty()) return Paths.get(prop);
        Path local = Paths.get("stubs", "server", "data.json");
        if (Files.isRegularFile(local)) return local.toAbsolutePath();
        try {
            URL self = StandInServer.class.getResource("StandInServer.class");
            String path = self.getPath();
            if ("jar".equals(self.getProtocol())) path = new URL(path.substring(0, path.indexOf("!/"))).getPath();
            for (Path p = Paths.get(new URL("file:" + path).toURI()); p != null; p = p.getParent()) {
                Path candidate = p.resolve("stubs").resolve("server").resolve("data.json");
                if (Files.isRegularFile(candidate)) return candidate;
            }
        } catch (Exception ignored) {
            // fall through
        }
        throw new IllegalStateException("stubs/server/data.json not found (set -Dstandin.data)");
    }
}
