/*
 * Stand-in for the mask/compliance server (a game's server, not rebuilt here).
 * POST /compliance/encrypt with {"app_id": ..., "datas": "<JSON array as a string>"}, each entry
 * {"raw": ..., "data_type": ...}, answers {"code":0,"message":"","data":{"datas":[{"enc","data_type"}]}}
 * in the request's order, each enc the SHA-256 of its raw in hex. A body it can't read gets code 1.
 * Start: java stubs/MaskServer.java [port]   (default 8080; 0 picks a free one)
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MaskServer {
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Mask server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/compliance/encrypt", MaskServer::encrypt);
        server.start();
        return server;
    }

    private static void encrypt(HttpExchange exchange) throws IOException {
        String answer;
        try {
            Map<?, ?> request = (Map<?, ?>) new Json(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).read();
            List<?> datas = (List<?>) new Json((String) request.get("datas")).read();
            StringBuilder out = new StringBuilder();
            for (Object item : datas) {
                Map<?, ?> data = (Map<?, ?>) item;
                if (out.length() > 0) out.append(',');
                out.append("{\"enc\":\"").append(sha256((String) data.get("raw")))
                        .append("\",\"data_type\":").append(((Number) data.get("data_type")).intValue()).append('}');
            }
            answer = "{\"code\":0,\"message\":\"\",\"data\":{\"datas\":[" + out + "]}}";
        } catch (Exception e) {
            answer = "{\"code\":1,\"message\":\"bad request body\",\"data\":null}";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    /** The enc of a raw value. */
    public static String sha256(String raw) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(raw.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /** A small JSON reader: objects to maps, arrays to lists, numbers to doubles. */
    private static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object read() {
            Object value = value();
            skipSpace();
            if (i != s.length()) throw new IllegalArgumentException("trailing text at " + i);
            return value;
        }

        private Object value() {
            skipSpace();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                if (!eat('}')) {
                    do {
                        skipSpace();
                        String key = string();
                        skipSpace();
                        expect(':');
                        map.put(key, value());
                        skipSpace();
                    } while (eat(','));
                    expect('}');
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                if (!eat(']')) {
                    do {
                        list.add(value());
                        skipSpace();
                    } while (eat(','));
                    expect(']');
                }
                return list;
            }
            if (c == '"') return string();
            int start = i;
            while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            switch (word) {
                case "true": return true;
                case "false": return false;
                case "null": return null;
                default: return Double.parseDouble(word);
            }
        }

        private String string() {
            expect('"');
            StringBuilder sb = new StringBuilder();
            for (char c; (c = s.charAt(i++)) != '"'; ) {
                if (c != '\\') {
                    sb.append(c);
                    continue;
                }
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': sb.append('\n'); break;
                    case 't': sb.append('\t'); break;
                    case 'r': sb.append('\r'); break;
                    case 'b': sb.append('\b'); break;
                    case 'f': sb.append('\f'); break;
                    case 'u': sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                    default: sb.append(e);
                }
            }
            return sb.toString();
        }

        private void skipSpace() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++;
        }

        private boolean eat(char c) {
            skipSpace();
            if (i < s.length() && s.charAt(i) == c) {
                i++;
                return true;
            }
            return false;
        }

        private void expect(char c) {
            if (!eat(c)) throw new IllegalArgumentException("expected " + c + " at " + i);
        }
    }
}
