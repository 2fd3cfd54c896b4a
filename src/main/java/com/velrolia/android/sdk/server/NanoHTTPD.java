/*
 * Runs a minimal HTTP/1.0 server bound to the loopback address. The constructor binds the socket
 * and starts a daemon thread that accepts connections, handing each to handle on a daemon thread
 * of its own. handle parses the request line, the query and the headers, then calls serve. It
 * writes the status and Content-Type, copies the body and always closes the socket. stop closes
 * the listening socket, after which accept fails and the accepting loop ends.
 */
package com.velrolia.android.sdk.server;

import com.velrolia.android.sdk.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.Properties;

/**
 * A small HTTP server on 127.0.0.1. Each connection is served on a thread of its own; what is
 * answered is decided by serve(), which subclasses override.
 */
public class NanoHTTPD {

	protected ServerSocket myServerSocket;

	/**
	 * Binds at once, so that a port in use throws java.net.BindException.
	 * 
	 * @param wwwroot
	 *            not served from: serve() decides every answer
	 */
	public NanoHTTPD(int port, File wwwroot) throws IOException {
		myServerSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));

		Thread thread = new Thread(new Runnable() {
			public void run() {
				// Once stop has closed the socket, accept throws, the failure is logged and this
				// condition ends the thread.
				while (!myServerSocket.isClosed()) {
					try {
						final Socket socket = myServerSocket.accept();
						Thread session = new Thread(new Runnable() {
							public void run() {
								handle(socket);
							}
						});
						// Daemon threads don't keep the JVM alive, so a server that is never
						// stopped doesn't block exit.
						session.setDaemon(true);
						session.start();
					} catch (IOException e) {
						Log.d("[httpd] " + e.getMessage());
					}
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Closes the listening socket, which ends the accepting thread
	 */
	public void stop() {
		try {
			myServerSocket.close();
		} catch (IOException e) {
			Log.e(e);
		}
	}

	/**
	 * Answers one request
	 * 
	 * @param uri
	 *            the path, percent-decoded
	 * @param parms
	 *            the query parameters
	 */
	public Response serve(String uri, String method, Properties header, Properties parms, Properties files) {
		return new Response("404 Not Found", "text/plain", "");
	}

	private void handle(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
			String requestLine = in.readLine();
			if (requestLine == null) {
				return;
			}
			// Example: "GET /cache_internal/a_banner.png?x=1 HTTP/1.1" gives method GET, uri
			// /cache_internal/a_banner.png and parms x=1. A pair without "=", or with an empty
			// name, is skipped.
			String[] parts = requestLine.split(" ");
			String method = parts[0];
			String uri = parts.length > 1 ? parts[1] : "/";

			Properties parms = new Properties();
			int query = uri.indexOf('?');
			if (query >= 0) {
				for (String pair : uri.substring(query + 1).split("&")) {
					int eq = pair.indexOf('=');
					if (eq > 0) {
						parms.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
					}
				}
				uri = uri.substring(0, query);
			}
			// The path is decoded only after the query is cut off, so a percent-encoded "?" in it
			// is not taken for a query.
			uri = URLDecoder.decode(uri, "UTF-8");

			Properties header = new Properties();
			String line;
			// Header names are lowercased and reading stops at the blank line. The request body is
			// never read, and serve always gets an empty files set.
			while ((line = in.readLine()) != null && line.length() > 0) {
				int colon = line.indexOf(':');
				if (colon > 0) {
					header.put(line.substring(0, colon).trim().toLowerCase(), line.substring(colon + 1).trim());
				}
			}

			Response response = serve(uri, method, header, parms, new Properties());
			OutputStream out = socket.getOutputStream();
			// No Content-Length is sent; Connection: close and closing the socket mark the end of
			// the body.
			out.write(("HTTP/1.0 " + response.status + "\r\nContent-Type: " + response.mimeType + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
			if (response.data != null) {
				byte[] buffer = new byte[4096];
				int len;
				while ((len = response.data.read(buffer)) != -1) {
					out.write(buffer, 0, len);
				}
				response.data.close();
			}
			out.flush();
		} catch (Exception e) {
			Log.e(e);
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * An answer: status line, Content-Type and body. A null stream sends no body.
	 */
	public class Response {
		public String status;
		public String mimeType;
		public InputStream data;

		public Response(String status, String mimeType, InputStream data) {
			this.status = status;
			this.mimeType = mimeType;
			this.data = data;
		}

		public Response(String status, String mimeType, String txt) {
			this(status, mimeType, new ByteArrayInputStream(txt.getBytes()));
		}
	}
}
