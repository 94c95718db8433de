package com.drameria.ad;

import com.drameria.ad.util.AdManager;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * Test stand-in for the app's ad server on loopback: answers each path with the bytes a test
 * gives it (404 otherwise), records every request as "path?query body", and points AdManager at
 * itself.
 */
public class AdServerStandIn implements AutoCloseable {
	public final List<String> requests = new CopyOnWriteArrayList<String>();
	private final Map<String, byte[]> answers = new ConcurrentHashMap<String, byte[]>();
	/** Paths answered with no length given: the first half, then the rest once the latch is counted down. */
	public final Map<String, CountDownLatch> unsized = new ConcurrentHashMap<String, CountDownLatch>();
	private final HttpServer server;

	public AdServerStandIn() throws IOException {
		// Port 0 lets the system pick a free port; url() reads the real one back.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
			String query = exchange.getRequestURI().getRawQuery();
			String path = exchange.getRequestURI().getPath();
			// E.g. a POST to /offerwall is recorded as "/offerwall packageName=...&jifen=40".
			requests.add(path + (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body));
			byte[] answer = answers.get(path);
			CountDownLatch rest = unsized.get(path);
			// Length -1 means no body (the 404). 0 means chunked, so the client gets no content
			// length. Otherwise the exact size is sent.
			exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : rest != null ? 0 : answer.length);
			if (answer != null) {
				try (OutputStream out = exchange.getResponseBody()) {
					// Unsized answers send the first half, flush it, and hold the rest until the
					// latch opens; e.g. 1001 bytes split into 500 and 501.
					int half = rest == null ? answer.length : answer.length / 2;
					out.write(answer, 0, half);
					out.flush();
					if (rest != null) {
						try {
							// Blocks this handler thread. A latch that is never counted down
							// stalls the response.
							rest.await();
						} catch (InterruptedException e) {
							throw new IOException(e);
						}
					}
					out.write(answer, half, answer.length - half);
				}
			}
			exchange.close();
		});
		server.start();
		// AdManager's URLs are static, so every later request in the process goes here until
		// another server replaces them.
		AdManager.setServerUrl(url());
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public AdServerStandIn answer(String path, byte[] body) {
		answers.put(path, body);
		return this;
	}

	public AdServerStandIn answer(String path, String body) {
		return answer(path, body.getBytes(StandardCharsets.UTF_8));
	}

	/** The requests made to one path so far. */
	public long count(String path) {
		// Prefix match, so "/adlist" also counts "/adlist2".
		return requests.stream().filter(r -> r.startsWith(path)).count();
	}

	@Override
	public void close() {
		// Stops at once, without waiting for exchanges in progress.
		server.stop(0);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
