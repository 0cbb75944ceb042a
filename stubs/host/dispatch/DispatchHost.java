/*
 * Stand-in for the dispatch host (HostURL/default.aspx) and the licence server (AuthorizationURL),
 * which cannot be had here. A small HTTP server on localhost that keeps its data in a folder:
 *   <folder>/<MCID>/received/  what each device posted (its <Ms> text),
 *   <folder>/<MCID>/queue/     <M> messages an operator queues for the device, each sent once,
 *   <folder>/<MCID>/attachments/  the files the device uploaded, named by their id.
 * POST /Authorize always refuses. Run: java dispatch.DispatchHost [port] [folder]
 */
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class DispatchHost {
	public static final String REFUSAL = "{\"ErrorMessage\":\"This device is not authorized.\"}";
	private static int _received = 0;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File folder = new File(args.length > 1 ? args[1] : "host-data");
		start(port, folder);
		System.out.println("dispatch host on http://localhost:" + port + "/default.aspx, data in " + folder.getAbsolutePath());
	}

	/**
	 * Starts the server on localhost; returns null when the port is taken already.
	 */
	public static HttpServer start(int port, final File folder) throws IOException {
		HttpServer server;
		try {
			server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		}
		catch (BindException e) {
			return null;
		}
		server.createContext("/default.aspx", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
				File device = new File(folder, query.getOrDefault("MCID", "unknown"));
				byte[] body = readAll(ex.getRequestBody());
				String attachment = query.get("Attachment");
				if (attachment != null) {
					write(new File(device, "attachments"), attachment, body);
					answer(ex, 200, attachment);
					return;
				}
				if (body.length > 0) {
					write(new File(device, "received"), String.format("%d-%04d.xml", System.currentTimeMillis(), nextNumber()), body);
				}
				StringBuilder sb = new StringBuilder();
				File[] queued = new File(device, "queue").listFiles();
				if (queued != null) {
					Arrays.sort(queued);
					for (File f : queued) {
						sb.append(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).trim());
						f.delete();
					}
				}
				answer(ex, 200, sb.length() > 0 ? "<Ms>" + sb + "</Ms>" : "<Ms />");
			}
		});
		server.createContext("/Authorize", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				readAll(ex.getRequestBody());
				answer(ex, 200, REFUSAL);
			}
		});
		server.start();
		return server;
	}

	private static synchronized int nextNumber() {
		return ++_received;
	}

	static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (query != null) {
			for (String pair : query.split("&")) {
				String[] kv = pair.split("=", 2);
				map.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
		}
		return map;
	}

	static void write(File dir, String name, byte[] body) throws IOException {
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), body);
	}

	static byte[] readAll(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
		return bos.toByteArray();
	}

	static void answer(HttpExchange ex, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}
}
