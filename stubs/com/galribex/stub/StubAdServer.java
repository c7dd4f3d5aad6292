// Stand-in for the ad services the SDK talks to (config, ad, interstitial agent, AdFill agent,
// report and image servers): they belong to the SDK's maker and are not part of this project.
// It answers from the data files in stubs/data (or the folder named by -Dstub.data) and from the
// request, and records every request so that a run can show what arrived.
package com.galribex.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.net.ssl.SSLContext;

/**
 * Paths it answers:
 * <ul>
 * <li>/config/{banner,instl,spread,native}?appids=a,b (AdViewUtil.urlConfig_*): {"a": config/a.json, ...}
 * for each key that has a file.</li>
 * <li>/agent/getAd on this address (AdUtil.testServerUrl, which bidUrl/adFillUrl/rtbUrl become in test
 * mode): ad/{aid}-{type}.json or ad/{aid}.json (type from ro: 0 = 997, 1 = 998, 2 = 996), its "ads"
 * array cut to the count the request asks for (n or ac, when above 0); no file: no fill.</li>
 * <li>/agent/getAd on the AdFill hosts (Host *.adserver.example, AdFillView, HTTPS): adfill/{aid}.json,
 * or an empty body when there is none.</li>
 * <li>/nusoap/nusoap_agent1.php and nusoap_agent1_test.php (InterstitialAdView, HTTPS at the config's
 * key2): instl/{aid}.xml, or a reply without an ad.</li>
 * <li>/img/NAME: a placeholder PNG, WxH taken from a "WxH" in NAME (else 320x50).</li>
 * <li>anything else (reports: /report/..., /track/..., nusoap_agent2.php, /agent/click, /agent/display):
 * {"res":1} ({"res":0}, not accepted, under a path holding /refuse/).</li>
 * </ul>
 * In the data files ${base} stands for this server's http://127.0.0.1:PORT and ${hostport} for
 * 127.0.0.1:PORT of its HTTPS listener (the interstitial agent). HTTPS uses the JVM's default key
 * (-Djavax.net.ssl.keyStore, the key that the build makes in target/stub.p12).
 */
public final class StubAdServer {
	private static final Pattern SIZE = Pattern.compile("(\\d+)x(\\d+)");

	private final HttpServer server, agent;
	private HttpServer fixedHost;
	private final File data;
	private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private StubAdServer(int port, File data) throws IOException {
		this.data = data;
		server = listen(port, false);
		agent = listen(0, true);
	}

	/**
	 * Starts the server on 127.0.0.1:port (0: a free port). With fixedHostPort also listens (HTTPS) on
	 * port 443, where the AdFill hosts that AdFillView names resolve (through -Djdk.net.hosts.file).
	 */
	public static StubAdServer start(int port, boolean fixedHostPort) throws IOException {
		StubAdServer stub = new StubAdServer(port, new File(System.getProperty("stub.data", "stubs/data")));
		if (fixedHostPort)
			stub.fixedHost = stub.listen(443, true);
		return stub;
	}

