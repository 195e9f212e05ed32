/*
 * Stand-in for the app's servers, which can't be had here: my.fennetix.org (profile codes to DNS
 * stamps) and doh.fennetix.org / dns.fennetix.org (the DNS-over-HTTPS filters). It serves HTTPS on
 * 127.0.0.1:443 with the key pair in stand-in.p12; the hosts file beside it points those names
 * here. Its data: zone.txt (the addresses it answers), blocklists.txt (each filter's blocked
 * names), profiles.txt (each profile code's custom filter).
 *
 * Run: java stubs/StandInServer.java stubs
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Loads the zone, profile and block-list files into static maps once in main before the server
 * starts; the two handlers then only read those maps, on threads from the cached pool.
 */
public class StandInServer {

    static Map<String, String> zone;
    static Map<String, List<String>> blocklists = new HashMap<>();
    static Map<String, String> profiles;

    public static void main(String[] args) throws Exception {
        Path dir = Path.of(args[0]);
        zone = pairs(dir.resolve("zone.txt"));
        profiles = pairs(dir.resolve("profiles.txt"));
        for (String line : lines(dir.resolve("blocklists.txt"))) {
            List<String> fields = Arrays.asList(line.split("\\s+"));
            blocklists.put(fields.get(0), fields.subList(1, fields.size()));
        }
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("stand-in.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/apis/devices/get-stamp", StandInServer::stamp);
        server.createContext("/doh/", StandInServer::doh);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Stand-in servers on https://127.0.0.1:443");
    }

    static List<String> lines(Path file) throws IOException {
        return Files.readAllLines(file).stream().map(String::trim)
                .filter(line -> !line.isEmpty() && !line.startsWith("#")).toList();
    }

    static Map<String, String> pairs(Path file) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String line : lines(file)) {
            String[] fields = line.split("\\s+");
            map.put(fields[0], fields[1]);
        }
        return map;
    }

    /**
     * GET /apis/devices/get-stamp?apikey=CODE&device-name=NAME: "sdns://" and the base64url of a
     * DNS-over-HTTPS stamp naming the profile's custom filter; 404 for an unknown code.
     */
    static void stamp(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            String[] pair = param.split("=", 2);
            params.put(pair[0], pair.length < 2 ? "" : URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        String id = profiles.get(params.getOrDefault("apikey", ""));
        if (id == null) {
            send(exchange, 404, "text/plain", "Unknown profile code".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream stamp = new ByteArrayOutputStream();
        stamp.write(new byte[]{0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0});  // DoH, no properties, address or hashes
        for (String field : new String[]{"doh.fennetix.org",
                "/doh/custom-filter/" + id + "/?devicename=" + params.get("device-name")}) {
            byte[] bytes = field.getBytes(StandardCharsets.UTF_8);
            stamp.write(bytes.length);
            stamp.write(bytes);
        }
        String body = "sdns://" + Base64.getUrlEncoder().withoutPadding().encodeToString(stamp.toByteArray());
        send(exchange, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * POST /doh/FILTER (RFC 8484): an A query is answered from the zone, with 0.0.0.0 for a name on
     * the filter's block list, and NXDOMAIN for a name the zone lacks.
     */
    static void doh(HttpExchange exchange) throws IOException {
        String filter = exchange.getRequestURI().getPath().substring("/doh/".length()).replaceAll("/$", "");
        List<String> blocked = blocklists.get(filter);
        // Only POST is served here, so a GET carrying the query in a dns parameter gets 404,
        // unlike RFC 8484, which requires DoH servers to accept both GET and POST.
        if (blocked == null || !exchange.getRequestMethod().equals("POST")) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        byte[] query = exchange.getRequestBody().readAllBytes();
        StringBuilder name = new StringBuilder();
        int end = 12;
        for (int length; (length = query[end] & 0xff) != 0; end += length + 1)
            name.append(name.length() == 0 ? "" : ".").append(new String(query, end + 1, length, StandardCharsets.US_ASCII));
        boolean typeA = query[end + 1] == 0 && query[end + 2] == 1;
        end += 5;
        String host = name.toString().toLowerCase();
        String address = blocked.contains(host) ? "0.0.0.0" : zone.get(host);
        boolean answered = address != null && typeA;
        ByteBuffer answer = ByteBuffer.allocate(end + 16);
        answer.put(query, 0, 2).putShort((short) (address == null ? 0x8183 : 0x8180))
                .putShort((short) 1).putShort((short) (answered ? 1 : 0)).putInt(0)
                .put(query, 12, end - 12);
        if (answered)
            answer.putShort((short) 0xc00c).putShort((short) 1).putShort((short) 1).putInt(60)
                    .putShort((short) 4).put(InetAddress.getByName(address).getAddress());
        send(exchange, 200, "application/dns-message", Arrays.copyOf(answer.array(), answer.position()));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
