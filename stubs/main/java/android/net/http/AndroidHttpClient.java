/*
 * Stand-in for Android's legacy android.net.http.AndroidHttpClient, which no package registry
 * serves and android-all does not hold. It has only the members the SDK calls and hands each
 * request on to Apache httpclient's client with the given user agent.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {

	private final DefaultHttpClient client;

	private AndroidHttpClient(String userAgent) {
		// Unlike Android's client, this one sets no 60-second timeouts and follows redirects, as
		// Apache's defaults do.
		this.client = new DefaultHttpClient();
		HttpProtocolParams.setUserAgent(this.client.getParams(), userAgent);
	}

	public static AndroidHttpClient newInstance(String userAgent) {
		return new AndroidHttpClient(userAgent);
	}

	public HttpResponse execute(HttpUriRequest request) throws IOException {
		return this.client.execute(request);
	}

	public void close() {
		this.client.getConnectionManager().shutdown();
	}
}
