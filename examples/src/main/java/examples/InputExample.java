package examples;

import com.threed.jpct.FrameBuffer;

import gram.engine.input.InputMap;

import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

/**
 * Opens a window and prints the input state whenever it changes. Ends when the window is
 * closed, or after the number of seconds given as the first argument.
 */
public class InputExample {

	public static void main(String[] args) throws Exception {
		long end = args.length > 0 ? System.currentTimeMillis() + (long) (Float.parseFloat(args[0]) * 1000) : Long.MAX_VALUE;
		Display.setDisplayMode(new DisplayMode(640, 480));
		Display.create();
		InputMap input = new InputMap(new FrameBuffer(640, 480));
		String last = "";
		while (!Display.isCloseRequested() && System.currentTimeMillis() < end) {
			Display.update();
			input.evaluteInput();
			String state = "mouse " + input.mouse_x + ", " + input.mouse_y
					+ " left " + input.mouse_leftbutton_down + " right " + input.mouse_rigthbutton_down
					+ " space " + input.space_key + " numeric " + input.numeric_key;
			if (!state.equals(last))
				System.out.println(state);
			last = state;
			Display.sync(60);
		}
		Display.destroy();
	}
}
