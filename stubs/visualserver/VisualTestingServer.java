// Stand-in for the visual-testing service, which can't be had here: a small HTTP server on this
// machine that keeps sessions, screenshots and baselines in memory while it runs. Start it with
//   java -cp target/unnamed-jar-with-dependencies.jar visualserver.VisualTestingServer [port]
// Any non-empty key is accepted; a call without one is refused.
package visualserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

public class VisualTestingServer implements HttpHandler {
	public static final int DEFAULT_PORT = 8091;
	private static final String PATH = "/api/sessions";
	private static final ObjectMapper JSON = new ObjectMapper();

	/** Baseline steps by branch, app, test, viewport and environment. */
	private final Map<String, List<Step>> baselines = new HashMap<>();
	private final Map<String, Session> sessions = new HashMap<>();

	private static class Step {
		String tag;
		byte[] current;
		byte[] baseline;
		byte[] diff;
		Boolean matched;
	}

	private static class Session {
		String id;
		String url;
		Map<String, Object> info;
		String baselineKey;
		List<Step> baseline;
		List<Step> steps = new ArrayList<>();
		boolean aborted;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("Visual-testing stand-in server listening on localhost:" + port);
	}

	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext(PATH, new VisualTestingServer());
		server.start();
		return server;
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		try {
			Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
			String key = query.getOrDefault("apiKey", query.get("ApiKey"));
			if (key == null || key.isEmpty()) {
				send(exchange, 401, "text/plain", "A key is required".getBytes(StandardCharsets.UTF_8));
				return;
			}
			String method = exchange.getRequestMethod();
			String[] path = exchange.getRequestURI().getPath().substring(PATH.length()).split("/");
			if (method.equals("POST") && path.length <= 1) {
				sendJson(exchange, open(exchange));
				return;
			}
			Session session = path.length > 1 ? sessions.get(path[1]) : null;
			if (session == null) {
				send(exchange, 404, "text/plain", new byte[0]);
			} else if (method.equals("POST") && path.length == 4) {
				sendJson(exchange, addStep(session, Integer.parseInt(path[3]), query.get("tag"), exchange.getRequestBody().readAllBytes()));
			} else if (method.equals("DELETE") && path.length == 2) {
				sendJson(exchange, close(session, query));
			} else if (method.equals("GET") && path.length == 2) {
				sendJson(exchange, report(session));
			} else if (method.equals("GET") && path.length == 5) {
				byte[] image = image(session, Integer.parseInt(path[3]), path[4]);
				send(exchange, image == null ? 404 : 200, "image/png", image == null ? new byte[0] : image);
			} else {
				send(exchange, 404, "text/plain", new byte[0]);
			}
		} catch (RuntimeException e) {
			send(exchange, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	/**
	 * The baseline is found by app, test, viewport and environment (baselineEnvName, or hostOS and
	 * hostApp) within the branch, or else within the parent branch.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> open(HttpExchange exchange) throws IOException {
		Session session = new Session();
		session.info = JSON.readValue(exchange.getRequestBody(), Map.class);
		Map<String, Object> info = session.info;
		Object environment = info.get("baselineEnvName") != null ? info.get("baselineEnvName") : info.get("hostOS") + "/" + info.get("hostApp");
		String test = "|" + info.get("appName") + "|" + info.get("testName") + "|" + info.get("viewportSize") + "|" + environment;
		session.baselineKey = info.get("branchName") + test;
		session.baseline = baselines.getOrDefault(session.baselineKey, baselines.get(info.get("parentBranchName") + test));
		session.id = String.valueOf(sessions.size() + 1);
		session.url = "http://" + exchange.getRequestHeaders().getFirst("Host") + PATH + "/" + session.id;
		sessions.put(session.id, session);
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("id", session.id);
		answer.put("isNew", session.baseline == null);
		return answer;
	}

	/**
	 * Keeps the image as step number's current one, replacing an earlier try of that step, and
	 * compares it with the baseline's step of that number.
	 */
	private Map<String, Object> addStep(Session session, int number, String tag, byte[] png) throws IOException {
		Step step = new Step();
		step.tag = tag;
		step.current = png;
		if (session.baseline != null && number <= session.baseline.size()) {
			step.baseline = session.baseline.get(number - 1).current;
			compare(step, String.valueOf(session.info.get("matchLevel")));
		}
		if (number <= session.steps.size()) {
			session.steps.set(number - 1, step);
		} else {
			session.steps.add(step);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("matched", step.matched);
		return answer;
	}

	/**
	 * Marks in red the pixels that differ, over a faded copy of the baseline.
	 */
	private static void compare(Step step, String matchLevel) throws IOException {
		BufferedImage baseline = ImageIO.read(new ByteArrayInputStream(step.baseline));
		BufferedImage current = ImageIO.read(new ByteArrayInputStream(step.current));
		boolean sameSize = baseline.getWidth() == current.getWidth() && baseline.getHeight() == current.getHeight();
		BufferedImage diff = new BufferedImage(Math.max(baseline.getWidth(), current.getWidth()), Math.max(baseline.getHeight(), current.getHeight()), BufferedImage.TYPE_INT_RGB);
		boolean samePixels = sameSize;
		for (int x = 0; x < diff.getWidth(); x++) {
			for (int y = 0; y < diff.getHeight(); y++) {
				boolean inBoth = x < baseline.getWidth() && y < baseline.getHeight() && x < current.getWidth() && y < current.getHeight();
				if (inBoth && baseline.getRGB(x, y) == current.getRGB(x, y)) {
					diff.setRGB(x, y, ((baseline.getRGB(x, y) >> 2) & 0x3F3F3F) + 0xC0C0C0);
				} else {
					diff.setRGB(x, y, 0xFF0000);
					samePixels = false;
				}
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(diff, "png", png);
		step.diff = png.toByteArray();
		// The service's strict and content levels tolerate small rendering differences, and its
		// layout level compares page structure. Here every level other than NONE and LAYOUT needs
		// equal sizes and identical pixels, and LAYOUT compares only the two image sizes.
		switch (matchLevel) {
			case "NONE":
				step.matched = true;
				break;
			case "LAYOUT":
				step.matched = sameSize;
				break;
			default:
				step.matched = samePixels;
		}
	}

	/**
	 * Ends the session. This run's images become the baseline when the test is new and saveNew is
	 * true, or when it differs and saveFailed is true.
	 */
	private Map<String, Object> close(Session session, Map<String, String> query) {
		session.aborted = Boolean.parseBoolean(query.get("aborted"));
		Map<String, Object> results = report(session);
		Object status = results.get("status");
		boolean save = status.equals("New") ? Boolean.parseBoolean(query.get("saveNew")) : status.equals("Unresolved") && Boolean.parseBoolean(query.get("saveFailed"));
		if (save && !session.aborted) {
			baselines.put(session.baselineKey, session.steps);
		}
		System.out.println("Session " + session.id + " " + session.info.get("appName") + " / " + session.info.get("testName") + " (" + session.info.get("viewportSize") + "): " + status
				+ (session.aborted ? ", aborted" : "") + (save ? ", saved as baseline" : ""));
		return results;
	}

	private Map<String, Object> report(Session session) {
		int matches = 0;
		int mismatches = 0;
		List<Map<String, Object>> stepsInfo = new ArrayList<>();
		for (Step step : session.steps) {
			matches += Boolean.TRUE.equals(step.matched) ? 1 : 0;
			mismatches += Boolean.FALSE.equals(step.matched) ? 1 : 0;
			Map<String, Object> stepInfo = new LinkedHashMap<>();
			stepInfo.put("tag", step.tag);
			stepInfo.put("matched", step.matched);
			stepsInfo.add(stepInfo);
		}
		boolean isNew = session.baseline == null;
		int missing = isNew ? 0 : Math.max(0, session.baseline.size() - session.steps.size());
		Map<String, Object> report = new LinkedHashMap<>();
		report.put("id", session.id);
		report.put("url", session.url);
		report.put("appName", session.info.get("appName"));
		report.put("testName", session.info.get("testName"));
		report.put("batchName", session.info.get("batchName"));
		report.put("batchId", session.info.get("batchId"));
		report.put("viewportSize", session.info.get("viewportSize"));
		report.put("status", isNew ? "New" : matches == session.steps.size() && missing == 0 ? "Passed" : "Unresolved");
		report.put("isNew", isNew);
		report.put("isAborted", session.aborted);
		report.put("steps", session.steps.size());
		report.put("matches", matches);
		report.put("mismatches", mismatches);
		report.put("missing", missing);
		report.put("stepsInfo", stepsInfo);
		return report;
	}

	private static byte[] image(Session session, int number, String kind) {
		if (number < 1 || number > session.steps.size()) {
			return null;
		}
		Step step = session.steps.get(number - 1);
		switch (kind) {
			case "current":
				return step.current;
			case "baseline":
				return step.baseline;
			case "diff":
				return step.diff;
			default:
				return null;
		}
	}

	private static Map<String, String> parseQuery(String rawQuery) {
		Map<String, String> query = new HashMap<>();
		if (rawQuery != null) {
			for (String pair : rawQuery.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					query.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return query;
	}

	private static void sendJson(HttpExchange exchange, Map<String, Object> body) throws IOException {
		send(exchange, 200, "application/json", JSON.writeValueAsBytes(body));
	}

	private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
