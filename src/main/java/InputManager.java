/*
 * Turns AWT key, mouse and focus events from one attached component into PulseCounter objects that
 * screens poll. Screens register counters for key codes, characters or mouse slots. The listener
 * methods run on the AWT event thread and increment or disarm the counter matching each event,
 * while the engine thread calls update and reads the counters. A character mapping moves into the
 * key-code table on its first matching key event. reset drops every mapping, restores the default
 * cursor and stops text capture; the engine calls it whenever the screen changes.
 */
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Method;
import java.util.Hashtable;

public final class InputManager implements KeyListener, MouseListener, MouseMotionListener, FocusListener {
	private Hashtable charSlots;
	private PulseCounter[] keySlots;
	private PulseCounter[] mouseSlots;
	private Point mousePos;
	private Point mouseDownPos;
	private PulseCounter clickButton;
	private boolean typing;
	private String typedText;
	public boolean mouseInside;
	public boolean focused;

	private boolean focusChanged;
	private Component component;

	public InputManager() {
		// Key codes index this table directly, so only codes 0 to 599 can be mapped; findKeyButton
		// ignores others.
		keySlots = new PulseCounter[600];
		// Slots 0 to 7 hold movement and drag directions fed by moveAxis, and slot 8 receives
		// button presses.
		mouseSlots = new PulseCounter[10];
		clickButton = new PulseCounter("mouseClick");
		typedText = "";
		mousePos = new Point();
		mouseDownPos = new Point();
	}

	public void attach(Component c) {
		// Listeners are removed from the previous component first so events are not delivered
		// twice.
		if (component != null) {
			component.removeKeyListener(this);
			component.removeMouseListener(this);
			component.removeMouseMotionListener(this);
			component.removeFocusListener(this);
		}
		component = c;
		c.addKeyListener(this);
		c.addMouseListener(this);
		c.addMouseMotionListener(this);
		c.addFocusListener(this);

		// Called by reflection so it is skipped where the method is absent; turning traversal keys
		// off lets Tab reach keyPressed, and any failure is ignored.
		try {
			Method m = c.getClass().getMethod("setFocusTraversalKeysEnabled",
					new Class[] { Boolean.TYPE });
			m.invoke(c, new Object[] {
				Boolean.FALSE
			});
		} catch (Throwable t) {}

		c.requestFocus();
	}

	public void reset() {
		clearButtons();
		setCursor(Cursor.DEFAULT_CURSOR);
		setTyping(false);
	}

	/**
	 * Updates the state of the InputManager.
	 */
	public void update() {
		// A focus change resets every mapped key and mouse counter once, on the thread calling
		// update rather than in the listener.
		if (focusChanged) {
			focusChanged = false;
			updateAll();
		}
	}

	public void focusGained(FocusEvent e) {
		focused = true;
		focusChanged = true;
	}

	public void focusLost(FocusEvent e) {
		focused = false;
		focusChanged = true;
	}

	public void setCursor(int cursor) {
		if(component != null)
			component.setCursor(Cursor.getPredefinedCursor(cursor));
	}

	public int getCursor() {
		if(component != null)
			return component.getCursor().getType();
		else
			return Cursor.DEFAULT_CURSOR;
	}

	public synchronized PulseCounter mapKey(String button, int keyCode, boolean allowRepeats) {
		PulseCounter c = new PulseCounter(button, allowRepeats ? 1 : 0);
		// A later mapping of the same code replaces the earlier counter.
		keySlots[keyCode] = c;
		return c;
	}

	public synchronized PulseCounter mapKeyPair(String button, int keyCode1, int keyCode2, boolean allowRepeats) {
		PulseCounter c = new PulseCounter(button, allowRepeats ? 1 : 0);
		keySlots[keyCode1] = c;
		// Both codes share one counter, so either key drives it.
		keySlots[keyCode2] = c;
		return c;
	}

	public synchronized PulseCounter mapChar(String button, char character, boolean allowRepeats) {
		PulseCounter c = new PulseCounter(button, allowRepeats ? 1 : 0);
		if (charSlots == null) {
			charSlots = new Hashtable();
		}
		// Kept by character until findKeyButton meets a key event with this character and moves it
		// under that key code.
		charSlots.put(new Character(character), c);
		return c;
	}

	public synchronized PulseCounter mapMouse(String button, int mouseButton, boolean allowRepeats) {
		PulseCounter c = new PulseCounter(button, allowRepeats ? 1 : 0);
		mouseSlots[mouseButton] = c;
		return c;
	}

	private synchronized void clearButtons() {
		clickButton.reset();
		for (int i = 0; i < keySlots.length; i++)
			keySlots[i] = null;
		for (int i = 0; i < mouseSlots.length; i++)
			mouseSlots[i] = null;
		// Character mappings not yet moved to key codes are dropped here.
		charSlots = null;
	}

	public synchronized void updateAll() {
		// Character mappings still waiting in charSlots are not reset here.
		for (int i = 0; i < keySlots.length; i++)
			if (keySlots[i] != null)
				keySlots[i].reset();
		for (int i = 0; i < mouseSlots.length; i++)
			if (mouseSlots[i] != null)
				mouseSlots[i].reset();
	}

	/**
	 * Gets the mouse cursor x position relative to the attached Component.
	 */
	public int getMouseX() {
		return mousePos.x;
	}

