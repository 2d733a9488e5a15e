package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

/**
 * Stand-in for the company's server, which can't be had: a small working replacement on the
 * JDK's own HTTP server, run in the same process by the start and the tests. It listens on this
 * machine only, at the base addresses that it is given (strings gwong_ip and tong_ip: one host
 * and port, one path per area), and keeps each area's customers, notice and messages apart.
 * Every path takes its fields in a GET query or a UTF-8 form-encoded POST; every reply is a JSON
 * array of objects with string values. The company's own side is the public methods below.
 */
public class CompanyServer {
	/** The guest number, an approved customer of every area from the start. */
	public static final String GUEST = "1234567890";

	private final HttpServer http;
	private final List<Area> areas = new ArrayList<Area>();

	private CompanyServer(String... baseUrls) throws IOException {
		URL first = new URL(baseUrls[0]);
		http = HttpServer.create(new InetSocketAddress(first.getHost(), first.getPort()), 0);
		for (String base : baseUrls) {
			Area area = new Area(areas.size() + 1, base);
			areas.add(area);
			http.createContext(new URL(base).getPath() + "/", area);
		}
		http.start();
	}

	/** Starts the server; area 1 answers at baseUrls[0], area 2 at baseUrls[1]. */
	public static CompanyServer start(String... baseUrls) throws IOException {
		return new CompanyServer(baseUrls);
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized void approve(int area, String telno) {
		customer(area, telno).status = "2";
	}

	public synchronized void reject(int area, String telno) {
		customer(area, telno).status = "3";
	}

	public synchronized void setNotice(int area, String notice) {
		areas.get(area - 1).notice = notice;
	}

	public synchronized void setContact(int area, String telno, String name, String contactTelno) {
		customer(area, telno).contact = new String[] { name, contactTelno };
	}

	/** Sends to the customer with phone number to, or else to the user or channel id to. */
	public synchronized void sendMessage(int area, String to, String message) {
		Customer customer = areas.get(area - 1).customers.get(to);
		String recipient = customer != null && customer.userid.length() > 0 ? customer.userid : to;
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
		areas.get(area - 1).messages.add(new String[] { recipient, now, message });
	}

	private Customer customer(int area, String telno) {
		Customer customer = areas.get(area - 1).customers.get(telno);
		if (customer == null) throw new IllegalArgumentException("area " + area + " has no customer " + telno);
		return customer;
	}

	private static class Customer {
		String name, userid = "", channelid = "", status = "1";
		String[] contact;
	}

	private class Area implements HttpHandler {
		final int number;
		final String base;
		final Map<String, Customer> customers = new HashMap<String, Customer>();
		/** recipient, datetime, message */
		final List<String[]> messages = new ArrayList<String[]>();
		final String[] contact;
		String notice;

		Area(int number, String base) {
			this.number = number;
			this.base = base;
			notice = "歡迎使用第" + number + "區推播訊息服務";
			contact = new String[] { "第" + number + "區客服中心", "0800-00000" + number };
			Customer guest = new Customer();
			guest.name = "guest";
			guest.status = "2";
			customers.put(GUEST, guest);
		}

		public void handle(HttpExchange exchange) throws IOException {
			String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length() - 1);
			Map<String, String> fields = fields(exchange);
			byte[] body = null;
			if (path.equals("/photo")) {
				body = photo(value(fields, "telno"));
				exchange.getResponseHeaders().set("Content-Type", "image/png");
			} else {
				JSONArray reply;
				synchronized (CompanyServer.this) {
					reply = reply(path, fields);
				}
				if (reply != null) body = reply.toString().getBytes("UTF-8");
				exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			}
			exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
			if (body != null) exchange.getResponseBody().write(body);
			exchange.close();
		}

		private JSONArray reply(String path, Map<String, String> fields) {
			String name = value(fields, "custname"), telno = value(fields, "telno");
			Customer customer = customers.get(telno);
			if (path.equals("/RegUser")) {
				if (name.length() == 0) return row("ret", "0", "msg", "缺少姓名 (custname)");
				if (telno.length() == 0) return row("ret", "0", "msg", "缺少電話號碼 (telno)");
				if (customer == null || !customer.status.equals("2")) {
					if (customer == null) customers.put(telno, customer = new Customer());
					customer.name = name;
					customer.status = "1";
				}
				customer.userid = value(fields, "userid");
				customer.channelid = value(fields, "channelid");
				if (customer.status.equals("2"))
					return row("ret", "2", "msg", customer.name + "（" + telno + "）已通過審核");
				return row("ret", "1", "msg", name + "（" + telno + "）已登記於第" + number + "區，等待審核");
			}
			if (path.equals("/CheckUser"))
				return row("ret", customer == null || !customer.name.equals(name) ? "0" : customer.status);
			if (path.equals("/Loopmsg")) return row("msg", notice);
			if (path.equals("/GetService")) {
				if (customer == null) return new JSONArray();
				String[] who = customer.contact != null ? customer.contact : contact;
				return row("name", who[0], "telno", who[1], "picpath", base + "/photo?telno=" + who[1]);
			}
			if (path.equals("/getmsglst")) {
				String userid = value(fields, "userid"), channelid = value(fields, "channelid");
				List<String[]> theirs = new ArrayList<String[]>();
				for (String[] message : messages) {
					if (message[0].equals(userid) || message[0].equals(channelid)) theirs.add(message);
				}
				int start = Math.min(number(fields, "start"), theirs.size());
				List<String[]> page = theirs.subList(start, Math.min(start + number(fields, "count"), theirs.size()));
				JSONArray reply = row("total", "" + theirs.size(), "count", "" + page.size());
				for (String[] message : page) reply.put(object("datetime", message[1], "message", message[2], "status", "0"));
				return reply;
			}
			return null;
		}
	}

	private static JSONArray row(String... namesAndValues) {
		return new JSONArray().put(object(namesAndValues));
	}

	private static JSONObject object(String... namesAndValues) {
		Map<String, String> object = new LinkedHashMap<String, String>();
		for (int i = 0; i < namesAndValues.length; i += 2) object.put(namesAndValues[i], namesAndValues[i + 1]);
		return new JSONObject(object);
	}

	private static String value(Map<String, String> fields, String name) {
		return fields.containsKey(name) ? fields.get(name) : "";
	}

	private static int number(Map<String, String> fields, String name) {
		try {
			return Math.max(0, Integer.parseInt(value(fields, name)));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** The fields of the query and of a form-encoded body. */
	private static Map<String, String> fields(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getRawQuery();
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : ((query == null ? "" : query) + "&" + read(exchange.getRequestBody())).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return fields;
	}

	private static String read(InputStream in) {
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}

	/** A contact's picture: one solid square, its colour taken from the contact's number. */
	private static byte[] photo(String telno) throws IOException {
		BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 96; x++)
			for (int y = 0; y < 96; y++) image.setRGB(x, y, telno.hashCode() & 0xffffff);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
