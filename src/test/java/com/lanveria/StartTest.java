/*
 * Checks, through the host that LuaTest sets up, the launch screens and when the start screen
 * leaves, that the system timer fires with its id after its time or not at all once stopped, and
 * that kExitGame finishes the activity. Each step's assertion is on the lines that step reports.
 */
package com.lanveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class StartTest extends LuaTest {

	@Test
	public void launchShowsTheStartScreenUntilASecondAfterCloseStartScreen() throws Exception {
		assertEquals(Arrays.asList("screen + activity Game", "screen + start screen"), host.launch);
		assertTrue(call("CloseStartScreen", null).isEmpty());
		// The start screen stays through 999 ms after CloseStartScreen and leaves on the 1000th.
		assertTrue(host.run("wait 999").isEmpty());
		assertEquals(Arrays.asList("screen - start screen"), host.run("wait 1"));
	}

	@Test
	public void systemTimerFiresAfterItsTimeWithItsId() throws Exception {
		host.run("seti SystemTimer Id 7");
		host.run("seti SystemTimer Time 500");
		assertTrue(call("StartSystemTimer", null).isEmpty());
		// With Time set to 500, waiting 499 ms reports nothing and the next millisecond reports
		// the Id write and then the Lua call, in that order.
		assertTrue(host.run("wait 499").isEmpty());
		assertEquals(Arrays.asList("lua dict_set_int SystemTimer Id 7", "lua call_lua event_system_timer"), host.run("wait 1"));
	}

	@Test
	public void stoppedTimerNeverFires() throws Exception {
		host.run("seti SystemTimer Id 8");
		host.run("seti SystemTimer Time 100");
		call("StartSystemTimer", null);
		call("StopSystemTimer", null);
		assertTrue(host.run("wait 1000").isEmpty());
	}

	@Test
	public void exitGameFinishesTheActivity() {
		List<String> lines = call("kExitGame", null);
		assertShows(lines, "screen - activity Game");
		assertTrue(host.game.isFinishing());
	}
}
