/*
 * The platform server replacement (tests and the start only): a small HTTP server on 127.0.0.1
 * that serves, by path, every call the library makes to the push platform's API. Campaigns, fences
 * and smart triggers are the dashboard's part, handed to it before start; everything else it
 * computes from the requests, and it keeps what it received for the caller to read back.
 */
package platformserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PlatformServer {

	/** Fences within this distance of the device's position are sent to it. */
	static final double NEARBY_METERS = 50000;

	/** One call as the server received it. */
	public static final class Request {
		public final String path;
		public final Map<String, String> params;
		public final String body;

		Request(String path, Map<String, String> params, String body) {
			this.path = path;
			this.params = params;
			this.body = body;
		}
	}

	private static final class Campaign {
		final JSONObject json;
		final long updatedAt;
		final String triggerEvent;

		Campaign(JSONObject json, long updatedAt, String triggerEvent) {
			this.json = json;
			this.updatedAt = updatedAt;
			this.triggerEvent = triggerEvent;
		}
	}

	private final List<Campaign> campaigns = new ArrayList<Campaign>();
	private final List<JSONObject> fences = new ArrayList<JSONObject>();
	private final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();
	private final List<Request> requests = new ArrayList<Request>();
	private final List<String> uids = new ArrayList<String>();
	private final List<String> tokens = new ArrayList<String>();
	private final List<JSONObject> events = new ArrayList<JSONObject>();
	private final List<String> geoFenceHits = new ArrayList<String>();
	private volatile boolean failing;
	private HttpServer server;

	/**
	 * An in-app campaign (cid, params and the msg_ limits). With a trigger event it is served when
	 * the app reports that event (INSTALL: when it registers its install), else with the in-app
	 * fetch while it changed after the app's last fetch.
	 */
	public PlatformServer addCampaign(JSONObject campaign, long updatedAt, String triggerEvent) {
		campaigns.add(new Campaign(campaign, updatedAt, triggerEvent));
		return this;
	}

	/** A geofence: geoId, lat, lng, distance and transitionType ("enter" or "exit"). */
	public PlatformServer addFence(JSONObject fence) {
		fences.add(fence);
		return this;
	}

	/** A file served as is at the path, such as a notification's image. */
	public PlatformServer addFile(String path, byte[] content) {
		files.put(path, content);
		return this;
	}

	/** While failing, every API call is answered with a failure result. */
	public void setFailing(boolean failing) {
		this.failing = failing;
	}

	/** Starts on an ephemeral port of 127.0.0.1 and routes this JVM's https requests to it. */
	public PlatformServer start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		HttpsRouting.install();
		System.setProperty(HttpsRouting.PORT_PROPERTY, Integer.toString(getPort()));
		return this;
	}

	/** Stops the server; https requests then find nothing listening, as without network. */
	public void stop() {
		server.stop(0);
	}

	/** Stops and takes the routing away. */
	public void close() {
		stop();
		System.clearProperty(HttpsRouting.PORT_PROPERTY);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** @return the http address of a path on this server */
	public String url(String path) {
		return "http://127.0.0.1:" + getPort() + path;
	}

	public synchronized List<Request> requests(String path) {
		List<Request> found = new ArrayList<Request>();
		for (Request request : requests) {
			if (request.path.equals(path)) {
				found.add(request);
			}
		}
		return found;
	}

	public synchronized List<String> issuedUids() {
		return new ArrayList<String>(uids);
	}

	public synchronized List<String> registeredTokens() {
		return new ArrayList<String>(tokens);
	}

	/** @return the stored events, each with EVENT_ACTION, EVENT_ATTRS and the two times */
	public synchronized List<JSONObject> events() {
		return new ArrayList<JSONObject>(events);
	}

	public synchronized List<String> eventActions() {
		List<String> actions = new ArrayList<String>();
		for (JSONObject event : events) {
			actions.add(event.optString("EVENT_ACTION"));
		}
		return actions;
	}

	/** @return each hit as "geoIds:transitionType" */
	public synchronized List<String> geoFenceHits() {
		return new ArrayList<String>(geoFenceHits);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] file = files.get(path);
		if (file != null) {
			send(exchange, 200, file);
			return;
		}
		Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
		String body = read(exchange.getRequestBody());
		int status = 200;
		JSONObject reply;
		synchronized (this) {
			requests.add(new Request(path, params, body));
			try {
				reply = answer(path, params, body);
			} catch (JSONException e) {
				reply = null;
				status = 400;
			}
		}
		if (reply == null && status == 200) {
			status = 404;
		}
		send(exchange, status, (reply == null ? "" : reply.toString()).getBytes(StandardCharsets.UTF_8));
	}

	private JSONObject answer(String path, Map<String, String> params, String body)
			throws JSONException {
		boolean v2 = path.startsWith("/v2/");
		if (failing) {
			return v2 ? new JSONObject().put("status", "fail") : new JSONObject().put("result", "FAIL");
		}
		JSONObject ok = v2 ? new JSONObject().put("status", "success") : new JSONObject().put("result", "OK");
		switch (path) {
		case "/v1/initialize":
			String uid = UUID.randomUUID().toString();
			uids.add(uid);
			return ok.put("uid", uid);
		case "/v1/registerGCM":
			tokens.add(params.get("gcmId"));
			return ok;
		case "/v2/device/add":
			tokens.add(params.get("push_id"));
			return ok;
		case "/v1/receiveAck":
			return ok;
		case "/v1/geoFenceHit":
			geoFenceHits.add(params.get("geoIds") + ":" + params.get("transitionType"));
			return ok;
		case "/v1/storeReports":
		case "/v2/report/add":
			JSONArray views = new JSONObject(body).getJSONArray("viewsInfo");
			for (int i = 0; i < views.length(); i++) {
				events.add(views.getJSONObject(i));
			}
			return ok;
		case "/v1/geoFences":
			return ok.put("fencesInfo", fencesNear(Double.parseDouble(params.get("lat")),
					Double.parseDouble(params.get("lng"))));
		case "/v1/inAppCampaigns":
			long lastUpdated = Long.parseLong(params.get("last_updated"));
			JSONArray changed = new JSONArray();
			for (Campaign campaign : campaigns) {
				if (campaign.triggerEvent == null && campaign.updatedAt > lastUpdated) {
					changed.put(campaign.json);
				}
			}
			return ok.put("campaignsInfo", changed).put("eventsInfo", smartTriggerEvents());
		case "/v1/autotriggerinapps":
			JSONArray triggered = new JSONArray();
			for (Campaign campaign : campaigns) {
				if (params.get("event").equals(campaign.triggerEvent)) {
					triggered.put(campaign.json);
				}
			}
			return ok.put("campaignsInfo", triggered).put("eventsInfo", smartTriggerEvents());
		default:
			return null;
		}
	}

	/** The events that trigger campaigns; INSTALL is the app's own, not a tracked event. */
	private JSONArray smartTriggerEvents() {
		Set<String> names = new LinkedHashSet<String>();
		for (Campaign campaign : campaigns) {
			if (campaign.triggerEvent != null && !campaign.triggerEvent.equals("INSTALL")) {
				names.add(campaign.triggerEvent);
			}
		}
		return new JSONArray(names);
	}

	private JSONArray fencesNear(double lat, double lng) throws JSONException {
		JSONArray near = new JSONArray();
		for (JSONObject fence : fences) {
			if (distanceMeters(lat, lng, fence.getDouble("lat"), fence.getDouble("lng")) <= NEARBY_METERS) {
				near.put(fence);
			}
		}
		return near;
	}

	static double distanceMeters(double lat1, double lng1, double lat2, double lng2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLng = Math.toRadians(lng2 - lng1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1))
				* Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
		return 6371000 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (query == null) {
			return params;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			params.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
		}
		return params;
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toString("UTF-8");
	}

	private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
