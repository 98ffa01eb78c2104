/*
 * Stand-in for the app's server, which can't be had here. It answers request 10106, the photo upload of
 * account verification, from the data in stubs/members.properties, using the app's own CryptoHelper for the
 * protocol's encrypted fields, and keeps the photos in target/uploads.
 */
package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

import com.quasarix.otoreport.library.CryptoHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.lang.module.ModuleDescriptor.Version;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.GeneralSecurityException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UploadServer {
    private static final Pattern PART = Pattern.compile(" name=\"([^\"]*)\".*?\r\n\r\n(.*)\r\n", Pattern.DOTALL);
    private static final Properties data = new Properties();
    private static final CryptoHelper crypto = new CryptoHelper();

    public static HttpServer start(int port) throws IOException {
        try (FileReader reader = new FileReader("stubs/members.properties")) {
            data.load(reader);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", UploadServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]));
    }

    /** A member's key, nama, saldo, komisi, poin and flashnews; null for an unknown id. */
    public static String[] member(String id) {
        String member = data.getProperty("member." + id);
        return member == null ? null : member.split(";");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        // the parts as ISO-8859-1 text, so that the photo's bytes stay as they are
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String body = new String(exchange.getRequestBody().readAllBytes(), ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split(Pattern.quote("--" + type.substring(type.indexOf("boundary=") + 9)))) {
            Matcher field = PART.matcher(part);
            if (field.find()) {
                fields.put(field.group(1), field.group(2));
            }
        }
        byte[] reply = answer(fields).getBytes("UTF-8");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private static String answer(Map<String, String> fields) throws IOException {
        String id = decrypt(fields.get("userid"), "");
        String[] member = member(id);
        if (member == null || !id.equals(decrypt(fields.get("imei"), member[0]))) {
            return json("0001", "04", "0101", encrypt("Sesi Berakhir"), "0102", encrypt("Silakan login kembali."));
        }
        String version = fields.get("appversion"), minimum = data.getProperty("minVersion");
        if (Version.parse(version).compareTo(Version.parse(minimum)) < 0) {
            return json("0101", encrypt("Update Aplikasi"), "0102",
                    encrypt("Versi " + version + " tidak didukung lagi, minimal versi " + minimum + "."), "0103", encrypt("Update"));
        }
        String photoCase = fields.get("casefoto"), code = "00", message = "Foto <b>" + photoCase + "</b> diterima.";
        if (photoCase.equals("idcard") && !fields.get("nomorktp").matches("\\d{16}")) {
            code = "01";
            message = "Nomor KTP harus 16 angka.";
        } else {
            Files.createDirectories(Paths.get("target/uploads"));
            Files.write(Paths.get("target/uploads", id + "-" + photoCase.replaceAll("\\W", "_") + ".jpg"),
                    fields.get("file").getBytes(ISO_8859_1));
        }
        return json("0001", code, "saldo", member[2], "komisi", member[3], "poin", member[4], "nama", member[1],
                "flashnews", member[5], "0011", encrypt(message));
    }

    private static String decrypt(String hex, String key) {
        try {
            return new String(crypto.decrypt(hex, key), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static String encrypt(String text) throws IOException {
        try {
            return CryptoHelper.bytesToHex(crypto.encrypt(text, ""));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String json(String... pairs) {
        StringBuilder json = new StringBuilder();
        for (int i = 0; i < pairs.length; i += 2) {
            json.append(i == 0 ? "{\"" : ",\"").append(pairs[i]).append("\":\"").append(pairs[i + 1]).append('"');
        }
        return json.append('}').toString();
    }
}
