/*
 * dfESPserver: a plain stand-in for the event stream processing server, not a part of the
 * library. It is written only from what the client code sends and expects, so that the client
 * jobs run for real against it. It serves the model file's projects, queries, windows and edges,
 * persists the model and quiesces projects, and passes every frame a publisher sends, unchanged,
 * to the subscribers of that window and of every window its edges reach. It keeps no window state
 * and processes no events.
 *
 * Run: java stubs/dfESPserver.java <port> stubs/model.txt
 * Model file: one window a line, "project/query/window schema [window ...]", the trailing names
 * being the windows its edges lead to in the same query; blank and '#' lines are skipped.
 */
package stubs;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class dfESPserver {
    private final ServerSocket _listen;
    private final Map<String, String> _schemas = new LinkedHashMap<String, String>();     // "p/q/w" -> schema
    private final Map<String, List<String>> _edges = new LinkedHashMap<String, List<String>>(); // "p/q/w" -> window names
    private final Map<String, List<DataOutputStream>> _subscribers = new ConcurrentHashMap<String, List<DataOutputStream>>();

    public dfESPserver(int port, String modelPath) throws IOException {
        for (String line : Files.readAllLines(Paths.get(modelPath), StandardCharsets.UTF_8)) {
            String[] parts = line.trim().split("\\s+");
            if (parts[0].isEmpty() || parts[0].startsWith("#")) {
                continue;
            }
            _schemas.put(parts[0], parts[1]);
            _edges.put(parts[0], Arrays.asList(parts).subList(2, parts.length));
        }
        _listen = new ServerSocket(port);
    }

    public static void main(String[] args) throws IOException {
        dfESPserver server = new dfESPserver(Integer.parseInt(args[0]), args[1]);
        System.out.println("dfESPserver listening on port " + server.getPort());
        server.accept();
    }

    public int getPort() {
        return _listen.getLocalPort();
    }

    // Accept connections on a background thread, for tests that run the stand-in in-process.
    public dfESPserver start() {
        Thread thread = new Thread(this::accept);
        thread.setDaemon(true);
        thread.start();
        return this;
    }

    public void close() throws IOException {
        _listen.close();
    }

    private void accept() {
        try {
            while (true) {
                final Socket socket = _listen.accept();
                Thread thread = new Thread(() -> serve(socket));
                thread.setDaemon(true);
                thread.start();
            }
        } catch (IOException e) {
            // the listen socket was closed
        }
    }

    // One connection: magic back, library version, then one URL that says what is wanted.
    private void serve(Socket socket) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            out.writeInt(in.readInt());
            out.flush();
            in.readInt();
            byte[] bytes = new byte[in.readInt()];
            in.readFully(bytes);
            String url = new String(bytes, StandardCharsets.ISO_8859_1);
            int quest = url.indexOf('?');
            String[] hostAndPath = url.substring("dfESP://".length(), quest).split("/", 2);
            String path = hostAndPath.length > 1 ? hostAndPath[1] : "";
            int depth = path.isEmpty() ? 0 : path.split("/").length;
            String cmd = url.substring(quest + 1);
            if (cmd.startsWith("snapshot=")) {
                cmd = cmd.substring(cmd.indexOf('?') + 1);
            }
            if (cmd.startsWith("get=")) {
                for (String reply : get(cmd.substring("get=".length()), path, depth)) {
                    byte[] b = reply.getBytes(StandardCharsets.UTF_8);
                    out.writeInt(b.length + 1);
                    out.write(b);
                    out.write(0);
                }
                out.writeInt(0);
            } else if (cmd.startsWith("action=persist path=")) {
                out.writeInt(persist(cmd.substring("action=persist path=".length())) ? 1 : 0);
            } else if (cmd.equals("action=quiesce")) {
                out.writeInt(depth == 1 && !names(path, 1).isEmpty() ? 1 : 0);
            } else if (cmd.equals("type=pub") || cmd.equals("type=sub")) {
                pubsub(in, out, path, cmd.equals("type=pub"));
            }
            out.flush();
        } catch (IOException e) {
            // the client went away
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                // nothing left to do
            }
        }
    }

    private List<String> get(String what, String path, int depth) {
        List<String> ret = new ArrayList<String>();
        if (what.equals("edges") && depth == 3 && _edges.containsKey(path)) {
            ret.addAll(_edges.get(path));
        } else if (what.equals("port") && depth == 1 && !names(path, 1).isEmpty()) {
            ret.add(String.valueOf(getPort()));
        } else if (depth == Arrays.asList("projects", "queries", "windows").indexOf(what)) {
            ret.addAll(names(path, depth));
        }
        return ret;
    }

    // The distinct names at this depth (0 projects, 1 queries, 2 windows) under the path above it.
    private Set<String> names(String path, int depth) {
        Set<String> ret = new LinkedHashSet<String>();
        for (String window : _schemas.keySet()) {
            if (depth == 0 || window.startsWith(path + "/")) {
                ret.add(window.split("/")[depth]);
            }
        }
        return ret;
    }

    private boolean persist(String file) {
        List<String> lines = new ArrayList<String>();
        for (String window : _schemas.keySet()) {
            List<String> line = new ArrayList<String>(Arrays.asList(window, _schemas.get(window)));
            line.addAll(_edges.get(window));
            lines.add(String.join(" ", line));
        }
        try {
            Files.write(Paths.get(file), lines, StandardCharsets.UTF_8);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void pubsub(DataInputStream in, DataOutputStream out, String window, boolean publisher)
            throws IOException {
        String schema = _schemas.get(window);
        if (schema == null) {
            String[] names = window.split("/");
            boolean project = !names(names[0], 1).isEmpty();
            boolean query = names.length > 1 && !names(names[0] + "/" + names[1], 2).isEmpty();
            out.writeInt(!project ? -1 : !query ? -2 : -3);
            return;
        }
        byte[] b = schema.getBytes(StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
        out.flush();
        if (in.readByte() != 0) {
            return;
        }
        if (!publisher) {
            List<DataOutputStream> subs = _subscribers.computeIfAbsent(window, k -> new CopyOnWriteArrayList<DataOutputStream>());
            subs.add(out);
            // hold the connection until the subscriber closes it
            while (in.read() >= 0) {
            }
            subs.remove(out);
            return;
        }
        Set<String> windows = new LinkedHashSet<String>();
        reach(window, windows);
        while (true) {
            int total = in.readInt();
            if (total == -1) {
                out.writeInt(-1);
                out.flush();
                continue;
            }
            byte[] frame = new byte[total - 4];
            in.readFully(frame);
            for (String w : windows) {
                for (DataOutputStream sub : _subscribers.getOrDefault(w, Collections.<DataOutputStream>emptyList())) {
                    try {
                        synchronized (sub) {
                            sub.writeInt(total);
                            sub.write(frame);
                            sub.flush();
                        }
                    } catch (IOException e) {
                        _subscribers.get(w).remove(sub);
                    }
                }
            }
        }
    }

    // The window and every window its edges lead to, directly or through others.
    private void reach(String window, Set<String> windows) {
        if (windows.add(window)) {
            String query = window.substring(0, window.lastIndexOf('/') + 1);
            for (String edge : _edges.getOrDefault(window, Collections.<String>emptyList())) {
                reach(query + edge, windows);
            }
        }
    }
}
