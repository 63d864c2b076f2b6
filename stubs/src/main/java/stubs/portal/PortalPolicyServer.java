/*
 * Stand-in for the Portal policy service. Arguments: port, data file
 * {"users": {name: password}, "policies": {user DN: {group: {key: string or list}}}}.
 * POST .../PolicyService: the JSON servlet, with HTTP Basic authentication.
 * POST to any other path: the SOAP service getPVSesByTarget, with a WS-Security UsernameToken;
 * targets and answer are string arrays in SerializationUtil's format, a list sent as "a,b".
 */
package stubs.portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class PortalPolicyServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), Path.of(args[1]));
		System.out.println("Portal policy server stand-in on port " + server.getAddress().getPort());
	}

	/** Port 0 takes a free port. */
	public static HttpServer start(int port, Path dataFile) throws IOException {
		JSONObject data = new JSONObject(Files.readString(dataFile));
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			try (exchange) {
				byte[] body = exchange.getRequestBody().readAllBytes();
				if (exchange.getRequestURI().getPath().endsWith("/PolicyService")) {
					servlet(exchange, body, data);
				} else {
					soap(exchange, body, data);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.start();
		return server;
	}

	private static boolean valid(JSONObject data, String user, String password) {
		return user != null && password != null && password.equals(data.getJSONObject("users").optString(user, null));
	}

	private static void servlet(HttpExchange exchange, byte[] body, JSONObject data) throws IOException {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		String[] credentials = auth != null && auth.startsWith("Basic ")
				? new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8).split(":", 2)
				: new String[2];
		if (credentials.length < 2 || !valid(data, credentials[0], credentials[1])) {
			exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Portal\"");
			send(exchange, 401, "text/plain", "Authentication required");
			return;
		}
		String dn = new JSONObject(new String(body, StandardCharsets.UTF_8)).getJSONObject("parms")
				.getString("pzn.userName");
		JSONObject policy = data.getJSONObject("policies").optJSONObject(dn);
		JSONObject answer = new JSONObject().put("policy", policy == null ? new JSONObject() : policy);
		if (policy == null) {
			answer.put("policyError", "No policy found for " + dn);
		}
		send(exchange, 200, "application/json", answer.toString());
	}

	private static void soap(HttpExchange exchange, byte[] body, JSONObject data) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
		if (!valid(data, text(request, "Username"), text(request, "Password"))) {
			send(exchange, 500, "text/xml", envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode>"
					+ "<faultstring>The security token could not be authenticated</faultstring></soapenv:Fault>"));
			return;
		}
		NodeList strings = request.getElementsByTagName("string");
		List<String> entries = new ArrayList<>();
		for (int i = 0; i < strings.getLength(); i++) {
			// "!" escapes the entry after it
			String entry = strings.item(i).getTextContent();
			entries.add("!".equals(entry) ? strings.item(++i).getTextContent() : entry);
		}
		Map<String, String> target = new HashMap<>();
		for (int i = 0; i + 1 < entries.size(); i += 2) {
			target.put(entries.get(i), entries.get(i + 1));
		}
		JSONObject policy = data.getJSONObject("policies").optJSONObject(target.get("pzn.userName"));
		List<String> encoded = new ArrayList<>();
		for (String group : policy == null ? new JSONObject().keySet() : policy.keySet()) {
			encode(encoded, group);
			JSONObject settings = policy.getJSONObject(group);
			for (String key : settings.keySet()) {
				Object value = settings.get(key);
				encode(encoded, key);
				encode(encoded, value instanceof JSONArray ? String.join(",", ((JSONArray) value).toList()
						.stream().map(String::valueOf).toList()) : value.toString());
			}
			encoded.add("!");
			encoded.add("&");
		}
		StringBuilder answer = new StringBuilder("<ns:getPVSesByTargetResponse xmlns:ns=\"http://webservice.policy.wps.ibm.com\">"
				+ "<getPVSesByTargetReturn>");
		for (String entry : encoded) {
			answer.append("<string>").append(entry.replace("&", "&amp;").replace("<", "&lt;")).append("</string>");
		}
		send(exchange, 200, "text/xml", envelope(answer + "</getPVSesByTargetReturn></ns:getPVSesByTargetResponse>"));
	}

	private static void encode(List<String> encoded, String entry) {
		if ("!".equals(entry)) {
			encoded.add("!");
		}
		encoded.add(entry);
	}

	private static String text(Document document, String localName) {
		NodeList nodes = document.getElementsByTagNameNS("*", localName);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	private static String envelope(String body) {
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>"
				+ body + "</soapenv:Body></soapenv:Envelope>";
	}

	private static void send(HttpExchange exchange, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
	}
}
