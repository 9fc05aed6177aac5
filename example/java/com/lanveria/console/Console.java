package com.lanveria.console;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.annotation.Config;

/**
 * The console start: runs Game under Robolectric and plays Lua's side from a script file, one
 * command a line (# starts a comment):
 *   set DICT KEY VALUE / seti DICT KEY INT   write the engine dictionary as Lua does
 *   call NAME [PARAM]                        Lua calls the Java method NAME
 *   pick [FILE]                              answers the gallery pick (no FILE: cancels it)
 *   click TEXT                               clicks what shows TEXT in the newest dialog or page
 *   wait MS                                  lets MS of time pass
 * $SERVER stands for the stand-in servers' address. After each command it prints what Lua got
 * and what the screen shows.
 */
@RunWith(HostRunner.class)
@Config(shadows = WebViewShadow.class)
public class Console {

	/**
	 * JUnit builds the test class itself, so the script path reaches run() through a system
	 * property.
	 */
	public static void main(String[] args) {
		System.setProperty("console.script", args[0]);
		Result result = new JUnitCore().run(Console.class);
		for (Failure failure : result.getFailures()) {
			System.out.println(failure.getTrace());
		}
		// The exit code is 0 only when the test passed; traces of any failure are printed first.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@Test
	public void run() throws Exception {
		Host host = Host.start();
		try {
			print("launch", host.launch);
			// Blank lines and lines starting with # are skipped. The trimmed line is echoed, but
			// the raw line is passed on, since run() trims it itself.
			for (String line : Files.readAllLines(Paths.get(System.getProperty("console.script")), StandardCharsets.UTF_8)) {
				if (!line.trim().isEmpty() && !line.trim().startsWith("#")) {
					print(line.trim(), host.run(line));
				}
			}
		} finally {
			// In finally, so the servers stop even when a command throws.
			host.stop();
		}
	}

	/**
	 * Prints the command after "> ", then each reported line indented by two spaces.
	 */
	private static void print(String command, Iterable<String> lines) {
		System.out.println("> " + command);
		for (String line : lines) {
			System.out.println("  " + line);
		}
	}
}
