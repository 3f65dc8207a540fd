/*
 * Reads keyboard and mouse state into public fields each time evaluteInput runs, so other code
 * reads these fields rather than polling devices.
 */
package gram.engine.input;

import java.awt.event.KeyEvent;

import com.threed.jpct.FrameBuffer;
import com.threed.jpct.util.KeyMapper;
import com.threed.jpct.util.KeyState;

import org.lwjgl.input.Mouse;

public class InputMap {
	
	public int mouse_x ;
	public int mouse_y ;
	
	public boolean mouse_leftbutton_down = false;
	public boolean mouse_rigthbutton_down = false;
	
	/**
	 * -1 means no digit key has been seen; only the 0 key sets it, and nothing here resets it.
	 */
	public int numeric_key = -1;
	public boolean space_key = false;
	
	private FrameBuffer buffer;
	
	private KeyMapper keyMapper = new KeyMapper();
	
	public InputMap(FrameBuffer lbuffer){
		buffer = lbuffer;
	}
	
	public void evaluteInput(){
		
		KeyState ks;
		// Drains every queued key event until NONE, so space_key ends at the last queued state.
		while ((ks = keyMapper.poll()) != KeyState.NONE) {
			switch (ks.getKeyCode()) {
			case KeyEvent.VK_SPACE:
				this.space_key = ks.getState();
				break;
			case KeyEvent.VK_0:
				this.numeric_key = 0;
				break;
			}
		}
		
		mouse_x = Mouse.getX();
		// LWJGL counts y from the bottom edge; flip it to screen coordinates
		mouse_y = buffer.getOutputHeight() - Mouse.getY();
		
		
		// Button states are re-read every call rather than latched.
		if (Mouse.isButtonDown(0)) {		 
			mouse_leftbutton_down = true;		
		} else {
			mouse_leftbutton_down = false;
		}
		
		if (Mouse.isButtonDown(1)) {		 
			mouse_rigthbutton_down = true;		
		} else {
			mouse_rigthbutton_down = false;
		}
		
	}	

}
