// Stand-in for the Minecraft account web API, on loopback: answers from an accounts file,
// one account a line: its undashed uuid, then its names oldest first, the last being current.
package stubs;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import com.sun.net.httpserver.HttpServer;

public class AccountApi {
	@SuppressWarnings("unchecked")
	public static HttpServer start(int port, File accounts) throws Exception {
		List<String[]> list = new ArrayList<>();
		for (String line : Files.readAllLines(accounts.toPath())) {
			if (!line.isBlank()) {
				list.add(line.trim().split("\\s+"));
			}
		}
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// ?at=0 asks for the account by its first name, else by its current name.
			boolean first = "at=0".equals(exchange.getRequestURI().getQuery());
			Object body = null;
			for (String[] account : list) {
				String current = account[account.length - 1];
				if (path.equals("/user/profiles/" + account[0] + "/names")) {
					JSONArray names = new JSONArray();
					for (int i = 1; i < account.length; i++) {
						JSONObject name = new JSONObject();
						name.put("name", account[i]);
						names.add(name);
					}
					body = names;
				} else if (path.equalsIgnoreCase("/users/profiles/minecraft/"
						+ (first ? account[1] : current))) {
					JSONObject profile = new JSONObject();
					profile.put("id", account[0]);
					profile.put("name", current);
					body = profile;
				}
				if (body != null) {
					break;
				}
			}
			byte[] bytes = body == null ? new byte[0] : body.toString().getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(body == null ? 204 : 200, body == null ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

	// Started with a port and an accounts file.
	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]));
	}
}
