package com.dorvero.adserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the ad server and the CDN hosts the SDK calls (adserver.example, ads-cdn.example,
 * ...), for runs and tests on this machine: point the SDK at it with the system property
 * vmax.server=http://127.0.0.1:PORT.
 *
 * An ad request (/getad.php, ad spot in the zoneid parameter) is answered with the ad configured
 * for its ad spot in the ads folder: &lt;spot&gt;.headers (one "Name: value" per line, sent as
 * response headers) and &lt;spot&gt;.body. A backup request (backup=1) reads &lt;spot&gt;-backup.*. Two
 * lines of the headers file are not sent: "Status: 500" answers with that HTTP status, and
 * "Delay-Ms: 3000" answers after that delay. An ad spot with no files gets an empty body: no fill.
 * Any other path is served from the file of that path in the ads folder when there is one, else
 * with an empty 200 (beacons, tracking URLs). A VMAP request (/delivery/vmap.php) is answered as
 * an ad request, for the ad spot in its vmapid parameter. An SPC request (/getad.php with the
 * comma-separated package names in spc) is answered with one JSON object holding, under each
 * package name, the ad in spc/&lt;package&gt;.json, for the packages that have one; none is no
 * fill. Every request is kept, in order, for a run or a test to read. Plain: no auction, no
 * accounts.
 */
public class AdServerStub {

    /**
     * One request the stand-in received.
     */
    public static class Request {
        public final String method;
        public final String path;
        public final String query;
        public final String body;
        public final Map<String, String> params;

        Request(String method, String path, String query, String body, Map<String, String> params) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
            this.params = params;
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + (body.isEmpty() ? "" : " [" + body + "]");
        }
    }

    private final File adsDir;
    private final List<Request> requests = new CopyOnWriteArrayList<>();
    private ServerSocket serverSocket;

    public AdServerStub(File adsDir) {
        this.adsDir = adsDir;
    }

    /**
     * Starts listening on 127.0.0.1 (port 0: any free port) and returns the base URL to give the
     * SDK as vmax.server.
     */
    public String start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handle(socket);
                            }
                        }).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }, "ad-server-stub");
        acceptor.setDaemon(true);
        acceptor.start();
        return "http://127.0.0.1:" + serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
    }

    public List<Request> requests() {
        return new ArrayList<>(requests);
    }

    /**
     * The requests whose path starts with the given prefix.
     */
    public List<Request> requests(String pathPrefix) {
        List<Request> matching = new ArrayList<>();
        for (Request request : requests) {
            if (request.path.startsWith(pathPrefix)) {
                matching.add(request);
            }
        }
        return matching;
    }

    private void handle(Socket socket) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] requestLine = readLine(in).split(" ");
            int contentLength = 0;
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            byte[] bodyBytes = in.readNBytes(contentLength);
            String target = requestLine[1];
            int q = target.indexOf('?');
            String path = q < 0 ? target : target.substring(0, q);
            String query = q < 0 ? "" : target.substring(q + 1);
            String body = new String(bodyBytes, StandardCharsets.UTF_8);
            Map<String, String> params = parseForm(query);
            params.putAll(parseForm(body));
            Request request = new Request(requestLine[0], path, query, body, params);
            requests.add(request);
            respond(s.getOutputStream(), request);
        } catch (Exception e) {
            // a client that went away (a cancelled request) needs no answer
        }
    }

    private void respond(OutputStream out, Request request) throws IOException, InterruptedException {
        int status = 200;
        Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        String spotId = request.path.endsWith("/getad.php") ? request.params.get("zoneid")
                : request.path.endsWith("/vmap.php") ? request.params.get("vmapid") : null;
        if (spotId != null) {
            String spot = spotId + ("1".equals(request.params.get("backup")) ? "-backup" : "");
            File headerFile = new File(adsDir, spot + ".headers");
            File bodyFile = new File(adsDir, spot + ".body");
            if (headerFile.isFile()) {
                for (String line : Files.readAllLines(headerFile.toPath(), StandardCharsets.UTF_8)) {
                    int colon = line.indexOf(':');
                    if (colon <= 0) {
                        continue;
                    }
                    String name = line.substring(0, colon).trim();
                    String value = line.substring(colon + 1).trim();
                    if (name.equals("Status")) {
                        status = Integer.parseInt(value);
                    } else if (name.equals("Delay-Ms")) {
                        Thread.sleep(Long.parseLong(value));
                    } else {
                        headers.put(name, value);
                    }
                }
            }
            if (bodyFile.isFile()) {
                body = Files.readAllBytes(bodyFile.toPath());
            }
        } else if (request.path.endsWith("/getad.php") && request.params.containsKey("spc")) {
            StringBuilder ads = new StringBuilder();
            for (String packageName : request.params.get("spc").split(",")) {
                File adFile = new File(adsDir, "spc/" + packageName + ".json");
                if (adFile.isFile()) {
                    ads.append(ads.length() == 0 ? "{" : ",").append('"').append(packageName).append("\":")
                            .append(new String(Files.readAllBytes(adFile.toPath()), StandardCharsets.UTF_8).trim());
                }
            }
            body = ads.length() == 0 ? body : ads.append('}').toString().getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(adsDir, request.path);
            if (file.isFile() && file.getCanonicalPath().startsWith(adsDir.getCanonicalPath())) {
                body = Files.readAllBytes(file.toPath());
            }
        }
        if (!headers.containsKey("Content-Type")) {
            headers.put("Content-Type", "text/html; charset=UTF-8");
        }
        StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : " Error") + "\r\n");
        for (Map.Entry<String, String> header : headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(body);
        out.flush();
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) {
            if (c != '\r') {
                line.write(c);
            }
        }
        return line.toString(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