	private HttpServer listen(int port, boolean tls) throws IOException {
		InetSocketAddress address = new InetSocketAddress("127.0.0.1", port);
		HttpServer s = tls ? HttpsServer.create(address, 0) : HttpServer.create(address, 0);
		try {
			if (tls)
				((HttpsServer) s).setHttpsConfigurator(new HttpsConfigurator(SSLContext.getDefault()));
		} catch (java.security.GeneralSecurityException e) {
			throw new IOException(e);
		}
		s.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "stub-ad-server");
			t.setDaemon(true);
			return t;
		}));
		s.createContext("/", this::handle);
		s.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		agent.stop(0);
		if (fixedHost != null)
			fixedHost.stop(0);
	}

	public String hostPort() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	public String base() {
		return "http://" + hostPort();
	}

	/** Points the SDK at this server as an app would: the test URLs, then setServiceMode(TEST). */
	public void pointSdkHere() {
		com.jalnotra.util.AdUtil.testServerUrl = base() + "/agent/getAd";
		com.galribex.util.AdViewUtil.TESTSERVER_HOST = base();
		com.galribex.InitConfiguration.setServiceMode(com.galribex.InitConfiguration.ServiceMode.TEST);
	}

	/** Every request so far, one line each: kind, method, host (after https:// if so), path and query, and the body. */
	public List<String> requests() {
		synchronized (requests) {
			return new ArrayList<String>(requests);
		}
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
		String host = String.valueOf(ex.getRequestHeaders().getFirst("Host"));
		Map<String, String> p = params(query);
		p.putAll(params(body));
		String aid = p.getOrDefault("aid", "");

		String kind;
		byte[] reply;
		String type = "application/json";
		if (path.startsWith("/config/")) {
			kind = "config";
			StringBuilder sb = new StringBuilder("{");
			for (String key : p.getOrDefault("appids", "").split(",")) {
				String config = read("config/" + key + ".json");
				if (config != null)
					sb.append(sb.length() > 1 ? "," : "").append('"').append(key).append("\":").append(config);
			}
			reply = bytes(sb.append('}').toString());
		} else if (path.equals("/agent/getAd") && host.contains("adserver.example")) {
			kind = "adfill";
			String ad = read("adfill/" + aid + ".json");
			reply = bytes(ad == null ? "" : ad);
		} else if (path.equals("/agent/getAd")) {
			kind = "ad";
			String ro = p.getOrDefault("ro", "");
			String adType = ro.equals("0") ? "997" : ro.equals("2") ? "996" : "998";
			String ad = read("ad/" + aid + "-" + adType + ".json");
			if (ad == null)
				ad = read("ad/" + aid + ".json");
			int count = number(p.containsKey("n") ? p.get("n") : p.get("ac"));
			reply = bytes(ad == null ? "{\"res\":0,\"msg\":\"NO_FILL\"}" : count > 0 ? firstAds(ad, count) : ad);
		} else if (path.startsWith("/nusoap/nusoap_agent1")) {
			kind = "instl";
			String ad = read("instl/" + aid + ".xml");
			reply = bytes(ad == null ? "<response><result>0</result></response>" : ad);
			type = "text/xml";
		} else if (path.startsWith("/img/")) {
			kind = "image";
			Matcher m = SIZE.matcher(path);
			reply = m.find() ? png(path, number(m.group(1)), number(m.group(2))) : png(path, 320, 50);
			type = "image/png";
		} else {
			kind = "report";
			reply = bytes(path.contains("/refuse/") ? "{\"res\":0}" : "{\"res\":1}");
		}
		requests.add(kind + " " + ex.getRequestMethod() + " " + (ex instanceof HttpsExchange ? "https://" : "") + host + path
				+ (query == null ? "" : "?" + query) + (body.isEmpty() ? "" : " body: " + body));

		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
		OutputStream os = ex.getResponseBody();
		os.write(reply);
		os.close();
	}

	/** The data file with ${base} and ${hostport} filled in, or null when there is none. */
	private String read(String name) throws IOException {
		File f = new File(data, name);
		if (name.contains("..") || !f.isFile())
			return null;
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		return text.replace("${base}", base()).replace("${hostport}", "127.0.0.1:" + agent.getAddress().getPort());
	}

	/** The reply with its "ads" array cut to the first count entries. */
	private static String firstAds(String reply, int count) {
		int start = reply.indexOf("\"ads\"");
		start = start < 0 ? -1 : reply.indexOf('[', start);
		int depth = 0, items = 0, cut = -1;
		boolean inString = false;
		for (int i = start; start >= 0 && i < reply.length(); i++) {
			char c = reply.charAt(i);
			if (inString) {
				if (c == '\\')
					i++;
				else if (c == '"')
					inString = false;
			} else if (c == '"') {
				inString = true;
			} else if (c == '[' || c == '{') {
				depth++;
			} else if (c == ']' || c == '}') {
				if (--depth == 0)
					return cut < 0 ? reply : reply.substring(0, cut + 1) + reply.substring(i);
				if (depth == 1 && ++items == count)
					cut = i;
			}
		}
		return reply;
	}

	/** A w x h PNG in a colour taken from the name, with a darker frame. */
	private static byte[] png(String name, int w, int h) throws IOException {
		int rgb = name.hashCode() | 0x808080;
		int[] fill = { rgb >> 16 & 0xff, rgb >> 8 & 0xff, rgb & 0xff };
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				boolean frame = x < 4 || y < 4 || x >= w - 4 || y >= h - 4;
				for (int c : fill)
					raw.write(frame ? c / 2 : c);
			}
		}
		ByteArrayOutputStream idat = new ByteArrayOutputStream();
		DeflaterOutputStream z = new DeflaterOutputStream(idat);
		raw.writeTo(z);
		z.close();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
		int32(ihdr, w);
		int32(ihdr, h);
		ihdr.write(new byte[] { 8, 2, 0, 0, 0 });
		chunk(out, "IHDR", ihdr.toByteArray());
		chunk(out, "IDAT", idat.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] content) throws IOException {
		int32(out, content.length);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(content);
		out.write(type.getBytes(StandardCharsets.US_ASCII));
		out.write(content);
		int32(out, (int) crc.getValue());
	}

	private static void int32(ByteArrayOutputStream out, int v) {
		out.write(v >>> 24);
		out.write(v >>> 16);
		out.write(v >>> 8);
		out.write(v);
	}

	private static Map<String, String> params(String form) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (form == null)
			return map;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return map;
	}

	private static int number(String s) {
		try {
			return Integer.parseInt(s.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	private static byte[] bytes(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bo = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int read;
		while ((read = in.read(buffer)) != -1)
			bo.write(buffer, 0, read);
		return bo.toByteArray();
	}
}
