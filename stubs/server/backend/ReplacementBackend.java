package backend;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ralvavan.dp.connection.error.ConnectionError.ConnectionErrorType;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Replacement backend: stands in for the publisher's kiosk server that ConnectionHelper talks to.
 * JDK HttpServer on 127.0.0.1 serving the core endpoint (sealed requests and
 * answers, see Envelope), media (issue and title images), the image service and issue packages from
 * the files in stubs/server/data. Tests use shared(); the start command runs main().
 */
public final class ReplacementBackend {

    public static final int DEFAULT_PORT = 8642;
    static final Path DATA = Path.of(System.getProperty("dpconnection.server_data", "stubs/server/data"));

    private static ReplacementBackend sShared;

    private final Gson _gson = new GsonBuilder().disableHtmlEscaping().create();
    private final BackendState _state;
    private final PrivateKey _serverKey;
    private final PublicKey _applicationKey;
    private HttpServer _server;
    private int _port;

    private ReplacementBackend(int port) throws Exception {
        _port = port;
        _state = new BackendState(DATA);
        _serverKey = Envelope.privateKey(Files.readString(DATA.resolve("keys/server-private.pem")));
        _applicationKey = Envelope.publicKey(Files.readString(DATA.resolve("keys/app-public.pem")));
    }

    /** Starts the backend once per JVM on a free port and points ConnectionHelper at it. */
    public static synchronized ReplacementBackend shared() {
        if (sShared == null) {
            try {
                sShared = new ReplacementBackend(0);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            sShared.start();
            String base = sShared.baseUrl();
            System.setProperty("dpconnection.url_debug", base + "applicationController.php");
            System.setProperty("dpconnection.media_url_debug", base + "media/");
            System.setProperty("dpconnection.kyashu_url_debug", base + "wsapi/ImageDownload.php");
        }
        return sShared;
    }

    public static void main(String[] args) throws Exception {
        ReplacementBackend backend = new ReplacementBackend(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        backend.start();
        System.out.println("Replacement backend at " + backend.baseUrl());
    }

    /** Starts (again) on the same port. */
    public synchronized void start() {
        try {
            _server = HttpServer.create(new InetSocketAddress("127.0.0.1", _port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // With port 0 the system picks a free port, and reading it back here makes baseUrl and any
        // later start() use that same port.
        _port = _server.getAddress().getPort();
        _state.setBaseUrl(baseUrl());
        _server.createContext("/applicationController.php", exchange -> reply(exchange, 200, core(exchange), "application/json"));
        _server.createContext("/media/", exchange -> image(exchange, media(exchange.getRequestURI().getPath().substring("/media/".length()))));
        _server.createContext("/wsapi/ImageDownload.php", exchange -> image(exchange, query(exchange).get("id")));
        _server.createContext("/packages/", exchange -> {
            String name = exchange.getRequestURI().getPath().substring("/packages/".length());
            _state.awaitPackages();
            byte[] zip = name.endsWith(".zip") ? issuePackage(name.substring(0, name.length() - 4)) : null;
            reply(exchange, zip != null ? 200 : 404, zip != null ? zip : new byte[0], "application/zip");
        });
        _server.setExecutor(Executors.newCachedThreadPool());
        _server.start();
    }

    public synchronized void stop() {
        _server.stop(0);
    }

    public BackendState state() {
        return _state;
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + _port + "/";
    }

    // Core endpoint -----------------------------------------------------------------------------

    /**
     * The body is "&appCertificate=..&deviceId=..&locale=..&country=..&data=..&version=..", values not
     * URL-encoded; data is Base64 of {"crypt","crypted","envKey"} (each Base64).
     */
    @SuppressWarnings("unchecked")
    private byte[] core(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        BackendState.Answer answer;
        try {
            Base64.Decoder base64 = Base64.getDecoder();
            Map<String, String> sealed = _gson.fromJson(new String(base64.decode(form.get("data")), StandardCharsets.UTF_8), Map.class);
            String request = Envelope.open(_serverKey, base64.decode(sealed.get("crypt")), base64.decode(sealed.get("crypted")), base64.decode(sealed.get("envKey")));
            answer = _state.answer(form.get("appCertificate"), form.get("locale"), _gson.fromJson(request, Map.class));
        } catch (RuntimeException e) {
            // A runtime failure while decoding or opening the request, such as a missing data
            // field or bad JSON, gives a MalformedDataError status with no data instead of an
            // error response.
            answer = new BackendState.Answer(ConnectionErrorType.MalformedDataError, null);
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", answer.status.getConnectionError());
        result.put("message", answer.message);
        Map<String, Object> response = new LinkedHashMap<>();
        response.put("result", result);
        if (answer.data != null) {
            try {
                byte[][] seal = Envelope.seal(_applicationKey, _gson.toJson(answer.data));
                Base64.Encoder base64 = Base64.getEncoder();
                response.put("data", Map.of("crypt", base64.encodeToString(seal[0]),
                        "seal", Map.of("crypted", base64.encodeToString(seal[1]), "envKey", base64.encodeToString(seal[2]))));
            } catch (Exception e) {
                throw new IOException(e);
            }
        }
        return _gson.toJson(response).getBytes(StandardCharsets.UTF_8);
    }

    // Files -------------------------------------------------------------------------------------

    /** "title/<titleId>" or "<issueId>/<thumbnail|thumbnail/low|preview|summary>": the image's id. */
    private static String media(String path) {
        String[] parts = path.split("/");
        return parts[0].equals("title") && parts.length > 1 ? parts[1] : parts[0];
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getQuery();
        for (String pair : raw != null ? raw.split("&") : new String[0]) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                query.put(pair.substring(0, equals), pair.substring(equals + 1));
            }
        }
        return query;
    }

    private static void image(HttpExchange exchange, String id) throws IOException {
        Path file = id != null && id.matches("[\\w.-]+") ? DATA.resolve("images/" + id + ".png") : null;
        boolean found = file != null && Files.isRegularFile(file);
        reply(exchange, found ? 200 : 404, found ? Files.readAllBytes(file) : new byte[0], "image/png");
    }

    /** The zipped files of data/issues/<id>, or null when there is no such issue. */
    static byte[] issuePackage(String issueId) {
        Path folder = DATA.resolve("issues/" + issueId);
        try {
            return issueId.matches("[\\w.-]+") && Files.isDirectory(folder) ? zip(folder) : null;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void reply(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The files under data/issues/<id>, zipped in name order with a fixed time. */
    private static byte[] zip(Path folder) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> files = Files.walk(folder)) {
            for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                ZipEntry entry = new ZipEntry(folder.relativize(file).toString().replace('\\', '/'));
                entry.setTime(315532800000L);
                zip.putNextEntry(entry);
                zip.write(Files.readAllBytes(file));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
