package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the servers that the app calls and that can't be had here, on ports 80 and 443 (HTTPS,
 * with the key pair that the build makes and the tests trust) of 127.0.0.1 (stubs/hosts maps their names there for the JVM):
 * - the ads server: the banner that stubs/data/banners.txt holds for an app and source, and its image;
 * - the app's backend: log_access.php and token.php, over HTTPS only, record what they receive (in {@link #RECEIVED});
 *   the ticket check, by barcode or by QR code, computed by MillionDay's rules from
 *   stubs/data/tickets.txt and the draws in stubs/data/draws.txt;
 * - the results portal: the start page, saying whether the version asked for is the newest
 *   that stubs/data/portal.properties names.
 * Its data is read at each request from {@link #dataDir}.
 */
public final class StubServer {

    // per path, the query parameters of each request received by log_access.php and token.php
    public static final Map<String, List<Map<String, String>>> RECEIVED = new ConcurrentHashMap<>();

    public static Path dataDir = Paths.get("stubs", "data");

    private static final long[] PRIZE_PER_EURO = {0, 0, 2, 50, 1_000, 1_000_000};
    private static final String TICKET = "scontrinoMillionDay";

    private static HttpServer server;
    private static HttpsServer tlsServer;

    // starts the servers once; a second start, or one while the port is taken by an earlier start, does nothing
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
            tlsServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        } catch (BindException alreadyStarted) {
            return;
        }
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("javax.net.ssl.trustStore")))) {
            char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
            KeyStore keys = KeyStore.getInstance("PKCS12");
            keys.load(in, password);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keys, password);
            SSLContext tls = SSLContext.getInstance("TLS");
            tls.init(keyManagers.getKeyManagers(), null, null);
            tlsServer.setHttpsConfigurator(new HttpsConfigurator(tls));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/", StubServer::handle);
        tlsServer.createContext("/", StubServer::handle);
        server.start();
        tlsServer.start();
    }

    // the network goes down: the servers stop until the next start
    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            tlsServer.stop(0);
            server = null;
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
        int status = 200;
        String type = "application/json";
        byte[] body;
        try {
            if (host.equals("www.ads-server.example") && path.equals("/advbanner/AdvBannerByNomeAppESource.aspx")) {
                body = banner(query.get("nome_app"), query.get("source")).toString().getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("www.ads-server.example") && path.startsWith("/public/lottomania/images/advbanner/")) {
                Path image = dataDir.resolve("images").resolve(Paths.get(path).getFileName().toString());
                type = "image/png";
                body = Files.exists(image) ? Files.readAllBytes(image) : null;
            } else if (host.equals("www.app-backend.example") && exchange instanceof HttpsExchange
                    && (path.endsWith("/user/log_access.php") || path.endsWith("/user/token.php"))) {
                RECEIVED.computeIfAbsent(path, p -> new CopyOnWriteArrayList<>()).add(query);
                body = "{\"esito\":\"OK\"}".getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("www.app-backend.example") && path.endsWith("/ticket/verify.php")) {
                body = ("MILLIONDAY".equals(query.get("gioco"))
                        ? check(query.get("barcode"))
                        : new JSONObject().put("esito", "KO").put("messaggio", "Gioco non gestito"))
                        .toString().getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("www.app-backend.example") && path.endsWith("/ticket/qrcode.php")) {
                String qrcode = String.valueOf(query.get("qrcode")).replace("l8i.it/?", "");
                body = check(qrcode.substring(0, Math.min(17, qrcode.length()))).toString().getBytes(StandardCharsets.UTF_8);
            } else if (host.equals("www.results-portal.example") && path.equals("/apps/android/rentalix/")) {
                type = "text/html; charset=UTF-8";
                body = startPage(query.get("version")).getBytes(StandardCharsets.UTF_8);
            } else {
                body = null;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        if (body == null) {
            status = 404;
            body = "Not found".getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
        }
        try (InputStream in = exchange.getRequestBody()) {
            in.readAllBytes();
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static JSONObject banner(String app, String source) throws IOException, JSONException {
        JSONObject json = new JSONObject()
                .put("id_advbanner", "0").put("source_advbanner", source).put("image_advbanner", "NULL")
                .put("is_link", "FALSE").put("enabled_advbanner", "FALSE").put("app_advbanner", app)
                .put("available_advbanner", "FALSE");
        for (String[] row : rows("banners.txt")) {
            if (row[0].equals(app) && row[1].equals(source)) {
                json.put("id_advbanner", row[2]).put("image_advbanner", row[3]).put("is_link", row[4])
                        .put("enabled_advbanner", row[5]).put("available_advbanner", "TRUE");
            }
        }
        return json;
    }

    // the outcome of a ticket by MillionDay's rules: five numbers from 1 to 55 drawn twice a day;
    // 2, 3, 4 or 5 numbers of a cinquina among those drawn win 2, 50, 1,000 or 1,000,000 euro per euro staked
    private static JSONObject check(String code) throws IOException, JSONException {
        JSONObject json = new JSONObject().put("esito", "OK").put("tipo", TICKET).put("numeriEstratti", new JSONArray());
        JSONObject win = new JSONObject().put("ricevitoria", JSONObject.NULL);
        json.put("vincita", win);
        String[] ticket = null;
        for (String[] row : rows("tickets.txt")) {
            if (row[0].equals(code)) {
                ticket = row;
            }
        }
        if (ticket == null) {
            return json.put("messaggio", "Scontrino non trovato");
        }
        if (!ticket[4].equals("-")) {
            win.put("ricevitoria", ticket[4]);
        }
        String[] cinquine = ticket[5].split(";");
        long stake = Long.parseLong(ticket[3]);
        JSONObject details = new JSONObject().put("scontrino", code).put("importoTotale", ticket[3])
                .put("tipoGioco", "MillionDay").put("tipoModalita", cinquine.length > 1 ? "PLURIMA" : "CLASSICA")
                .put("dataEstrazione", ticket[1]).put("progGiornaliero", Integer.parseInt(ticket[2]));
        if (cinquine.length > 1) {
            JSONArray panels = new JSONArray();
            for (String cinquina : cinquine) {
                panels.put(new JSONObject().put("numeri", numbers(cinquina)));
            }
            details.put("cinquine", panels).put("numeroCinquine", String.valueOf(cinquine.length));
        } else {
            details.put("numeri", numbers(cinquine[0]));
        }
        json.put(TICKET, details);

        LocalDate newest = null;
        String drawn = null;
        for (String[] draw : rows("draws.txt")) {
            LocalDate date = LocalDate.parse(draw[0]);
            newest = newest == null || date.isAfter(newest) ? date : newest;
            if (draw[0].equals(ticket[1]) && draw[1].equals(ticket[2])) {
                drawn = draw[2];
            }
        }
        if (newest != null && ChronoUnit.DAYS.between(LocalDate.parse(ticket[1]), newest) > 60) {
            return json.put("messaggio", "ERRORE_SCONTRINO_VECCHIO");
        }
        if (drawn == null) {
            return json.put("messaggio", "ERRORE_CONCORSO_NON_ESTRATTO");
        }
        JSONArray drawnNumbers = numbers(drawn);
        json.put("numeriEstratti", drawnNumbers);
        long prize = 0;
        for (String cinquina : cinquine) {
            int matches = 0;
            JSONArray played = numbers(cinquina);
            for (int i = 0; i < played.length(); i++) {
                for (int j = 0; j < drawnNumbers.length(); j++) {
                    matches += played.getInt(i) == drawnNumbers.getInt(j) ? 1 : 0;
                }
            }
            prize += stake / cinquine.length * PRIZE_PER_EURO[matches];
        }
        win.put("importoVincita", String.valueOf(prize));
        return json.put("messaggio", prize > 0 ? "VINCENTE" : "PERDENTE");
    }

    private static String startPage(String version) throws IOException {
        Properties portal = new Properties();
        try (InputStream in = Files.newInputStream(dataDir.resolve("portal.properties"))) {
            portal.load(in);
        }
        String newest = portal.getProperty("ultima_versione");
        String text = newest.equals(version)
                ? "Hai l'ultima versione dell'app (" + version + ")."
                : "&Egrave; disponibile la versione " + newest + ": aggiorna l'app.";
        return "<html><body><h1>Verifica MillionDay</h1><p>" + text + "</p></body></html>";
    }

    private static JSONArray numbers(String list) {
        JSONArray array = new JSONArray();
        for (String number : list.trim().split("\\s+")) {
            array.put(Integer.parseInt(number));
        }
        return array;
    }

    private static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(dataDir.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) {
                rows.add(line.split("\\|"));
            }
        }
        return rows;
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return query;
    }
}
