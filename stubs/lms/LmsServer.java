/*
 * Stand-in for the school's LMS (lms.sunrise.example), which can't be had here. It checks the
 * login form against its own users.txt, answers with the lessons of lessons.txt that the user
 * holds, and serves the lesson files under files/ with Range support. The app's URLs stay as
 * written: the JVM's http.proxyHost/http.proxyPort point them here, so requests come in proxy form.
 * The login takes HTTPS only: https.proxyHost/https.proxyPort point at the port after, which opens
 * CONNECT tunnels to a TLS server holding data/lms.p12 (password changeit), a self-signed
 * certificate for lms.sunrise.example that javax.net.ssl.trustStore must name.
 *
 * Run: java stubs/lms/LmsServer.java <port> [data dir, default stubs/lms/data] [ms per 4 KB sent]
 */
package lms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class LmsServer {
    public final Path data;
    // Pause after each 4 KB of a file, so that a download can be seen running
    public volatile int throttleMillis;
    // Off: files are sent whole with 200 whatever Range asks, as some servers do
    public volatile boolean ranges = true;
    public int tunnelPort;
    private HttpServer server;
    private HttpsServer secure;
    private ServerSocket tunnel;

    public LmsServer(Path data, int throttleMillis) {
        this.data = data;
        this.throttleMillis = throttleMillis;
    }

    public static void main(String[] args) throws Exception {
        LmsServer lms = new LmsServer(Paths.get(args.length > 1 ? args[1] : "stubs/lms/data"),
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("LMS stand-in on port " + lms.start(Integer.parseInt(args[0])) + ", HTTPS tunnels on " + lms.tunnelPort);
    }

    /** Starts serving on the port (0: any free one) and returns the port; tunnels take the next. */
    public int start(int port) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/files/", this::file);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(data.resolve("lms.p12"))) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/modules/module_elms/assets/xelms_main.php", this::login);
        secure.setExecutor(Executors.newCachedThreadPool());
        secure.start();

        tunnel = new ServerSocket(port == 0 ? 0 : port + 1, 50, InetAddress.getByName("127.0.0.1"));
        tunnelPort = tunnel.getLocalPort();
        new Thread(this::tunnels).start();
        return server.getAddress().getPort();
    }

    public void stop() throws IOException {
        server.stop(0);
        secure.stop(0);
        tunnel.close();
    }

    /** Answers each CONNECT with 200 and joins the connection to the TLS server. */
    private void tunnels() {
        while (!tunnel.isClosed()) {
            try {
                Socket client = tunnel.accept();
                // Skip the request line and headers, up to the blank line
                for (int tail = 0, c; tail != 0x0d0a0d0a && (c = client.getInputStream().read()) != -1; ) tail = tail << 8 | c;
                client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                Socket target = new Socket("127.0.0.1", secure.getAddress().getPort());
                pipe(client, target);
                pipe(target, client);
            } catch (IOException e) {
                if (!tunnel.isClosed()) e.printStackTrace();
            }
        }
    }

    private static void pipe(Socket from, Socket to) {
        new Thread(() -> {
            try {
                from.getInputStream().transferTo(to.getOutputStream());
                to.shutdownOutput();
            } catch (IOException e) {
                // the other side closed
            }
        }).start();
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
        }
        System.out.println("LMS: login " + form.get("login"));

        // users.txt: user|password|lesson ids, comma-separated
        String[] user = null;
        for (String line : lines("users.txt")) {
            String[] fields = line.split("\\|", -1);
            if (fields[0].equals(form.get("login")) && fields[1].equals(form.get("password"))) user = fields;
        }
        if (user == null || user[0].isEmpty()) {
            send(exchange, 200, "{\"code\":1}");
            return;
        }

        // lessons.txt: id|name|audio file|video file
        String host = exchange.getRequestURI().getHost();
        if (host == null) host = exchange.getRequestHeaders().getFirst("Host");
        StringBuilder lessons = new StringBuilder();
        for (String line : lines("lessons.txt")) {
            String[] fields = line.split("\\|", -1);
            if (!("," + user[2] + ",").contains("," + fields[0] + ",")) continue;
            if (lessons.length() > 0) lessons.append(',');
            lessons.append("{\"name\":\"").append(fields[1].replace("\\", "\\\\").replace("\"", "\\\""))
                    .append("\",\"audioAddress\":\"http://").append(host).append("/files/").append(fields[2])
                    .append("\",\"videoAddress\":\"http://").append(host).append("/files/").append(fields[3])
                    .append("\",\"audioSize\":").append(Files.size(data.resolve("files").resolve(fields[2])))
                    .append(",\"videoSize\":").append(Files.size(data.resolve("files").resolve(fields[3])))
                    .append('}');
        }
        send(exchange, 200, "{\"code\":0,\"lessons\":[" + lessons + "]}");
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        Path file = data.resolve("files").resolve(name);
        String range = exchange.getRequestHeaders().getFirst("Range");
        System.out.println("LMS: GET " + name + (range == null ? "" : " " + range));
        if (name.contains("/") || !Files.isRegularFile(file)) {
            send(exchange, 404, "Not found");
            return;
        }
        long size = Files.size(file);
        long from = 0;
        if (ranges && range != null && range.startsWith("bytes=") && range.endsWith("-")) {
            from = Long.parseLong(range.substring(6, range.length() - 1));
        }
        if (from > 0) {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (size - 1) + "/" + size);
        }
        exchange.sendResponseHeaders(from > 0 ? 206 : 200, size - from);
        try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
            in.skip(from);
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                out.flush();
                if (throttleMillis > 0) Thread.sleep(throttleMillis);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private List<String> lines(String name) throws IOException {
        List<String> lines = Files.readAllLines(data.resolve(name));
        lines.removeIf(line -> line.isEmpty() || line.startsWith("#"));
        return lines;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
