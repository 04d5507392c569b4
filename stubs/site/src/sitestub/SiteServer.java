/*
 * The blog site's stand-in: the server. It listens on port 80 (http) and 443 (https, key from the
 * given PKCS12 file, password "changeit") for every host name the app calls (the Host header is
 * ignored) and answers
 *   /apixyzv1/<method>/?...      the site's JSON API, computed by Blog from its in-memory state;
 *   /wp-content/uploads/..., /app/...  images: uploaded bytes, or else a solid-colour picture it
 *                                 draws (size from a "-WxH" suffix in the name, PNG or JPEG);
 *   /                            a small HTML list of the newest posts.
 * Usage: java -cp CLASSES sitestub.SiteServer DATA_FILE KEYSTORE.p12
 */
package sitestub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class SiteServer {
	/** One uploaded multipart part. */
	record Part(String filename, String type, byte[] data) {}

	private final Blog blog;

	SiteServer(Blog blog) {
		this.blog = blog;
	}

	public static void main(String[] args) throws Exception {
		if (args.length != 2) {
			System.err.println("usage: sitestub.SiteServer DATA_FILE KEYSTORE.p12");
			System.exit(2);
		}
		System.setProperty("java.awt.headless", "true");
		Blog blog = Blog.load(Files.readAllLines(Path.of(args[0]), StandardCharsets.UTF_8));
		SiteServer site = new SiteServer(blog);

		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(args[1])) {
			ks.load(in, "changeit".toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, "changeit".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);

		HttpServer http = HttpServer.create(new InetSocketAddress(80), 50);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(443), 50);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		for (HttpServer s : new HttpServer[] {http, https}) {
			s.createContext("/", site::handle);
			s.setExecutor(Executors.newCachedThreadPool());
			s.start();
		}
		System.out.println("blog site stand-in: http on :80, https on :443, " + blog.summary());
	}

	void handle(HttpExchange ex) throws IOException {
		try {
			route(ex);
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", (e + "\n").getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private void route(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/apixyzv1/")) {
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			byte[] body = ex.getRequestBody().readAllBytes();
			String ct = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
			Map<String, Part> parts = new LinkedHashMap<>();
			if (ct.startsWith("multipart/form-data")) {
				parts = multipart(body, ct);
				parts.forEach((k, p) -> { if (p.filename() == null) q.putIfAbsent(k, new String(p.data(), StandardCharsets.UTF_8)); });
			} else if (ct.startsWith("application/x-www-form-urlencoded")) {
				query(new String(body, StandardCharsets.UTF_8)).forEach(q::putIfAbsent);
			}
			String method = path.substring("/apixyzv1/".length()).replaceAll("/+$", "").replaceFirst("^core/", "");
			send(ex, 200, "application/json; charset=UTF-8", json(blog.call(method, q, parts)).getBytes(StandardCharsets.UTF_8));
		} else if (path.startsWith("/wp-content/uploads/") || path.startsWith("/app/")) {
			Blog.Media m = path.startsWith("/wp-content/uploads/") ? blog.mediaAt(path.substring("/wp-content/uploads/".length())) : null;
			if (m != null && m.data != null) {
				send(ex, 200, m.type, m.data);
			} else {
				boolean jpeg = path.matches("(?i).*\\.jpe?g$");
				send(ex, 200, jpeg ? "image/jpeg" : "image/png", picture(path, jpeg));
			}
		} else if (path.equals("/")) {
			send(ex, 200, "text/html; charset=UTF-8", blog.homePage().getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 404, "text/plain; charset=UTF-8", "Not found on the blog site stand-in\n".getBytes(StandardCharsets.UTF_8));
		}
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		boolean head = ex.getRequestMethod().equalsIgnoreCase("HEAD");
		ex.sendResponseHeaders(code, head ? -1 : body.length);
		if (!head) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	/** Query string or form body -> decoded parameters (a later repeat wins, as in PHP). */
	static Map<String, String> query(String raw) {
		Map<String, String> m = new LinkedHashMap<>();
		if (raw != null) {
			for (String kv : raw.split("&")) {
				int i = kv.indexOf('=');
				if (!kv.isEmpty()) m.put(decode(i < 0 ? kv : kv.substring(0, i)), i < 0 ? "" : decode(kv.substring(i + 1)));
			}
		}
		return m;
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	/** multipart/form-data body -> parts by name. */
	static Map<String, Part> multipart(byte[] body, String contentType) {
		Map<String, Part> parts = new LinkedHashMap<>();
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType);
		if (!b.find()) return parts;
		byte[] delim = ("\r\n--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
		byte[] all = new byte[body.length + 2];
		all[0] = '\r';
		all[1] = '\n';
		System.arraycopy(body, 0, all, 2, body.length);
		int pos = indexOf(all, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			int headEnd = indexOf(all, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (start + 1 < all.length && all[start] == '-' && all[start + 1] == '-' || headEnd < 0) break;
			int next = indexOf(all, delim, headEnd + 4);
			if (next < 0) break;
			String headers = new String(all, start, headEnd - start, StandardCharsets.UTF_8);
			String name = attribute(headers, "name");
			Matcher t = Pattern.compile("(?im)^content-type:\\s*(\\S+)").matcher(headers);
			if (name != null) {
				parts.put(name, new Part(attribute(headers, "filename"), t.find() ? t.group(1) : null,
						Arrays.copyOfRange(all, headEnd + 4, next)));
			}
			pos = next;
		}
		return parts;
	}

	private static String attribute(String headers, String key) {
		Matcher m = Pattern.compile("(?i)(?<![a-z])" + key + "=\"([^\"]*)\"").matcher(headers);
		return m.find() ? m.group(1) : null;
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) continue outer;
			}
			return i;
		}
		return -1;
	}

	/** A solid-colour picture for a path: colour from the path, size from "-WxH" in it (else 640x360). */
	static byte[] picture(String path, boolean jpeg) throws IOException {
		Matcher size = Pattern.compile("-(\\d{1,4})x(\\d{1,4})\\.[A-Za-z]+$").matcher(path);
		int w = 640, h = 360;
		if (size.find()) {
			w = Math.max(1, Math.min(2000, Integer.parseInt(size.group(1))));
			h = Math.max(1, Math.min(2000, Integer.parseInt(size.group(2))));
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int rgb = Color.HSBtoRGB((path.hashCode() & 0xffff) / 65536f, 0.45f, 0.85f);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) img.setRGB(x, y, rgb);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, jpeg ? "jpg" : "png", out);
		return out.toByteArray();
	}

	/** Maps, collections, strings, numbers, booleans and null -> JSON text. */
	static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		json(sb, o);
		return sb.toString();
	}

	private static void json(StringBuilder sb, Object o) {
		if (o == null || o instanceof Number || o instanceof Boolean) {
			sb.append(o);
		} else if (o instanceof Map<?, ?> map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> e : map.entrySet()) {
				sb.append(sep);
				json(sb, String.valueOf(e.getKey()));
				sb.append(':');
				json(sb, e.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (o instanceof Collection<?> list) {
			sb.append('[');
			String sep = "";
			for (Object item : list) {
				sb.append(sep);
				json(sb, item);
				sep = ",";
			}
			sb.append(']');
		} else {
			sb.append('"');
			for (char c : o.toString().toCharArray()) {
				switch (c) {
					case '"' -> sb.append("\\\"");
					case '\\' -> sb.append("\\\\");
					case '\n' -> sb.append("\\n");
					case '\r' -> sb.append("\\r");
					case '\t' -> sb.append("\\t");
					default -> sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
				}
			}
			sb.append('"');
		}
	}
}
