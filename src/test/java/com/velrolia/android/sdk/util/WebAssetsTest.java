/*
 * Each test starts from a fresh Rhino scope that holds the fake window and the evaluated adsdk.js.
 * It drives window.mraid and window.AdSDK.core with snippets and reads globals back through eval.
 */
package com.velrolia.android.sdk.util;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Runs the ad page's script that the SDK serves, with a window whose androidBridge records its
 * calls.
 */
public class WebAssetsTest {

	private Context cx;
	private Scriptable scope;

	@Before
	public void loadScript() {
		cx = Context.enter();
		cx.setLanguageVersion(Context.VERSION_ES6);
		scope = cx.initStandardObjects();
		// The window is defined before adsdk.js runs, because the script puts mraid and AdSDK on
		// it.
		eval("var calls = []; var window = { androidBridge: {"
				+ " service: function (name, enabled) { calls.push('service ' + name + ' ' + enabled); },"
				+ " expand: function (props, orientation, url) { calls.push('expand ' + props + ' ' + url); } } };");
		eval(FileUtil.getBase64Asset("adsdk.js"));
	}

	@After
	public void exit() {
		Context.exit();
	}

	@Test
	public void changeEventsReachTheCreativesListeners() {
		eval("var heard; window.mraid.addEventListener('stateChange', function (state) { heard = state; });"
				+ "window.AdSDK.core.fireChangeEvent({ state: 'expanded' });");
		assertEquals("expanded", eval("heard"));
		assertEquals("expanded", eval("window.mraid.getState()"));

		eval("var tilt; window.mraid.addEventListener('tiltChange', function (x, y, z) { tilt = [x, y, z].join(); });"
				+ "window.AdSDK.core.fireChangeEvent({ tilt: { x: 1, y: 2.5, z: -3 } });");
		assertEquals("1,2.5,-3", eval("tilt"));
	}

	@Test
	public void theStateIsDefaultOnceReady() {
		eval("var state; window.mraid.addEventListener('ready', function () { state = window.mraid.getState(); });");
		// The ready listener already sees default, so the state changes before ready listeners are
		// called.
		assertEquals("loading", eval("window.mraid.getState()"));
		eval("window.mraid.signalReady();");
		assertEquals("default", eval("state"));
	}

	@Test
	public void theFirstAndLastServiceListenerSwitchTheService() {
		eval("var a = function () {}, b = function () {}; window.mraid.addEventListener('shake', a);"
				+ "window.mraid.addEventListener('shake', b); window.mraid.removeEventListener('shake', a);"
				+ "window.mraid.removeEventListener('shake', b); window.mraid.removeEventListener('shake', b);");
		// The bridge gets only two calls: the first shake listener turns the service on, and
		// removing the last turns it off. Adding b, removing a while b remains, and removing b
		// again call nothing.
		assertEquals("service shake true,service shake false", eval("calls.join()"));
	}

	@Test
	public void expandHandsTheExpandPropertiesToTheBridge() {
		eval("window.mraid.setExpandProperties({ useCustomClose: true }); window.mraid.expand();");
		String call = (String) eval("calls[0]");
		// expand() was given no url, so the bridge's third argument is undefined; the properties
		// arrive as a JSON string.
		assertTrue(call, call.startsWith("expand {") && call.contains("\"useCustomClose\":true") && call.endsWith(" undefined"));
	}

	@Test
	public void theCheckDropsScriptsInPagesWithoutTheSdk() {
		// With an object that lacks the SDK as window, the check ends the wrapping function
		// without an exception, so ran is never set. With the global window it lets the code go
		// on.
		eval("var page = {}; (function (window) { " + FileUtil.getBase64Asset("mraidCheck.js") + "; window.ran = true; })(page);");
		assertEquals(Boolean.FALSE, eval("'ran' in page"));
		eval("(function () { " + FileUtil.getBase64Asset("mraidCheck.js") + "; window.ran = true; })();");
		assertEquals(Boolean.TRUE, eval("window.ran"));
	}

	private Object eval(String script) {
		Object result = cx.evaluateString(scope, script, "test", 1, null);
		// Rhino may return a JavaScript string as a CharSequence that is not a String, so it is
		// turned into a String for assertEquals.
		return result instanceof CharSequence ? result.toString() : result;
	}
}