	/**
	 * Gets the mouse cursor y position relative to the attached Component.
	 */
	public int getMouseY() {
		return mousePos.y;
	}

	public boolean isClickHeld() {
		return clickButton.isTriggered();
	}

	/**
	 * Gets the mouse cursor x position relative to the attached Component of the last mouse press.
	 */
	public int getPressX() {
		return mouseDownPos.x;
	}

	/**
	 * Gets the mouse cursor y position relative to the attached Component of the last mouse press.
	 */
	public int getPressY() {
		return mouseDownPos.y;
	}

	private void setTyping(boolean isTyping) {
		// typedText is cleared only when the mode actually changes.
		if (typing != isTyping) {
			typing = isTyping;
			typedText = "";
		}
	}

	private PulseCounter findKeyButton(KeyEvent e) {
		int keySlot = e.getKeyCode();
		if (keySlot < 0 || keySlot >= keySlots.length) {
			// Invalid key
			return null;
		}
		PulseCounter c = keySlots[keySlot];
		// The character table is checked only when no key code mapping exists and the event
		// carries a character. On a match the counter is cached under the key code, e.g. an 'a'
		// mapping becomes keySlots[VK_A] on the first press, and the character entry is removed.
		if (c == null && charSlots != null && e.getKeyChar() != 0) {
			synchronized(this) {
				Character ch = new Character(e.getKeyChar());
				c = (PulseCounter)charSlots.get(ch);
				if (c != null) {
					// Store for later reference
					keySlots[keySlot] = c;
					// Flush from input cache so that it can be collected.
					charSlots.remove(ch);
					if (charSlots.size() == 0)
						charSlots = null;
				}
			}
		}
		return c;
	}

	private static int getMouseSlot() {
		return 8;
	}

	private PulseCounter findMouseButton(MouseEvent e) {
		int mouseSlot = getMouseSlot();
		// Every mouse event resolves to slot 8, whichever button was used.
		return mouseSlot == -1 ? null : mouseSlots[mouseSlot];
	}

	public void keyPressed(KeyEvent e) {
		PulseCounter c = findKeyButton(e);
		if (c != null)
			c.increment();
		// Consumed so the host component does not also handle the key.
		e.consume();
	}

	public void keyReleased(KeyEvent e) {
		PulseCounter c = findKeyButton(e);
		if (c != null)
			c.disarm();
		e.consume();
	}

	public void keyTyped(KeyEvent e) {
		if (typing) {
			char c = e.getKeyChar();
			// Backspace and delete remove the last character; a zero char is ignored, and any
			// other char is appended.
			if (c == KeyEvent.VK_BACK_SPACE || c == KeyEvent.VK_DELETE) {
				if (typedText.length() > 0) {
					typedText = typedText.substring(0, typedText.length() - 1);
				}
			} else if (c != '\0') {
				typedText = typedText + c;
			}
		}
		e.consume();
	}

	public void mousePressed(MouseEvent e) {
		mouseDownPos.x = e.getX();
		mouseDownPos.y = e.getY();
		// clickButton counts every press and is disarmed on release or when the mouse leaves.
		clickButton.increment();
		PulseCounter c = findMouseButton(e);
		if (c != null)
			c.increment();
	}

	public void mouseReleased(MouseEvent e) {
		clickButton.disarm();
		PulseCounter c = findMouseButton(e);
		if (c != null)
			c.disarm();
	}

	public void mouseClicked(MouseEvent e) {
		// A click only refreshes the position and movement slots; the press itself was handled by
		// mousePressed.
		mouseMoved(e);
	}

	public void mouseEntered(MouseEvent e) {
		mouseInside = true;
		mouseMoved(e);
	}

	public void mouseExited(MouseEvent e) {
		mouseInside = false;
		mouseMoved(e);
		clickButton.disarm(); // release a click still held when the mouse leaves
	}

	public void mouseDragged(MouseEvent e) {
		// Distance is measured from the last known position; e.g. dragging from x 10 to 4 adds 6
		// to slot 4, and drag counters are not disarmed.
		int relX = e.getX() - mousePos.x;
		int relY = e.getY() - mousePos.y;

		moveAxis(4, 5, relX, false); // drag left / right
		moveAxis(6, 7, relY, false); // drag up / down

		mousePos.x = e.getX();
		mousePos.y = e.getY();
		mouseInside = component.contains(mousePos);
	}

	public void mouseMoved(MouseEvent e) {
		int relX = e.getX() - mousePos.x;
		int relY = e.getY() - mousePos.y;

		moveAxis(0, 1, relX, true); // move left / right
		moveAxis(2, 3, relY, true); // move up / down

		mousePos.x = e.getX();
		mousePos.y = e.getY();
		mouseInside = component.contains(mousePos);
	}

	private void moveAxis(int negativeSlot, int positiveSlot, int distance, boolean oneFrameOnly) {
		// Zero distance goes to the positive slot. The magnitude is added, and with oneFrameOnly
		// the counter is disarmed right after.
		PulseCounter c = distance < 0 ? mouseSlots[negativeSlot] : mouseSlots[positiveSlot];
		if (c != null) {
			c.add(Math.abs(distance));
			if (oneFrameOnly)
				c.disarm();
		}
	}
}
