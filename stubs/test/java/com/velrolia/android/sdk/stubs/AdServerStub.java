/*
 * Stand-in for the ad server (an ad service, not rebuilt here): an HTTP server on 127.0.0.1 that
 * answers ad requests from the small data file adserver/ads.json beside it and serves the ads'
 * files. It sets a "uid" cookie on requests that bring none and keeps each request for the tests.
 */
package com.velrolia.android.sdk.stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdServerStub {

	/** One request the server saw */
	public static class Request {
		public final String path;
		public final String query;
		public final String cookies;
		public final Headers headers;

		Request(String path, String query, Headers headers) {
			this.path = path;
			this.query = query;
			this.cookies = headers.getFirst("Cookie");
			this.headers = headers;
		}

		/** A query parameter, decoded; null when missing */
		public String param(String name) {
			return AdServerStub.param(query, name);
		}
	}

	public final List<Request> requests = new CopyOnWriteArrayList<Request>();

	private final HttpServer server;
	private final JSONArray ads;
	private int uids = 0;

	public AdServerStub() throws IOException, JSONException {
		ads = new JSONArray(new String(resource("ads.json"), "UTF-8"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	/** host and port, as Constants.ADSERVER_HOSTNAME takes them */
	public String getHost() {
		return "127.0.0.1:" + server.getAddress().getPort();
	}

	/** Takes the ads of a content unit out of the data */
	public synchronized void removeAds(String contentUnitId) throws JSONException {
		for (int i = ads.length() - 1; i >= 0; i--) {
			if (ads.getJSONObject(i).getString("contentunit_id").equals(contentUnitId)) {
				ads.remove(i);
			}
		}
	}

	/** The ad requests seen, in order */
	public List<Request> adRequests() {
		List<Request> adRequests = new ArrayList<Request>();
		for (Request request : requests) {
			if (request.path.endsWith("/banner")) {
				adRequests.add(request);
			}
		}
		return adRequests;
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		Request request = new Request(uri.getPath(), uri.getRawQuery(), exchange.getRequestHeaders());
		requests.add(request);
		if (request.cookies == null || !request.cookies.contains("uid=")) {
			exchange.getResponseHeaders().add("Set-Cookie", "uid=" + nextUid() + "; Path=/");
		}

		int status = 200;
		byte[] body;
		String[] segments = uri.getPath().split("/");
		try {
			if (segments.length == 3 && segments[2].equals("banner")) {
				JSONObject ad = find(segments[1], param(uri.getRawQuery(), "sid"));
				body = ad == null ? new byte[0] : ad.toString().getBytes("UTF-8");
				exchange.getResponseHeaders().add("Content-Type", "application/json");
			} else {
				body = resource(uri.getPath().substring(1));
				if (body == null) {
					status = 404;
					body = new byte[0];
				}
			}
		} catch (JSONException e) {
			status = 500;
			body = e.toString().getBytes("UTF-8");
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private synchronized int nextUid() {
		return ++uids;
	}

	/** The ad of that network and content unit, its urls made absolute to this server */
	private synchronized JSONObject find(String networkId, String contentUnitId) throws JSONException {
		String base = "http://" + getHost() + "/";
		for (int i = 0; i < ads.length(); i++) {
			JSONObject ad = ads.getJSONObject(i);
			if (ad.getString("network_id").equals(networkId) && ad.getString("contentunit_id").equals(contentUnitId)) {
				ad = new JSONObject(ad.toString());
				ad.put("click_url", base + ad.getString("click_url"));
				JSONArray files = ad.getJSONArray("files");
				for (int f = 0; f < files.length(); f++) {
					JSONObject file = files.getJSONObject(f);
					file.put("url", base + file.getString("url"));
					JSONObject options = file.optJSONObject("options");
					if (options != null && options.has("click_url")) {
						options.put("click_url", base + options.getString("click_url"));
					}
				}
				return ad;
			}
		}
		return null;
	}

	static String param(String query, String name) {
		if (query == null) {
			return null;
		}
		try {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0 && URLDecoder.decode(pair.substring(0, eq), "UTF-8").equals(name)) {
					return URLDecoder.decode(pair.substring(eq + 1), "UTF-8");
				}
			}
		} catch (IOException e) {
		}
		return null;
	}

	private static byte[] resource(String name) throws IOException {
		InputStream in = AdServerStub.class.getResourceAsStream("/adserver/" + name);
		if (in == null) {
			return null;
		}
		byte[] bytes = in.readAllBytes();
		in.close();
		return bytes;
	}
}
