// A plain stand-in for the game's account server, which binds a device's UUID to an account id.
// Run: java stubs/AccountServer.java PORT
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class AccountServer {

	public static void main(String[] args) throws Exception {
		Map<String, String> accounts = new HashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String uuid = null;
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				if (pair.startsWith("uuid=")) uuid = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
			}
			if (uuid == null || !exchange.getRequestMethod().equals("POST")) {
				exchange.sendResponseHeaders(400, -1);
				exchange.close();
				return;
			}
			// One thread serves every request, so the map needs no lock
			String accountId = accounts.computeIfAbsent(uuid, u -> String.format("A%09d", accounts.size() + 1));
			byte[] reply = ("{\"error_code\":1,\"accountid\":\"" + accountId + "\"}\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
	}
}
