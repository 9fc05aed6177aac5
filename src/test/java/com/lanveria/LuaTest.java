package com.lanveria;

import static org.junit.Assert.assertTrue;

import com.lanveria.console.Host;
import com.lanveria.console.HostRunner;
import com.lanveria.console.WebViewShadow;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * Starts the game on the console's host; each test plays Lua's side through the engine entry.
 */
@RunWith(HostRunner.class)
@Config(shadows = WebViewShadow.class)
public abstract class LuaTest {
	/**
	 * A new host starts for every test and is stopped after it.
	 */
	protected Host host;

	@Before
	public void startHost() throws IOException {
		host = Host.start();
	}

	@After
	public void stopHost() {
		host.stop();
	}

	protected List<String> call(String name, String param) {
		return host.call(name, param);
	}

	/** The results Lua got with the event, in order; null for a call back without a result. */
	protected static List<String> results(List<String> lines, String event) {
		List<String> results = new ArrayList<String>();
		String prefix = "lua dict_set_string " + event + " " + event + "_result ";
		for (String line : lines) {
			if (line.startsWith(prefix)) {
				results.add(line.substring(prefix.length()));
			} else if (line.equals("lua dict_set_int " + event + " CallResult 1")) {
				results.add(null);
			}
		}
		// Fails the test rather than returning an empty list, so callers can take get(0).
		assertTrue(event + " was not called back: " + lines, !results.isEmpty());
		return results;
	}

	protected static String result(List<String> lines, String event) {
		return results(lines, event).get(0);
	}

	/** What was written to the dictionary's key, or null when nothing was. */
	protected static String dict(List<String> lines, String dict, String key) {
		for (String line : lines) {
			// Both string and int writes count. The first match wins, so later writes to the same
			// key are not seen.
			for (String type : new String[] { "lua dict_set_string ", "lua dict_set_int " }) {
				if (line.startsWith(type + dict + " " + key + " ")) {
					return line.substring((type + dict + " " + key + " ").length());
				}
			}
		}
		return null;
	}

	protected static void assertShows(List<String> lines, String expected) {
		assertTrue(expected + " not in " + lines, lines.contains(expected));
	}
}
