// Stand-in for the signing API (the e-signature server holding the documents), which can't be had here.
// java stubs/SigningApiStub.java <port> <token> <nik> <passphrase> <documents-file>, a document a line: id,status,content

import com.sun.net.httpserver.*;
import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.*;
import java.util.*;

public class SigningApiStub {

    public static void main(String[] args) throws Exception {
        // id -> {id, status, content} of the documents not signed yet; the server's one thread serves all requests.
        Map<String, String[]> waiting = new LinkedHashMap<>();
        for (String line : Files.readAllLines(Path.of(args[4]))) {
            String[] document = line.split(",", 3);
            if (!line.isBlank()) {
                waiting.put(document[0], document);
            }
        }
        PrivateKey key = KeyPairGenerator.getInstance("RSA").generateKeyPair().getPrivate();

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/api/documents", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            String method = exchange.getRequestMethod();
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!("Bearer " + args[1]).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                send(exchange, 401, "{\"error\":\"invalid token\"}");
            } else if (method.equals("GET") && path.length == 3) {
                String status = parse(exchange.getRequestURI().getRawQuery()).get("status");
                StringJoiner list = new StringJoiner(",", "[", "]");
                for (String[] document : waiting.values()) {
                    if (document[1].equals(status)) {
                        list.add("{\"id\":\"" + document[0] + "\",\"status\":" + status + "}");
                    }
                }
                send(exchange, 200, list.toString());
            } else if (!method.equals("POST") || path.length != 5 || !path[4].equals("sign")) {
                send(exchange, 404, "{\"error\":\"not found\"}");
            } else if (!args[2].equals(form.get("nik")) || !args[3].equals(form.get("passphrase"))) {
                send(exchange, 403, "{\"error\":\"wrong nik or passphrase\"}");
            } else if (!waiting.containsKey(path[3])) {
                send(exchange, 404, "{\"error\":\"no unsigned document\"}");
            } else {
                try {
                    Signature signature = Signature.getInstance("SHA256withRSA");
                    signature.initSign(key);
                    signature.update(waiting.remove(path[3])[2].getBytes(StandardCharsets.UTF_8));
                    send(exchange, 200, "{\"id\":\"" + path[3] + "\",\"signature\":\""
                            + Base64.getEncoder().encodeToString(signature.sign()) + "\"}");
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }
        });
        server.start();
        System.out.println("Signing API stand-in listening on 127.0.0.1:" + args[0]);
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            String[] field = (pair + "=").split("=", 3);
            fields.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8), URLDecoder.decode(field[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
