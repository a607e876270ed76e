package provider;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;

/**
 * Stand-in for the provider's auth and balance server, which can't be had here. It serves, on
 * loopback, what its JSON table (stubs/provider/table.json) holds:
 * POST /auth answers the settings of the request's operator code ("opc") with status 200, or
 * another status and a message for an operator that the table lacks; GET /balance?pin=N answers
 * that account's balance as plain text, or a short error text.
 */
public class ProviderServer {

	private final HttpServer server;
	private final JSONObject table;

	/** Port 0 takes a free one; see getPort(). */
	public ProviderServer(int port, Path tableFile) throws Exception {
		table = new JSONObject(new String(Files.readAllBytes(tableFile), StandardCharsets.UTF_8));
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/auth", this::auth);
		server.createContext("/balance", this::balance);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void auth(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			send(exchange, 405, "POST only");
			return;
		}
		try {
			String opc = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
					StandardCharsets.UTF_8)).optString("opc");
			JSONObject operator = table.getJSONObject("operators").optJSONObject(opc);
			JSONObject answer = new JSONObject();
			if (operator != null) {
				answer.put("status", 200).put("data", operator);
			} else {
				answer.put("status", 403).put("message", "Operator " + opc + " is not served");
			}
			send(exchange, 200, answer.toString());
		} catch (Exception e) {
			send(exchange, 400, e.toString());
		}
	}

	private void balance(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String pin = query != null && query.startsWith("pin=") ? query.substring(4) : "";
		String balance = table.optJSONObject("balances").optString(pin, null);
		send(exchange, balance != null ? 200 : 404, balance != null ? balance : "unknown account");
	}

	private static void send(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
