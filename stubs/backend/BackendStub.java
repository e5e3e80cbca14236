/*
 * Stand-in for the Otoreport backend server, which can't be had here: a small HTTP server on this
 * machine that takes the app's form posts, decrypts their fields with the app's CryptoHelper and
 * answers from stubs/backend.json (members, deletion terms, lowest app version). Deletion requests
 * are kept in memory. GET serves files of stubs/ (the image of an image alert).
 * Start: mvn -q test-compile exec:java -Dexec.mainClass=backend.BackendStub -Dexec.classpathScope=test
 */
package backend;

import com.quasarix.otoreport.library.CryptoHelper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class BackendStub {

    public static final int PORT = 8911;

    public final JSONObject data;
    public final Map<String, String> deletionRequests = new HashMap<>();
    private final CryptoHelper crypt = new CryptoHelper();
    private HttpServer server;

    public BackendStub() throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/backend.json")), StandardCharsets.UTF_8));
    }

    public static void main(String[] args) throws Exception {
        new BackendStub().start();
        System.out.println("backend stand-in on http://127.0.0.1:" + PORT + "/");
    }

    public BackendStub start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) {
        try {
            byte[] body;
            if (ex.getRequestMethod().equals("GET")) {
                body = Files.readAllBytes(Paths.get("stubs", Paths.get(ex.getRequestURI().getPath()).getFileName().toString()));
            } else {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    form.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
                }
                body = answer(form).toString().getBytes(StandardCharsets.UTF_8);
            }
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            ex.close();
        }
    }

    private JSONObject answer(Map<String, String> form) throws Exception {
        String id = decrypt(form.get("1001"), "");
        JSONObject member = id == null ? null : data.getJSONObject("members").optJSONObject(id);
        JSONObject json = new JSONObject();
        if ("txthpsakn".equals(form.get("act"))) {
            if (isOutdated(form)) {
                return json.put("0101", encrypt("Versi aplikasi")).put("0102", encrypt("Versi aplikasi sudah tidak berlaku, perbarui dari Play Store"))
                        .put("0103", encrypt("Perbarui"));
            }
            if (member == null || !id.equals(decrypt(form.get("1011"), member.getString("kunci")))) {
                return json.put("0001", "04").put("0101", encrypt("Sesi berakhir")).put("0102", encrypt("Silakan login kembali"));
            }
            for (String key : new String[]{"nama", "saldo", "komisi", "poin", "flashnews"}) {
                json.put(key, member.getString(key));
            }
            return json.put("desc", data.getString("desc"));
        }
        if ("reqhpsakn".equals(form.get("act"))) {
            String note = decrypt(form.get("3001"), "");
            String reason = member == null ? "Member tidak dikenal"
                    : note == null || note.isEmpty() ? "Alasan wajib diisi"
                    : deletionRequests.containsKey(id) ? "Permintaan hapus akun " + id + " sudah diajukan dan sedang diproses" : null;
            if (reason != null) {
                return json.put("0001", "01").put("0101", encrypt(reason));
            }
            deletionRequests.put(id, note);
            return json.put("0001", "00").put("0101", encrypt("Permintaan hapus akun <b>" + id + "</b> diterima, diproses dalam 7 hari kerja"));
        }
        return json.put("0001", "01").put("0101", encrypt("Perintah tidak dikenal"));
    }

    private boolean isOutdated(Map<String, String> form) throws Exception {
        String[] min = data.getString("minversion").split("\\.");
        String[] app = {form.get("V1001"), form.get("V1002"), form.get("V1003")};
        for (int i = 0; i < min.length; i++) {
            int c = Integer.compare(Integer.parseInt(app[i]), Integer.parseInt(min[i]));
            if (c != 0) {
                return c < 0;
            }
        }
        return false;
    }

    private String encrypt(String text) throws Exception {
        return CryptoHelper.encode(crypt.encrypt(text, ""));
    }

    private String decrypt(String code, String key) {
        try {
            return new String(crypt.decrypt(code, key), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return null;
        }
    }
}
