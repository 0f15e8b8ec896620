import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the catalog server (none can be had here): answers GET /catalog?id=&p=[&s=][&l=&n=]
 * from its own data file, stubs/catalog-server.txt. The answer is a five-digit first line, then an
 * entry a line: five-digit code, three-digit flags, name, and '|' and the body when there is one.
 * A page's entries are listed whole; with l ("More") only its items past code max(l, 1000) are, a
 * batch at a time, and the first line is the batch's size plus the batches left after it.
 * Run: java stubs/CatalogServer.java [port] [data file]
 */
public final class CatalogServer {

	static final int BATCH = 4;

	private final List<String[]> entries = new ArrayList<>();
	private HttpServer server;

	public CatalogServer(String dataFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) entries.add(line.split("\\|", 5));
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		new CatalogServer(args.length > 1 ? args[1] : "stubs/catalog-server.txt").start(port);
		System.out.println("Catalog server on http://127.0.0.1:" + port + "/catalog");
	}

	public void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/catalog", this::answer);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int equals = pair.indexOf('=');
			if (equals > 0) query.put(pair.substring(0, equals), pair.substring(equals + 1));
		}
		byte[] body;
		int status = 200;
		if (query.get("id") == null || query.get("p") == null) {
			status = 400;
			body = "id and p are required\n".getBytes(StandardCharsets.UTF_8);
		} else {
			body = list(Integer.parseInt(query.get("p")), query.get("l")).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private String list(int page, String last) {
		List<String[]> found = new ArrayList<>();
		for (String[] entry : entries) {
			int code = Integer.parseInt(entry[0]);
			if (Integer.parseInt(entry[1]) != page) continue;
			if (last == null || code > Math.max(Integer.parseInt(last), 1000)) found.add(entry);
		}
		int head = found.size();
		if (last != null) {
			int batch = Math.min(BATCH, found.size());
			int left = (found.size() - batch + BATCH - 1) / BATCH;
			found = found.subList(0, batch);
			head = batch + left;
		}
		StringBuilder out = new StringBuilder(String.format("%05d\n", head));
		for (String[] entry : found) {
			out.append(String.format("%05d%03d%s", Integer.parseInt(entry[0]) & 0xffff, Integer.parseInt(entry[2]), entry[3]));
			if (entry.length > 4) out.append('|').append(entry[4]);
			out.append('\n');
		}
		return out.toString();
	}
}
