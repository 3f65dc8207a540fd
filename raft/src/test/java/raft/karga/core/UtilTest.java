/*
 * Exercises the Util helpers area by area, using small hand-made inputs whose results are worked
 * out in advance. Each test builds its inputs in place. The only shared state is the JUnit
 * temporary folder, which the rule creates before each test and deletes after it. model3ds
 * assembles a minimal binary model in memory, so loading can be checked without a file on disk.
 */
package raft.karga.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.threed.jpct.Matrix;
import com.threed.jpct.Object3D;
import com.threed.jpct.SimpleVector;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.MissingResourceException;
import java.util.NoSuchElementException;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * fail throws an AssertionError inside the try, so the catch sees it as well. The isInstance
	 * check then rejects it, so a call that throws nothing still fails, and the fail message shows
	 * in the assertion text.
	 */
	private static void assertThrows(Class<? extends Throwable> type, Runnable call) {
		try {
			call.run();
			fail("no " + type.getSimpleName());
		} catch (Throwable t) {
			assertTrue(t.toString(), type.isInstance(t));
		}
	}

	@Test
	public void text() throws Exception {
		String trace = Util.StringHelper.stackTraceOf(new IllegalStateException("boom"), 2);
		// The limit of 2 leaves three lines in all, and the text ends with ".." where the rest of
		// the trace is cut off.
		assertEquals(3, trace.split("\n").length);
		assertTrue(trace.startsWith("java.lang.IllegalStateException: boom\n\tat ") && trace.endsWith("..\n"));
		assertEquals("[a, null, 3]", Util.StringHelper.arrayToString(new Object[] { "a", null, 3 }));
		// Hex input is read in either case and written back in upper case; an odd number of digits
		// cannot form whole bytes and is refused.
		assertArrayEquals(new byte[] { 0, -1, 0x3A }, Util.StringHelper.hexToBytes("00ff3A"));
		assertEquals("00FF3A", Util.StringHelper.bytesToHex(new byte[] { 0, -1, 0x3A }));
		assertThrows(NumberFormatException.class, () -> Util.StringHelper.hexToBytes("abc"));
		// Decimal and hex character references are decoded, &amp; is left as it is, and a
		// reference with bad digits becomes "?".
		assertEquals("AB&amp;?", Util.StringHelper.decodeHtmlEntities("&#65;&#x42;&amp;&#zz;"));

		assertEquals(Color.RED, Util.parseColor("RED"));
		// A colour comes either as a named constant or as three components split by commas, spaces
		// or semicolons.
		assertEquals(new Color(255, 128, 64), Util.parseColor("255, 128;64"));
		// The cast passes on only runtime exceptions; any other kind becomes a ClassCastException,
		// which fails the isInstance check. The component 300 is outside 0 to 255.
		assertThrows(IllegalArgumentException.class, () -> {
			try {
				Util.parseColor("300 0 0");
			} catch (Exception e) {
				throw (RuntimeException) e;
			}
		});
		assertEquals("[1, 2]", Util.ObjectDescriber.describe(new int[] { 1, 2 }));
		assertEquals("null", Util.ObjectDescriber.describe(null));
	}

	@Test
	public void numbers() {
		// x² - 3x + 2 has the roots 1 and 2, expected in ascending order.
		assertArrayEquals(new float[] { 1, 2 }, Util.QuadraticSolver.solveQuadratic(1, -3, 2), 1e-6f);
		// With a = 0 the equation is linear, x + 2 = 0, and its single root -2 fills both slots.
		assertArrayEquals(new float[] { -2, -2 }, Util.QuadraticSolver.solveQuadratic(0, 1, 2), 1e-6f);
		// x² + 1 has a negative discriminant, and 0x + 1 = 0 has no solution; both raise
		// SolverException.
		assertThrows(Util.SolverException.class, () -> Util.QuadraticSolver.solveQuadratic(1, 0, 1));
		assertThrows(Util.SolverException.class, () -> Util.QuadraticSolver.solveLinear(0, 1));
		// The tolerance is relative: 0.5 / 1000 = 0.0005 is under 0.001, while 0.1 / 1 is over
		// 0.01, even though 0.5 is the larger absolute gap.
		assertTrue(Util.isNearlyEqual(1000, 1000.5f, 0.001f));
		assertFalse(Util.isNearlyEqual(1, 1.1f, 0.01f));
		float r = Util.RandomUtil.randomRange(2f, 3f);
		// The range is half-open: from 2 up to, but not including, 3.
		assertTrue(r >= 2 && r < 3);
	}

	@Test
	public void streamsAndResources() throws Exception {
		byte[] data = new byte[40000];
		new Random(1).nextBytes(data);
		// Half the data is a run of one byte value and half is random. The compressed form can
		// therefore be checked to shrink, and readAll still has to gather all 40000 bytes.
		Arrays.fill(data, 0, 20000, (byte) 7);
		assertArrayEquals(data, Util.StreamUtil.readAll(new ByteArrayInputStream(data)));

		try (InputStream in = Util.ResourceLoader.openResource("Util.class", Util.class)) {
			assertTrue(in.read() >= 0);
		}
		assertThrows(MissingResourceException.class, () -> Util.ResourceLoader.openResource("/no/such/thing"));

		File source = folder.newFile("source");
		Files.write(source.toPath(), data);
		// The directories copy/here do not exist yet, so copyUrlToFile has to create them before
		// writing.
		String dir = new File(folder.getRoot(), "copy/here").getPath();
		Util.ResourceLoader.copyUrlToFile(source.toURI().toURL(), dir, "target");
		assertArrayEquals(data, Files.readAllBytes(new File(dir, "target").toPath()));

		ByteArrayOutputStream packed = new ByteArrayOutputStream();
		Util.CompressedOutputStream zout = new Util.CompressedOutputStream(packed);
		zout.write(data, 0, 30000);
		zout.write(9);
		// The single-byte write and the flush in mid-stream check that data on both sides of a
		// flush survives the round trip. The expected result is data with the byte 9 inserted at
		// offset 30000, 40001 bytes long.
		zout.flush();
		zout.write(data, 30000, 10000);
		zout.close();
		assertTrue(packed.size() < data.length);
		byte[] unpacked = Util.StreamUtil.readAll(new Util.CompressedInputStream(new ByteArrayInputStream(packed.toByteArray())));
		byte[] expected = new byte[data.length + 1];
		System.arraycopy(data, 0, expected, 0, 30000);
		expected[30000] = 9;
		System.arraycopy(data, 30000, expected, 30001, 10000);
		assertArrayEquals(expected, unpacked);
	}

	@Test
	public void collections() {
		assertEquals("a", Util.firstNonNull(null, "a", "b"));
		// With every argument null, the result is null rather than an exception.
		assertNull(Util.firstNonNull(null, null));
		assertTrue(Util.equals(null, null));
		assertFalse(Util.equals(null, "a"));
		assertTrue(Util.equals("a", "a"));
		assertEquals(Arrays.asList(1, 2, 3), Util.ListUtil.listOf(1, 2, 3));
		// Starting at index 1 of three elements gives the last two, "b" and "c".
		assertEquals(Arrays.asList("b", "c"), Util.ListUtil.sliceOf(new String[] { "a", "b", "c" }, 1, 2));
		// The result holds the list's own 0, followed by the added values.
		assertEquals(Arrays.asList(0, 1, 2), Util.CollectionUtil.addAllTo(new ArrayList<>(Arrays.asList(0)), 1, 2));
		assertThrows(NoSuchElementException.class, () -> new Util.FirstLastList<String>().last());
	}

	@Test
	public void dates() throws Exception {
		// A four-digit or two-digit year is accepted, with or without a time. The output uses the
		// day, an abbreviated month and a two-digit year.
		assertEquals("16-Dec-26 10:30", Util.DateUtil.formatMinute(Util.DateUtil.parseAny("16-12-2026 10:30")));
		assertEquals("16-Dec-26", Util.DateUtil.formatDay(Util.DateUtil.parseAny("16-12-26")));
		// A numeric day parses to midnight, and formatMillis adds seconds and milliseconds to the
		// minute format.
		assertTrue(Util.DateUtil.formatMillis(Util.DateUtil.parseNumericDay("01-02-03")).startsWith("01-Feb-03 00:00:00.000"));
	}

	@Test
	public void counting() {
		// At most three records are allowed within the window of 60000; a fourth inside it makes
		// countRecent report -1 instead of a count.
		Util.RateCounter rate = new Util.RateCounter(3, 60000);
		for (int i = 0; i < 3; i++)
			rate.record();
		assertEquals(3, rate.countRecent());
		rate.record();
		assertEquals(-1, rate.countRecent());

		Util.StepCounter steps = new Util.StepCounter(2);
		// A counter of 2 turns true on the second step and stays true until reset, which puts
		// progress back to 0.
		assertFalse(steps.step());
		assertTrue(steps.step());
		assertTrue(steps.step());
		steps.reset();
		assertEquals(0, steps.progress(), 0);

		Util.FloatTimer timer = new Util.FloatTimer(1);
		assertFalse(timer.advance(0.4f));
		assertEquals(0.4f, timer.getProgress(), 1e-6f);
		// 0.4 + 0.7 passes the length of 1, so advance reports the end and progress is held at 1
		// rather than 1.1.
		assertTrue(timer.advance(0.7f));
		assertEquals(1, timer.getProgress(), 0);
	}

	@Test
	public void commandLines() {
		// The offset 1 skips "x", so argAt(0) is "-foo" and the lookups see only the tokens after
		// it.
		Util.ArgumentTokens args = new Util.ArgumentTokens(new String[] { "x", "-foo", "bar", "-huz", "-n" }, 1);
		assertEquals("bar", args.argAfter("-foo"));
		assertEquals("-n", args.argAfter("-foo", 2));
		assertTrue(args.hasTag("-huz"));
		assertFalse(args.hasRemaining());
		assertEquals("-foo", args.argAt(0));
		// "-n" is the last token, with nothing after it, and "-x" is absent; both lookups throw
		// NoSuchElementException.
		assertThrows(NoSuchElementException.class, () -> args.argAfter("-n"));
		assertThrows(NoSuchElementException.class, () -> args.argAfter("-x"));
	}

	@Test
	public void templates() throws Exception {
		Util.PlaceholderResolver.TagResolver resolver = new Util.PlaceholderResolver.TagResolver() {
			public String resolveTag(String tag) {
				if (!isKnownTag(tag))
					throw new NoSuchElementException(tag);
				// The value of y is itself a placeholder, so resolve has to expand the result
				// again: "${y}" gives "${x}", which gives "1".
				return tag.equals("x") ? "1" : "${x}";
			}

			public boolean isKnownTag(String tag) {
				return tag.equals("x") || tag.equals("y");
			}
		};
		assertEquals("a1b1", Util.PlaceholderResolver.resolve("a${x}b${y}", resolver));
		Util.PlaceholderResolver.validate("${x}${y}", resolver);
		// Rejected inputs: an unknown tag, an unclosed placeholder, and a placeholder nested
		// inside a tag name.
		for (String bad : new String[] { "${z}", "${x", "${a${x}}" }) {
			try {
				Util.PlaceholderResolver.validate(bad, resolver);
				fail(bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void timedIterators() {
		Util.FixedTimeIterator<String> fixed = new Util.FixedTimeIterator<>("a", 1);
		fixed.next(0.6f);
		// 1 - 0.6 leaves 0.4; the next call asks for more time than is left and ends the iterator.
		assertEquals(0.4f, fixed.remaining(), 1e-6f);
		fixed.next(1);
		assertFalse(fixed.hasNext());

		// The ramp starts at 1 with a slope of 2 and lasts a time of 3. At time 1 the value is 3.
		// At time 6 it is held at its end value, 1 + 2 * 3 = 7, and the ramp is over.
		Util.TimedIterator<Float> ramp = Util.RampIterator.ramp(1, 2, 3);
		assertEquals(3f, ramp.next(1), 1e-6f);
		assertEquals(7f, ramp.next(5), 1e-6f);
		assertFalse(ramp.hasNext());
		// Going from 0 to 10 over a time of 4, a time of 1 gives 2.5. hold keeps its value however
		// much time passes.
		assertEquals(2.5f, Util.RampIterator.rampPeriod(0, 10, 4).next(1), 1e-6f);
		assertEquals(5f, Util.RampIterator.hold(5).next(100), 0);
		assertNull(Util.RampIterator.rampTo(0, 1).last());
	}

	@Test
	public void models() throws Exception {
		// Components may be split by spaces or commas and are multiplied by the scale 2; two
		// components are too few.
		SimpleVector v = Util.ObjectLoader.parseVector("1 2,3", 2);
		SpatialTest.assertVector(2, 4, 6, v);
		assertThrows(IllegalArgumentException.class, () -> Util.ObjectLoader.parseVector("1 2"));
		Matrix m = Util.ObjectLoader.parseMatrix("2 0 0 0, 0 0 3 0, 0 -1 0 0, 0 0 0 1");
		// The expected dump is the input with each of its first three rows scaled to unit length:
		// the 2 and the 3 become 1, while the signs and the last row stay as they are.
		assertArrayEquals(new float[] { 1, 0, 0, 0, 0, 0, 1, 0, 0, -1, 0, 0, 0, 0, 0, 1 }, m.getDump(), 1e-6f);

		// The box that follows gives the minimum and maximum for x, then y, then z. The vertex at
		// the origin supplies the other bound on each axis.
		Object3D model = Util.ObjectLoader.loadObject3D(new ByteArrayInputStream(model3ds(1)), 2, true);
		// 3DS is Z-up: the vertex (1, 2, 3) becomes (2, 6, -4)
		assertArrayEquals(new float[] { 0, 2, 0, 6, -4, 0 }, model.getMesh().getBoundingBox(), 1e-5f);
		assertThrows(IllegalStateException.class, () -> {
			try {
				// Loading a stream of two objects this way is expected to throw
				// IllegalStateException. An IOException is turned into an AssertionError, so it
				// cannot count as the expected failure.
				Util.ObjectLoader.loadObject3D(new ByteArrayInputStream(model3ds(2)), 1);
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
		});
	}

	/** A 3DS file of the given number of objects, each with the vertices (0, 0, 0) and (1, 2, 3). */
	private static byte[] model3ds(int objects) {
		ByteBuffer b = ByteBuffer.allocate(1000).order(ByteOrder.LITTLE_ENDIAN);
		// An object chunk is a 6-byte header (2-byte id, 4-byte length) and the 2-byte name "o"
		// with its terminator. Inside it come a 6-byte header around a 32-byte vertex chunk
		// (6-byte header, 2-byte count, six floats) and a 10-byte chunk, making 56 bytes.
		int objectLength = 6 + 2 + 6 + 6 + 2 + 24 + 10;
		// The two outer lengths include their own 6-byte headers, so one object gives 6 + 6 + 56 =
		// 68 bytes in all.
		b.putShort((short) 0x4D4D).putInt(6 + 6 + objects * objectLength);
		b.putShort((short) 0x3D3D).putInt(6 + objects * objectLength);
		for (int i = 0; i < objects; i++) {
			b.putShort((short) 0x4000).putInt(objectLength).put((byte) 'o').put((byte) 0);
			b.putShort((short) 0x4100).putInt(6 + 6 + 2 + 24 + 10);
			b.putShort((short) 0x4110).putInt(6 + 2 + 24).putShort((short) 2);
			for (float f : new float[] { 0, 0, 0, 1, 2, 3 })
				b.putFloat(f);
			b.putShort((short) 0x4120).putInt(10).putInt(0);
		}
		// Only the bytes written are returned, not the whole 1000-byte buffer.
		return Arrays.copyOf(b.array(), b.position());
	}
}
