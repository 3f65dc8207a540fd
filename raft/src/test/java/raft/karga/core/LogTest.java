/*
 * Checks Log writing into an in-memory stream. take() returns and clears the buffer, so each step
 * sees only its own output. The tests cover level thresholds, placeholder formatting with caller
 * and thread name, rejected level names, broken patterns, stack traces and class and level
 * matchers.
 */
package raft.karga.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.threed.jpct.SimpleVector;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class LogTest {
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	/**
	 * The true flag makes the PrintStream flush on each println, so the text is in the buffer
	 * right after each call.
	 */
	private final Log log = new Log(Log.INFO, null, null, new PrintStream(buffer, true));

	private String take() {
		String text = buffer.toString();
		buffer.reset();
		return text;
	}

	@Test
	public void levelsThresholdsAndArguments() {
		log.fine("hidden");
		// FINE is below the INFO threshold, so nothing is printed.
		assertEquals("", take());
		log.info("moved {0} to {1}", 3, new SimpleVector(1, 2, 3));
		String line = take();
		// The vector prints with two decimals, and the file, class and method of the caller follow
		// the message.
		assertTrue(line, line.contains("   INFO : moved 3 to V(1.00, 2.00, 3.00) [LogTest.java, raft.karga.core.LogTest:levelsThresholdsAndArguments "));
		assertTrue(line, line.trim().endsWith("[" + Thread.currentThread().getName() + "]"));

		log.setLevelByName("SEVERE");
		log.warning("hidden");
		assertEquals("", take());
		// all() prints even at the SEVERE threshold.
		log.all("always");
		assertTrue(take().contains("    ALL : always"));
		log.setLevel(Log.ALL);
		log.fine("now shown");
		assertTrue(take().contains("   FINE : now shown"));
		try {
			log.setLevelByName("LOUD");
			fail();
		} catch (IllegalArgumentException expected) {
		}
		// A rejected name leaves the level as it was.
		assertEquals(Log.ALL, log.getLevel());

		log.info("{oops", 1);
		// The unbalanced brace makes formatting fail; Log prints the pattern and arguments instead
		// of throwing.
		assertTrue(take().contains("Exception while formating text [{oops] with [[1]]"));
		assertSame(Log.getInstance("a"), Log.getInstance("a"));
	}

	@Test
	public void throwablesPrintTheirStackTrace() {
		log.warning(new IllegalStateException("bad"));
		String text = take();
		assertTrue(text, text.contains("WARNING : java.lang.IllegalStateException: bad ["));
		assertTrue(text, text.contains("\tat raft.karga.core.LogTest.throwablesPrintTheirStackTrace"));
		// A throwable passed as an argument also prints its stack trace.
		log.severe("failed {0}", new RuntimeException("why"));
		text = take();
		assertTrue(text, text.contains(" SEVERE : failed java.lang.RuntimeException: why [") && text.contains("\tat raft.karga.core.LogTest"));
	}

	@Test
	public void matchers() {
		log.setClassMatcher(clazz -> clazz.startsWith("raft.kilavuz."));
		log.warning("not from kilavuz");
		assertEquals("", take());
		log.setClassMatcher(clazz -> clazz.equals(LogTest.class.getName()));
		log.warning("from here");
		assertTrue(take().contains("from here"));

		// a level matcher decides alone, below the threshold too
		log.setLevelMatcher((clazz, level, threshold) -> level == Log.FINE);
		log.fine("fine only");
		// The matcher refuses SEVERE even though it is above the threshold.
		log.severe("dropped");
		String text = take();
		assertTrue(text.contains("fine only"));
		assertFalse(text.contains("dropped"));
	}
}
