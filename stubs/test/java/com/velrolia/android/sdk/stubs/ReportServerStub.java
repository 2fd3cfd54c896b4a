/*
 * Stand-in for the error report server, which can't be had here: an HTTP server on 127.0.0.1
 * that takes the reports POSTed to /Android-AdSDK/VERSION/error, keeps each JSON report and
 * answers "status=received&reports=N".
 */
package com.velrolia.android.sdk.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportServerStub {

	/** The reports received, in order */
	public final List<JSONObject> reports = new CopyOnWriteArrayList<JSONObject>();

	private final HttpServer server;

	public ReportServerStub() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
		server.createContext("/Android-AdSDK/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				answer(exchange);
			}
		});
		server.start();
	}

	/** The URL that Constants.ERROR_REPORTING_URL takes */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		int status = 404;
		String answer = "";
		if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().matches("/Android-AdSDK/[0-9.]+/error")) {
			String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
			try {
				reports.add(new JSONObject(body));
				status = 200;
				answer = "status=received&reports=" + reports.size();
			} catch (JSONException e) {
				status = 400;
				answer = "status=invalid";
			}
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
