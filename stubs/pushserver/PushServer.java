/*
 * Stand-in for the game's push server (not part of this project), bound to 127.0.0.1 on a free
 * port. It holds the messages given to it, each with a rising id, and answers
 * GET /game.push?pid=..&device_token=..&since_id=.. with the messages above since_id.
 * Point the app at it with BFConfig.SERVER_IP = server.address().
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {

	private final HttpServer server;

	private final List<String> messages = new ArrayList<String>();

	public PushServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/game.push", this::answer);
		server.start();
	}

	public String address() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public synchronized void add(String content) {
		messages.add(content);
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		int sinceId = 0;
		for (String pair : exchange.getRequestURI().getQuery().split("&")) {
			if (pair.startsWith("since_id=")) {
				sinceId = Integer.parseInt(pair.substring("since_id=".length()));
			}
		}
		byte[] body;
		try {
			JSONArray list = new JSONArray();
			int maxId = sinceId;
			synchronized (this) {
				for (int id = sinceId + 1; id <= messages.size(); id++) {
					list.put(new JSONObject().put("content", messages.get(id - 1)));
					maxId = id;
				}
			}
			body = new JSONObject().put("code", 200).put("max_id", maxId).put("list", list).toString().getBytes(StandardCharsets.UTF_8);
		} catch (JSONException e) {
			throw new IOException(e);
		}
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
