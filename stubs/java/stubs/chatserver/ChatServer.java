/*
 * Replacement for the chat server (EWCRestServices/EWCRestServiceImpl.svc) and for the reverse
 * geocoder, which cannot be had here. It keeps its users and message queues in memory, listens on
 * 127.0.0.1:80 and answers with the XML that it.jalvitra.ewc.Utils parses. stubs/hosts points the
 * code's host names here. Run it alone with: java -cp target/classes stubs.chatserver.ChatServer
 */
package stubs.chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatServer implements HttpHandler {

	private static final String SVC = "/EWCRestServices/EWCRestServiceImpl.svc/";
	private static final String[] FIELDS = { "annonascita", "datamodifica", "id", "indirizzoip", "lat", "locale", "lon",
			"messaggiopers", "mipiace", "nickname", "sesso", "stato", "telefono", "mail", "IMEI" };
	private static final Pattern JSON_PAIR = Pattern.compile("\"(\\w+)\"\\s*:\\s*(\"((?:[^\"\\\\]|\\\\.)*+)\"|[^,}\\s]+)");
	private static HttpServer server;

	private final Map<String, Map<String, String>> users = new LinkedHashMap<String, Map<String, String>>();
	private final Map<String, List<Map<String, String>>> queues = new HashMap<String, List<Map<String, String>>>();
	private final List<String[]> places = new ArrayList<String[]>();
	private final TwitterStandIn twitter = new TwitterStandIn();

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("chat server on 127.0.0.1:80");
	}

	/** Starts the server once; a server already bound to the port is left to answer. */
	public static synchronized void start() throws IOException {
		if (server != null)
			return;
		try {
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		} catch (BindException e) {
			return;
		}
		server.createContext("/", new ChatServer());
		server.start();
	}

	/** Stops the server (the client then finds nobody at the address) and forgets its data. */
	public static synchronized void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private ChatServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get(System.getProperty("chatserver.places", "stubs/places.csv")))) {
			String[] place = line.split(",", 3);
			if (place.length == 3 && !line.startsWith("#"))
				places.add(place);
		}
	}

	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getRawPath();
		String body = read(exchange.getRequestBody());
		String reply;
		try {
			synchronized (this) {
				if (path.startsWith(SVC))
					reply = service(path.substring(SVC.length()).split("/", -1), json(body));
				else if (path.equals("/maps/api/geocode/xml"))
					reply = geocode(exchange.getRequestURI().getQuery());
				else
					reply = twitter.handle(exchange, path, body);
			}
		} catch (RuntimeException e) {
			System.err.println("chat server: " + path + ": " + e);
			exchange.sendResponseHeaders(500, -1);
			exchange.close();
			return;
		}
		if (exchange.getResponseCode() != -1)
			return;
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
			return;
		}
		byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String service(String[] p, Map<String, String> in) throws IOException {
		String op = p[0];
		if (op.equals("checknicknew"))
			return "<string>" + (findByNick(in.get("CampoStringa")) == null ? "VALIDO" : "NON_VALIDO") + "</string>";
		if (op.equals("saveutentenew"))
			return save(in);
		if (op.equals("findutente")) {
			for (Map<String, String> u : users.values())
				if (!value(in, "telefono").equals("") && value(in, "telefono").equals(u.get("telefono")))
					return user(u, "utenti", "");
			return "<ArrayOfutenti/>";
		}
		if (op.equals("getbyid")) {
			Map<String, String> u = users.get(p[1]);
			return "<GetUtenteByIdResponse xmlns:a=\"urn:ewc\">"
					+ (u == null ? "<GetUtenteByIdResult/>" : user(u, "GetUtenteByIdResult", "a:")) + "</GetUtenteByIdResponse>";
		}
		if (op.equals("getneighbor")) {
			double lonMax = Double.parseDouble(p[2]), latMax = Double.parseDouble(p[3]);
			double lonMin = Double.parseDouble(p[4]), latMin = Double.parseDouble(p[5]);
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			for (Map<String, String> u : users.values()) {
				double lon = Double.parseDouble(u.get("lon")), lat = Double.parseDouble(u.get("lat"));
				if (!u.get("id").equals(p[1]) && lon >= lonMin && lon <= lonMax && lat >= latMin && lat <= latMax)
					found.add(u);
			}
			return list(found);
		}
		if (op.equals("getrandom")) {
			Map<String, String> me = users.get(p[1]);
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			for (Map<String, String> u : users.values())
				if (!u.get("id").equals(p[1]) && (!p[3].equals("true") || me == null || me.get("locale").equals(u.get("locale"))))
					found.add(u);
			Collections.shuffle(found);
			return list(found.subList(0, Math.min(found.size(), Integer.parseInt(p[2]))));
		}
		if (op.equals("getlistbynicknew")) {
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			for (Map<String, String> u : users.values())
				if (u.get("nickname").toLowerCase().contains(value(in, "CampoStringa").toLowerCase()))
					found.add(u);
			return list(found);
		}
		if (op.equals("getbynicklistpost")) {
			List<Map<String, String>> found = new ArrayList<Map<String, String>>();
			for (String nick : hexToString(value(in, "ListaNick")).split(Pattern.quote(hexToString(value(in, "Separatore"))))) {
				Map<String, String> u = findByNick(nick);
				if (u != null)
					found.add(u);
			}
			return list(found);
		}
		if (op.equals("putmsg"))
			return enqueue(p[1], p[2], false, "");
		if (op.equals("postmsg"))
			return enqueue(value(in, "IdDestinatario"), value(in, "Messaggio"), "true".equals(in.get("IsAttachment")), value(in, "AttachBase"));
		if (op.equals("getmsglist"))
			return messages(p[1]);
		if (op.equals("updateposition")) {
			Map<String, String> u = users.get(p[1]);
			if (u == null)
				return "<ArrayOfutenti/>";
			u.put("indirizzoip", p[2]);
			u.put("lon", p[3]);
			u.put("lat", p[4]);
			return user(u, "utenti", "");
		}
		return null;
	}

	private String save(Map<String, String> in) {
		String id = value(in, "id");
		Map<String, String> other = findByNick(in.get("nickname"));
		if (other != null && !other.get("id").equals(id))
			return "<ArrayOfutenti/>";
		if (id.equals(""))
			id = UUID.randomUUID().toString();
		Map<String, String> u = new HashMap<String, String>();
		for (String field : FIELDS)
			u.put(field, value(in, field));
		u.put("id", id);
		u.put("lat", value(in, "lat").equals("") ? "0" : in.get("lat"));
		u.put("lon", value(in, "lon").equals("") ? "0" : in.get("lon"));
		u.put("datamodifica", date(new Date()));
		users.put(id, u);
		return user(u, "utenti", "");
	}

	private String enqueue(String to, String hexMessage, boolean attachment, String attachBase) {
		Map<String, String> m = new HashMap<String, String>();
		m.put("AttachBase", attachBase);
		m.put("Data", date(new Date()));
		m.put("Id", UUID.randomUUID().toString());
		m.put("IdDestinatario", to);
		m.put("IsAttachment", String.valueOf(attachment));
		m.put("Messaggio", hexMessage);
		if (!queues.containsKey(to))
			queues.put(to, new ArrayList<Map<String, String>>());
		queues.get(to).add(m);
		return "<boolean>true</boolean>";
	}

	/** The queued messages of id, each handed out once. */
	private String messages(String id) {
		StringBuilder sb = new StringBuilder("<GetMessageListResponse xmlns:a=\"urn:ewc\"><GetMessageListResult>");
		List<Map<String, String>> queue = queues.remove(id);
		if (queue != null) {
			for (Map<String, String> m : queue) {
				sb.append("<a:messaggi>");
				for (String field : new String[] { "AttachBase", "Data", "Id", "IdDestinatario", "IsAttachment", "Messaggio" })
					sb.append(element("a:" + field, m.get(field)));
				sb.append("</a:messaggi>");
			}
		}
		return sb.append("</GetMessageListResult></GetMessageListResponse>").toString();
	}

	/** The addresses of the known places within 2 km of "lat,lon", the nearest first. */
	private String geocode(String query) throws IOException {
		// Unlike Google's geocoding service, which resolves any point on Earth from its own map
		// data and gives each result more elements than formatted_address, this stub answers only
		// from the rows of the places file. It keeps the rows within 2 km of the point, nearest
		// first, each result holds only formatted_address, and the status is ZERO_RESULTS when no
		// row is that close.
		String[] latLng = URLDecoder.decode(query.replaceAll(".*latlng=([^&]*).*", "$1"), "UTF-8").split(",");
		final double lat = Double.parseDouble(latLng[0]), lon = Double.parseDouble(latLng[1]);
		List<String[]> near = new ArrayList<String[]>();
		for (String[] place : places)
			if (distance(lat, lon, place) <= 2000)
				near.add(place);
		Collections.sort(near, (a, b) -> Double.compare(distance(lat, lon, a), distance(lat, lon, b)));
		StringBuilder sb = new StringBuilder("<GeocodeResponse><status>" + (near.isEmpty() ? "ZERO_RESULTS" : "OK") + "</status>");
		for (String[] place : near)
			sb.append("<result>").append(element("formatted_address", place[2])).append("</result>");
		return sb.append("</GeocodeResponse>").toString();
	}

	private static double distance(double lat, double lon, String[] place) {
		double dLat = Math.toRadians(Double.parseDouble(place[0]) - lat);
		double dLon = Math.toRadians(Double.parseDouble(place[1]) - lon) * Math.cos(Math.toRadians(lat));
		return 6371000 * Math.sqrt(dLat * dLat + dLon * dLon);
	}

	private Map<String, String> findByNick(String nick) {
		for (Map<String, String> u : users.values())
			if (u.get("nickname").equalsIgnoreCase(nick))
				return u;
		return null;
	}

	private static String list(List<Map<String, String>> found) {
		StringBuilder sb = new StringBuilder("<ArrayOfutenti>");
		for (Map<String, String> u : found)
			sb.append(user(u, "utenti", ""));
		return sb.append("</ArrayOfutenti>").toString();
	}

	private static String user(Map<String, String> u, String root, String prefix) {
		StringBuilder sb = new StringBuilder("<" + root + ">");
		for (String field : FIELDS)
			sb.append(element(prefix + field, u.get(field)));
		return sb.append("</" + root + ">").toString();
	}

	private static String element(String name, String value) {
		String text = value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		return "<" + name + ">" + text + "</" + name + ">";
	}

	/** UTC, as the client reads a:Data and datamodifica. */
	private static String date(Date date) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(date);
	}

	/** The client's hex text: two digits a UTF-8 byte. */
	private static String hexToString(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	/** A flat JSON object's members; the text "null" reads as no value. */
	static Map<String, String> json(String body) {
		Map<String, String> map = new HashMap<String, String>();
		Matcher m = JSON_PAIR.matcher(body);
		while (m.find()) {
			String v = m.group(3) != null ? m.group(3).replace("\\\"", "\"").replace("\\\\", "\\") : m.group(2);
			if (!v.equals("null"))
				map.put(m.group(1), v);
		}
		return map;
	}

	private static String value(Map<String, String> in, String key) {
		String v = in.get(key);
		return v == null ? "" : v;
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;)
			out.write(buffer, 0, n);
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}
}
