/*
 * Stand-in for the servers the SDK talks to (sign-in, payment, tracking, configuration, Zing
 * session keys): one HTTPS server inside the JVM on 127.0.0.1:443. stubs/hosts points every host
 * the code names at this machine (-Djdk.net.hosts.file, made from it with -Dstandin.address,
 * 127.0.0.1 unless another run needs its own) and the build makes its certificate
 * (target/standin.jks, also the trust store). Each area's endpoints live in its own class and
 * compute their answers from the request.
 */
package host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandInServer {
	/** One request as an endpoint sees it. */
	public static final class Call {
		public final HttpExchange exchange;
		public final String host;
		public final String path;
		/** Query and url-encoded form fields together. */
		public final Map<String, String> params = new LinkedHashMap<>();
		public final byte[] body;
		public int status = 200;

		Call(HttpExchange exchange, byte[] body) {
			this.exchange = exchange;
			this.host = exchange.getRequestHeaders().getFirst("Host").replaceFirst(":\\d+$", "");
			this.path = exchange.getRequestURI().getPath();
			this.body = body;
			parse(exchange.getRequestURI().getRawQuery());
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				parse(new String(body, StandardCharsets.UTF_8));
			}
		}

		private void parse(String query) {
			if (query == null || query.isEmpty()) return;
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				String value = eq < 0 ? "" : pair.substring(eq + 1);
				params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
			}
		}

		public String param(String name) {
			return params.get(name);
		}
	}

	/** Answers one request: the body to send (UTF-8), with call.status as the status. */
	public interface Endpoint {
		String answer(Call call) throws Exception;
	}

	private static final Map<String, Endpoint> endpoints = new HashMap<>();
	/** "host path" of every request served, in order, for tests and the console. */
	public static final List<String> served = Collections.synchronizedList(new ArrayList<>());
	private static HttpsServer server;

	public static synchronized void add(String host, String path, Endpoint endpoint) {
		endpoints.put(host + path, endpoint);
	}

	public static synchronized void start() throws Exception {
		if (server != null) return;
		char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
			keys.load(in, password);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		ZingEndpoints.register();
		LoginEndpoints.register();
		TrackingEndpoints.register();
		ResourceEndpoints.register();
		PaymentEndpoints.register();
		server = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.address"), 443), 50);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", StandInServer::handle);
		server.start();
	}

	private static void handle(HttpExchange exchange) {
		try {
			Call call = new Call(exchange, exchange.getRequestBody().readAllBytes());
			served.add(call.host + " " + call.path);
			Endpoint endpoint;
			synchronized (StandInServer.class) {
				endpoint = endpoints.get(call.host + call.path);
			}
			String answer;
			if (endpoint == null) {
				call.status = 404;
				answer = "{\"error\":-404,\"errorMsg\":\"no such endpoint\"}";
			} else {
				answer = endpoint.answer(call);
			}
			byte[] out = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(call.status, out.length == 0 ? -1 : out.length);
			try (OutputStream body = exchange.getResponseBody()) {
				body.write(out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			exchange.close();
		}
	}
}
