/*
 * Stand-in for the app's PHP backend (the ".../domino_new/php/<script>.php" scripts), which cannot be had here.
 * A JDK HttpServer on the loopback address keeps its data in an in-memory H2 database seeded from
 * stubs/backend/seed.sql and serves placeholder media from stubs/backend/media. The app reaches it through the
 * JVM's HTTP proxy setting, so it answers by the request's path whatever the host; a script is accepted with
 * and without a trailing "/". Pushes go to an outbox that the caller hands to the push stand-in.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendStandIn {
    private final Connection db;
    private final HttpServer server;
    private final List<String[]> outbox = new ArrayList<>();

    private BackendStandIn(int port) throws Exception {
        db = DriverManager.getConnection("jdbc:h2:mem:;NON_KEYWORDS=USER");
        db.createStatement().execute("RUNSCRIPT FROM 'stubs/backend/seed.sql'");
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static BackendStandIn start(int port) {
        try {
            return new BackendStandIn(port);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        try {
            db.close();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /** Removes and returns the pushes made so far, each {token, title, message}. */
    public synchronized List<String[]> takeOutbox() {
        List<String[]> taken = new ArrayList<>(outbox);
        outbox.clear();
        return taken;
    }

    /** Runs SQL on the stand-in's database: the rows of a SELECT as strings, an empty list otherwise. */
    public synchronized List<List<String>> query(String sql, Object... params) {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            List<List<String>> rows = new ArrayList<>();
            if (ps.execute()) {
                ResultSet rs = ps.getResultSet();
                int n = rs.getMetaData().getColumnCount();
                while (rs.next()) {
                    List<String> row = new ArrayList<>();
                    for (int i = 1; i <= n; i++) {
                        row.add(rs.getString(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    private String one(String sql, Object... params) {
        List<List<String>> rows = query(sql, params);
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/$", "");
        byte[] body;
        String type = "text/plain; charset=utf-8";
        int code = 200;
        try {
            if (path.endsWith(".php")) {
                String answer = answer(path.replaceFirst("^/domino_new/php/", ""),
                        form(new String(ex.getRequestBody().readAllBytes(), UTF_8)));
                if (answer == null) {
                    answer = "";
                } else if (answer.startsWith("{")) {
                    type = "application/json; charset=utf-8";
                }
                body = answer.getBytes(UTF_8);
            } else {
                Path file = Paths.get("stubs/backend/media" + path.replaceFirst("^/(media|domino_new/php/media_files)/", "/"));
                if (!Files.isRegularFile(file)) {
                    throw new FileNotFoundException(path);
                }
                body = Files.readAllBytes(file);
                type = URLConnection.guessContentTypeFromName(path);
                type = type == null ? "application/octet-stream" : type;
            }
        } catch (FileNotFoundException e) {
            code = 404;
            body = ("NOT FOUND " + path).getBytes(UTF_8);
        } catch (RuntimeException e) {
            code = 500;
            body = String.valueOf(e).getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static Map<String, String> form(String s) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, i), UTF_8), URLDecoder.decode(pair.substring(i + 1), UTF_8));
            }
        }
        return fields;
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    private String answer(String script, Map<String, String> f) throws FileNotFoundException {
        switch (script) {
            case "abc.php":
                return one("SELECT COUNT(*) FROM app_version WHERE av_code=?", f.get("version")).equals("0") ? "1" : "0";
            case "register.php":
                if (one("SELECT u_mobile FROM user WHERE u_mobile=?", f.get("phone")) != null) {
                    return "EXISTS";
                }
                query("INSERT INTO user VALUES(?,?,?,?,0,(SELECT 'P'||(COUNT(*)+1) FROM user))",
                        f.get("phone"), f.get("name"), f.get("password"), f.get("regid"));
                return "SUCCESS";
            case "login_test.php": {
                String phone = f.get("phone"), password = f.get("password");
                if (empty(phone) || empty(password)) {
                    return "2";
                }
                String stored = one("SELECT u_password FROM user WHERE u_mobile=?", phone);
                if (stored == null) {
                    return "0";
                } else if (!stored.equals(password)) {
                    return "1";
                }
                if (!empty(f.get("regid"))) {
                    query("UPDATE user SET u_token=? WHERE u_mobile=?", f.get("regid"), phone);
                }
                return "3";
            }
            case "get_p_id.php":
                return one("SELECT u_p_id FROM user WHERE u_mobile=?", f.get("user_id"));
            case "get_all_firms.php":
                return json(query("SELECT fm_id, fm_name, fm_km, fm_logos FROM firm ORDER BY fm_id"),
                        "fm_id", "fm_name", "fm_km", "fm_logos");
            case "firm_selection.php": {
                query("DELETE FROM firm_selection WHERE fs_user=?", f.get("user_id"));
                Matcher ids = Pattern.compile("[^\\[\\]\",\\s]+").matcher(f.get("firm_ids"));
                while (ids.find()) {
                    query("INSERT INTO firm_selection VALUES(?,?,?)", f.get("user_id"), ids.group(), f.get("p_id"));
                }
                return "OK";
            }
            case "get_bonus_gift.php":
                return json(query("SELECT fm_id, fm_bonus, COALESCE(fm_gift,'0') FROM firm_selection JOIN firm ON fm_id=fs_firm"
                        + " WHERE fs_user=? ORDER BY fm_id", f.get("user_id")), "firm", "bonus", "gift");
            case "get_wallet_data.php":
                return one("SELECT u_balance FROM user WHERE u_mobile=?", f.get("user_id"));
            case "firm_data.php":
                return one("SELECT fm_share FROM firm WHERE fm_id=?", f.get("firm_id"));
            case "phone_number_validation.php": {
                List<List<String>> rows = query("SELECT u_token, u_name FROM user WHERE u_mobile=?", f.get("phone_code"));
                return rows.isEmpty() ? "NO NUMBER" : rows.get(0).get(0) == null ? "NO TOKEN" : rows.get(0).get(1);
            }
            case "transaction_pgms.php": {
                String to = f.get("to_phone"), me = f.get("my_phone");
                int amount = Integer.parseInt(f.get("amount"));
                String balance = one("SELECT u_balance FROM user WHERE u_mobile=? AND u_password=?", me, f.get("pin"));
                if (balance == null || one("SELECT u_mobile FROM user WHERE u_mobile=?", to) == null
                        || Integer.parseInt(balance) < amount) {
                    return "FAILED";
                }
                query("UPDATE user SET u_balance=u_balance-? WHERE u_mobile=?", amount, me);
                query("UPDATE user SET u_balance=u_balance+? WHERE u_mobile=?", amount, to);
                return "successfully";
            }
            case "send_pushnotification.php":
            case "fcmsa/send_pushnotification.php": {
                String token = one("SELECT u_token FROM user WHERE u_mobile=?", f.get("user"));
                if (token == null) {
                    return "NO TOKEN";
                }
                outbox.add(new String[]{token, f.get("type"), f.get("message")});
                return "SENT 1";
            }
            case "message_status_new.php":
                query("INSERT INTO message_status VALUES(?,?,?)", f.get("user_id"), f.get("status"), f.get("message"));
                return "1".equals(f.get("status")) ? "LIKED" : "UNLIKED";
            default:
                throw new FileNotFoundException(script);
        }
    }

    private static String json(List<List<String>> rows, String... keys) {
        StringJoiner data = new StringJoiner(",", "{\"data\":[", "]}");
        for (List<String> row : rows) {
            StringJoiner item = new StringJoiner(",", "{", "}");
            for (int i = 0; i < keys.length; i++) {
                item.add("\"" + keys[i] + "\":\"" + row.get(i).replace("\\", "\\\\").replace("\"", "\\\"") + "\"");
            }
            data.add(item.toString());
        }
        return data.toString();
    }

    public static void main(String[] args) {
        System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 8089).port());
    }
}
