// Stand-in for the game's server, on loopback: the calls PayActivity makes, with the JSON fields that it reads.
// Orders stay open until a test's own settle() call, which stands for the billing provider's notice to the server.
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
	/** Each request as "METHOD path", in order. */
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final Map<String, String> users = new HashMap<String, String>(); // code -> user_id
	private final Map<String, int[]> accounts = new HashMap<String, int[]>(); // user_id -> {gold, last order_no}
	private final Map<String, Integer> orders = new ConcurrentHashMap<String, Integer>(); // OrderId -> code
	private final HttpServer http;

	public GameServer() throws IOException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** Code 0 pays the order, a code above 0 refuses it. */
	public void settle(String orderId, int code) {
		orders.put(orderId, code);
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		requests.add(exchange.getRequestMethod() + " " + path);
		Map<String, String> form = new HashMap<String, String>();
		for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1).split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv.length == 2)
				form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
		}
		String body;
		int status = 200;
		if (path.equals("/get_token/") && form.containsKey("code")) {
			String user = users.computeIfAbsent(form.get("code"), code -> String.valueOf(users.size() + 1));
			int[] account = accounts.computeIfAbsent(user, id -> new int[2]);
			body = "{\"user_id\":\"" + user + "\",\"gold\":" + account[0] + ",\"order_id\":" + account[1] + "}";
		} else if (path.startsWith("/validator/") && accounts.containsKey(path.substring(11))) {
			body = "{\"text\":\"user " + path.substring(11) + " is valid\"}";
		} else if (path.equals("/test/") && form.containsKey("OrderId")) {
			String[] order = form.get("OrderId").split(",");
			int[] account = accounts.get(order[0]);
			if (account != null && order.length == 4)
				account[1] = Math.max(account[1], Integer.parseInt(order[3]));
			int code = orders.getOrDefault(form.get("OrderId"), 100);
			body = code == 0 && order.length > 1 ? "{\"code\":0,\"type\":\"" + order[1] + "\"}" : "{\"code\":" + code + "}";
		} else if (path.equals("/sync/") && accounts.containsKey(form.get("user_id")) && form.containsKey("gold")) {
			accounts.get(form.get("user_id"))[0] = Integer.parseInt(form.get("gold"));
			body = "{\"code\":0}";
		} else {
			status = 404;
			body = "{\"code\":404}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
