/*
 * Stand-in for the Primetime REST server, which can't be had here: a small working replacement
 * that serves only what the app calls. It registers devices to the employees in employees.txt,
 * sends them the device profile in profile.xml (read at each request) and checks and stores their
 * bookings, printing each one. Registrations and bookings are kept in memory.
 *
 * Start: java stubs/server/PrimetimeServer.java [port]   (default 8080, bound to 127.0.0.1)
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PrimetimeServer {

	private static final int ERROR_CREDENTIALS = 1;
	private static final int ERROR_REQUEST = 2;
	private static final int ERROR_FUNCTION_KEY = 3;
	private static final int ERROR_QR_CODE = 4;

	/** What the app writes: Time.format("%FT%T%z"). */
	private static final DateTimeFormatter APP_TIMESTAMP =
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ");
	/** RFC 3339, as Time.parse3339 reads it. */
	private static final DateTimeFormatter RFC_3339 =
			DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

	private final Path mDataDir;
	/** Device id to the employee it is registered to. */
	private final Map<String, Employee> mDevices = new ConcurrentHashMap<>();
	private final List<String> mBookings = new ArrayList<>();

	record Employee(String userName, String password, String firstName, String lastName,
			String employeeCode) {
	}

	record Answer(int status, String body) {
	}

	PrimetimeServer(Path dataDir) {
		mDataDir = dataDir;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		// The data files lie beside this source file
		Path dataDir = Path.of(PrimetimeServer.class.getProtectionDomain().getCodeSource()
				.getLocation().getPath()).getParent();
		PrimetimeServer server = new PrimetimeServer(dataDir);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		http.createContext("/mobiledevices/", server::handle);
		http.start();
		System.out.println("Primetime stand-in server on http://127.0.0.1:" + port
				+ " with data from " + dataDir.toAbsolutePath());
	}

	private void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			answer = route(exchange.getRequestMethod(),
					exchange.getRequestURI().getPath().substring("/mobiledevices/".length()),
					exchange.getRequestBody());
		} catch (Exception e) {
			answer = error(400, ERROR_REQUEST, "The request could not be read: " + e.getMessage(),
					"Send a valid request.");
		}
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> "
				+ answer.status());
		if (answer.body() == null) {
			exchange.sendResponseHeaders(answer.status(), -1);
		} else {
			byte[] body = answer.body().getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/xml; charset=UTF-8");
			exchange.sendResponseHeaders(answer.status(), body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	private Answer route(String method, String path, InputStream body) throws Exception {
		String[] parts = path.split("/");
		String device = parts[0];
		if (device.isEmpty()) {
			return new Answer(404, null);
		}
		Employee employee = mDevices.get(device);
		if (parts.length == 1 && method.equals("POST")) {
			return register(device, parse(body));
		}
		if (parts.length == 1 && (method.equals("GET") || method.equals("DELETE"))) {
			if (employee == null) {
				return new Answer(410, null);
			}
			if (method.equals("DELETE")) {
				mDevices.remove(device);
				return new Answer(200, null);
			}
			return new Answer(200, Files.readString(mDataDir.resolve("profile.xml")));
		}
		if (parts.length == 2 && parts[1].equals("bookings") && method.equals("POST")) {
			if (employee == null) {
				return new Answer(410, null);
			}
			return book(device, employee, parse(body));
		}
		return new Answer(404, null);
	}

	private Answer register(String device, Document request) throws IOException {
		String userName = text(request.getDocumentElement(), "userName");
		String password = text(request.getDocumentElement(), "password");
		for (Employee employee : employees()) {
			if (employee.userName().equals(userName) && employee.password().equals(password)) {
				mDevices.put(device, employee);
				System.out.println("Device " + device + " registered to " + employee.employeeCode());
				return new Answer(200, "<employee><employeeCode>" + escape(employee.employeeCode())
						+ "</employeeCode><firstName>" + escape(employee.firstName())
						+ "</firstName><lastName>" + escape(employee.lastName())
						+ "</lastName></employee>");
			}
		}
		return error(400, ERROR_CREDENTIALS, "Unknown user name or wrong password.",
				"Check your user name and password.");
	}

	private Answer book(String device, Employee employee, Document request) throws Exception {
		Element profile = parse(Files.newInputStream(mDataDir.resolve("profile.xml")))
				.getDocumentElement();
		String pattern = text(profile, "allowedQrCodesPattern");
		boolean qrRequired = "2".equals(text(profile, "qrCodeScan"));

		StringBuilder answer = new StringBuilder("<mobileBookingResponses>");
		NodeList items = request.getElementsByTagName("mobileBookingRequest");
		for (int i = 0; i < items.getLength(); i++) {
			Element item = (Element) items.item(i);
			String key = text(item, "functionKeyId");
			String button = text(item, "functionKeyButtonCode");
			String qrCode = text(item, "qrCode");
			String timestamp = text(item, "timestamp");
			String refusal = null;
			if (!hasButton(profile, key, button)) {
				refusal = errorMessage(ERROR_FUNCTION_KEY, "Function key " + key + " has no button "
						+ button + ".", "Update the device profile.");
			} else if ((qrRequired || (!isEmpty(qrCode) && !isEmpty(pattern)))
					&& (isEmpty(qrCode) || (!isEmpty(pattern) && !qrCode.matches(pattern)))) {
				refusal = errorMessage(ERROR_QR_CODE, "The QR code '" + (qrCode == null ? "" : qrCode)
						+ "' is not allowed here.", "Scan an allowed QR code.");
			}
			answer.append("<mobileBookingResponse>");
			if (refusal == null) {
				OffsetDateTime time = isEmpty(timestamp) ? OffsetDateTime.now()
						: OffsetDateTime.parse(timestamp, APP_TIMESTAMP);
				store(device, employee, key, button, time, qrCode, item);
				answer.append("<registrationTimestamp>").append(time.format(RFC_3339))
						.append("</registrationTimestamp><succeeded>true</succeeded>");
			} else {
				answer.append(refusal).append("<succeeded>false</succeeded>");
			}
			answer.append("</mobileBookingResponse>");
		}
		return new Answer(200, answer.append("</mobileBookingResponses>").toString());
	}

	private synchronized void store(String device, Employee employee, String key, String button,
			OffsetDateTime time, String qrCode, Element item) {
		Element gps = (Element) item.getElementsByTagName("gpsLocation").item(0);
		String location = gps == null ? "none" : text(gps, "latitude") + "," + text(gps, "longitude")
				+ " ±" + text(gps, "accuracy") + " m, " + text(gps, "fixAgeMillis") + " ms old";
		String line = "Booking device=" + device + " employee=" + employee.employeeCode() + " key="
				+ key + " button=" + button + " time=" + time + " qr=" + qrCode + " location="
				+ location;
		mBookings.add(line);
		System.out.println(line);
	}

	private static boolean hasButton(Element profile, String key, String button) {
		NodeList keys = profile.getElementsByTagName("functionKey");
		for (int i = 0; i < keys.getLength(); i++) {
			Element functionKey = (Element) keys.item(i);
			if (!text(functionKey, "id").equals(key)) {
				continue;
			}
			NodeList buttons = functionKey.getElementsByTagName("functionKeyButton");
			for (int j = 0; j < buttons.getLength(); j++) {
				if (((Element) buttons.item(j)).getAttribute("code").equals(button)) {
					return true;
				}
			}
		}
		return false;
	}

	private List<Employee> employees() throws IOException {
		List<Employee> employees = new ArrayList<>();
		for (String line : Files.readAllLines(mDataDir.resolve("employees.txt"))) {
			String[] f = line.split(";");
			if (!line.startsWith("#") && f.length == 5) {
				employees.add(new Employee(f[0], f[1], f[2], f[3], f[4]));
			}
		}
		return employees;
	}

	private static Document parse(InputStream in) throws Exception {
		try (in) {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		}
	}

	/** The text of the first child element with this name, or null. */
	private static String text(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && n.getNodeName().equals(name)) {
				return n.getTextContent().trim();
			}
		}
		return null;
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	private static Answer error(int status, int code, String reason, String solution) {
		return new Answer(status, errorMessage(code, reason, solution));
	}

	private static String errorMessage(int code, String reason, String solution) {
		return "<errorMessage error=\"" + code + "\"><reason>" + escape(reason)
				+ "</reason><solution>" + escape(solution) + "</solution></errorMessage>";
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
