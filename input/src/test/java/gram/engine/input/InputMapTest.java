/*
 * Checks on a real LWJGL display that InputMap follows the cursor, the space and digit keys, and
 * both mouse buttons. Each step injects an event through Mouse or an xdotool process, then pumps
 * frames with frameUntil until the InputMap fields match. The display is created once for the
 * class, and the test is skipped off x86 and x86_64.
 */
package gram.engine.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import com.threed.jpct.FrameBuffer;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

/** Runs under an X server (Xvfb in CI); xdotool presses the keys and buttons. */
public class InputMapTest {
	private static final int HEIGHT = 480;

	@BeforeClass
	public static void openDisplay() throws Exception {
		String arch = System.getProperty("os.arch");
		Assume.assumeTrue("LWJGL 2 ships Linux natives for x86 and x86_64 only, not " + arch,
				arch.matches("x86|i386|amd64|x86_64"));
		Display.setDisplayMode(new DisplayMode(640, HEIGHT));
		Display.create();
	}

	@AfterClass
	public static void closeDisplay() {
		if (Display.isCreated()) Display.destroy();
	}

	@Test
	public void followsMouseKeysAndButtons() throws Exception {
		InputMap input = new InputMap(new FrameBuffer(640, HEIGHT));
		Mouse.setCursorPosition(100, 150);
		frameUntil(input, () -> input.mouse_x == 100);
		// The expected mouse_y is flipped against the cursor position: 480 - 150 = 330.
		assertEquals(HEIGHT - 150, input.mouse_y);

		xdotool("keydown", "space");
		frameUntil(input, () -> input.space_key);
		xdotool("keyup", "space");
		frameUntil(input, () -> !input.space_key);
		xdotool("key", "0");
		frameUntil(input, () -> input.numeric_key == 0);

		xdotool("mousedown", "1");
		frameUntil(input, () -> input.mouse_leftbutton_down);
		xdotool("mouseup", "1");
		xdotool("mousedown", "3");
		// Waiting for left up as well as right down confirms that the earlier mouseup was seen.
		frameUntil(input, () -> input.mouse_rigthbutton_down && !input.mouse_leftbutton_down);
		xdotool("mouseup", "3");
		frameUntil(input, () -> !input.mouse_rigthbutton_down);
	}

	private static void frameUntil(InputMap input, BooleanSupplier condition) throws InterruptedException {
		// At most 200 frames with 10 ms sleeps, about two seconds, before the final assert fails.
		for (int frame = 0; frame < 200 && !condition.getAsBoolean(); frame++) {
			Display.update();
			input.evaluteInput();
			Thread.sleep(10);
		}
		assertTrue(condition.getAsBoolean());
	}

	private static void xdotool(String command, String argument) throws Exception {
		// waitFor blocks until xdotool exits, so the event is sent before frames are polled.
		assertEquals(0, new ProcessBuilder("xdotool", command, argument).inheritIO().start().waitFor());
	}
}
