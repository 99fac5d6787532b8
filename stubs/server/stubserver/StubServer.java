// Stand-in for the app's outside web services: a small HTTP server on 127.0.0.1. Point the app at
// it with the system property grocerygadget.server=http://127.0.0.1:PORT. It serves
//   POST .../GroceryService.svc/json/<method>, .../SyncService.svc/json/<method>: group sign-up
//        and sync (SyncService, state in memory);
//   POST .../CouponService.svc/json/webLookupCouponByStore|webLookupCouponByItem: coupons.json;
//   GET  /products?q=<code>, /m/products?q=<code>: the product search page the app reads a
//        product name from, names from products.txt;
//   GET  /images/<file>: the images coupons.json names.
// Run: java stubserver.StubServer PORT. The data files are read from stubs/server, or from the
// folder named by the system property stubserver.dir. JSON is read and written with Gson: objects
// keep their order, numbers are read as BigDecimal, nulls are written, nothing is HTML-escaped.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.Strictness;
import com.google.gson.ToNumberPolicy;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class StubServer {

	static final Gson GSON = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.BIG_DECIMAL)
			.setStrictness(Strictness.LEGACY_STRICT).serializeNulls().disableHtmlEscaping().create();
	private static HttpServer server;
	private static ExecutorService executor;

	private final File dir;
	private final SyncService sync = new SyncService();
	private final List<Map<String, Object>> merchants = new ArrayList<>();
	private final Map<String, String> products = new HashMap<>();

	public static void main(String[] args) throws IOException {
		int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
		System.out.println("stub server listening on http://127.0.0.1:" + port);
	}

	/** Starts the server on 127.0.0.1 (port 0 picks a free one) and returns its port. */
	public static synchronized int start(int port) throws IOException {
		if (server != null)
			throw new IllegalStateException("stub server already running");
		StubServer stub = new StubServer(new File(System.getProperty("stubserver.dir", "stubs/server")));
		HttpServer s = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		s.createContext("/", stub::handle);
		executor = Executors.newFixedThreadPool(4);
		s.setExecutor(executor);
		s.start();
		server = s;
		return s.getAddress().getPort();
	}

	/** Stops the server; its state (groups, devices) is dropped. */
	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			executor.shutdownNow();
			server = null;
		}
	}

	@SuppressWarnings("unchecked")
	private StubServer(File dir) throws IOException {
		this.dir = dir;
		Map<String, Object> coupons = (Map<String, Object>) GSON.fromJson(read(new File(dir, "coupons.json")), Object.class);
		for (Object m : (List<Object>) coupons.get("merchants"))
			merchants.add((Map<String, Object>) m);
		for (String line : read(new File(dir, "products.txt")).split("\n")) {
			String[] parts = line.trim().split("\\s+", 2);
			if (parts.length == 2 && !parts[0].startsWith("#"))
				products.put(barcode(parts[0]), parts[1].trim());
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.contains(".svc/json/")) {
				String method = path.substring(path.lastIndexOf('/') + 1);
				String body = body(ex);
				Map<String, Object> params = params(parse(body));
				Object reply = path.contains("/CouponService.svc/") ? coupons(method, params, body) : sync.handle(method, params, body);
				send(ex, 200, "application/json; charset=utf-8", GSON.toJson(reply).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/products") || path.equals("/m/products")) {
				String page = productPage(query(ex.getRequestURI().getRawQuery(), "q"), path.startsWith("/m/"));
				send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
			} else if (path.matches("/images/[\\w.-]+") && new File(dir, path).isFile()) {
				send(ex, 200, "image/png", Files.readAllBytes(new File(dir, path).toPath()));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** Parses text, or returns null when it is not valid JSON. */
	static Object parse(String text) {
		try {
			return GSON.fromJson(text, Object.class);
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Finds the first member called name anywhere in text, which need not be valid JSON (the app
	 * sends some bodies malformed), and parses its value: a string, a flat array, a number or a
	 * literal. Returns null when it is absent.
	 */
	static Object find(String text, String name) {
		Matcher m = Pattern.compile("\\b" + Pattern.quote(name)
				+ "\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|\\[[^\\[\\]]*\\]|-?[0-9][0-9.eE+-]*|true|false|null)").matcher(text);
		return m.find() ? parse(m.group(1)) : null;
	}

	/** Builds an object from name/value pairs, in order. */
	static Map<String, Object> object(Object... pairs) {
		Map<String, Object> map = new LinkedHashMap<>();
		for (int i = 0; i < pairs.length; i += 2)
			map.put((String) pairs[i], pairs[i + 1]);
		return map;
	}

	/** The object inside the request's one wrapper member, e.g. {"SyncToServerParams":{...}}. */
	@SuppressWarnings("unchecked")
	private static Map<String, Object> params(Object request) {
		if (request instanceof Map)
			for (Object value : ((Map<String, Object>) request).values())
				if (value instanceof Map)
					return (Map<String, Object>) value;
		return null;
	}

	// Coupons

	/** Added to each offer name sent: the app's offer rows cut the last 9 characters off the name. */
	private static final String OFFER_NAME_SUFFIX = " (coupon)";

	@SuppressWarnings("unchecked")
	private Object coupons(String method, Map<String, Object> params, String body) throws IOException {
		Object storesValue = params != null ? params.get("stores") : find(body, "stores");
		List<String> stores = new ArrayList<>();
		if (storesValue instanceof List)
			for (Object s : (List<Object>) storesValue)
				stores.add(String.valueOf(s).toLowerCase(Locale.ROOT));
		// The app writes the item name into the body unescaped, so a quote in it breaks the JSON.
		Matcher raw = Pattern.compile("\"item_name\":\"(.*)\",\"stores\"").matcher(body);
		Object item = params != null ? params.get("item_name") : raw.find() ? raw.group(1) : find(body, "item_name");
		String itemName = item == null ? "" : item.toString().toLowerCase(Locale.ROOT);
		List<Object> found = new ArrayList<>();
		for (Map<String, Object> m : merchants) {
			if (!sells(m, stores))
				continue;
			List<Map<String, Object>> offers = (List<Map<String, Object>>) m.get("offers");
			if (method.equals("webLookupCouponByStore")) {
				found.add(object("name", m.get("name"), "merchant_id", m.get("merchant_id"), "description", m.get("description"),
						"coupon_count", offers.size(), "image_data", image(m.get("image"))));
				continue;
			}
			for (Map<String, Object> o : offers) {
				boolean match = false;
				for (Object word : (List<Object>) o.get("match"))
					match |= itemName.contains(word.toString().toLowerCase(Locale.ROOT));
				if (!match)
					continue;
				long expiry = LocalDate.parse((String) o.get("expires")).atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli();
				found.add(object("name", o.get("name") + OFFER_NAME_SUFFIX, "merchant_id", m.get("merchant_id"), "description", o.get("description"),
						"image_data", image(o.containsKey("image") ? o.get("image") : m.get("image")), "offer_id", o.get("offer_id"),
						"merchant_name", m.get("name"), "faceValue", o.get("faceValue"), "expiryDate", "/Date(" + expiry + ")/"));
			}
		}
		if (method.equals("webLookupCouponByStore"))
			return object("d", object("merchants", found));
		if (method.equals("webLookupCouponByItem"))
			return object("d", object("coupons", found));
		return object("d", null);
	}

	/** No store names means any merchant. */
	private static boolean sells(Map<String, Object> merchant, List<String> stores) {
		String name = String.valueOf(merchant.get("name")).toLowerCase(Locale.ROOT);
		for (String store : stores)
			if (store.contains(name) || name.contains(store))
				return true;
		return stores.isEmpty();
	}

	private String image(Object path) throws IOException {
		return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(dir, String.valueOf(path)).toPath()));
	}

	// Product search page

	/**
	 * The app takes the text after "googleusercontent": HandleDecode reads the link text inside
	 * the next h3 (/products), ProductDetailsActivity the text between the next two br tags, with
	 * links stripped and entities decoded (/m/products).
	 */
	private String productPage(String code, boolean mobile) {
		String name = code == null ? null : products.get(barcode(code));
		if (name == null)
			return "<html><head><title>Shopping</title></head><body><p>No products matched your search.</p></body></html>";
		String link = (mobile ? "/m/products?q=" : "/products?q=") + URLEncoder.encode(code, StandardCharsets.UTF_8);
		if (mobile)
			return "<html><head><title>Shopping</title></head><body><div class=\"googleusercontent\"><br/><a href=\"" + link + "\">"
					+ name.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</a><br/></div></body></html>";
		return "<html><head><title>Shopping</title></head><body><div class=\"googleusercontent\"><h3 class=\"r\"><a href=\"" + link + "\">"
				+ name + "</a></h3></div></body></html>";
	}

	/** Leading zeros do not count, so UPC-A 0123... matches EAN-13 00123.... */
	private static String barcode(String code) {
		return code.trim().replaceFirst("^0+(?=.)", "");
	}

	// HTTP helpers

	private static String query(String rawQuery, String name) {
		if (rawQuery != null)
			for (String pair : rawQuery.split("&"))
				if (pair.startsWith(name + "="))
					return URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
		return null;
	}

	/** Any content type is accepted; the charset it names is used, UTF-8 otherwise. */
	private static String body(HttpExchange ex) throws IOException {
		Charset charset = StandardCharsets.UTF_8;
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Matcher m = Pattern.compile("charset=\"?([\\w.:-]+)").matcher(type == null ? "" : type);
		if (m.find() && Charset.isSupported(m.group(1)))
			charset = Charset.forName(m.group(1));
		return new String(readAll(ex.getRequestBody()), charset);
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		ex.getResponseBody().write(body);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static String read(File file) throws IOException {
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
	}
}
