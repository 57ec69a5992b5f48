import java.awt.Cursor;

public final class SelectionButton extends Sprite {
	private AnimatedSprite animation;

	private BitmapFont font;

	private final boolean twoRow;

	private boolean enabled = true;

	/**
	 * Set to true if this selection button toggles base on UI state;
	 * e.g. press button - toggle off, release button - toggle on.
	 */
	public boolean toggled;

	public boolean offsetOnPress = true;

	public int state;

	private TextWidget label;

	/**
	 * Used to store the default cursor when the button is hovered over.
	 * This allows the UI cursor to remain unchanged if the button is
	 * disabled while hovered over.
	 */
	private int savedCursor = 0;

	public SelectionButton(final Bitmap image, final int x, final int y) {
		this(image, x, y, false);
	}

	public SelectionButton(final Bitmap image, final int x, final int y,
		final boolean toggle)
	{
		// The image holds three states side by side. A toggle button has a second row for the
		// toggled look.
		super(x, y, image.width / 3, image.height / (toggle ? 2 : 1));
		animation = new AnimatedSprite(image, 3, toggle ? 2 : 1);
		twoRow = toggle;
	}

	public SelectionButton(final Bitmap image, final BitmapFont font,
		final String text, final int x, final int y)
	{
		this(image, font, text, x, y, false);
	}

	public SelectionButton(final Bitmap image, final BitmapFont font,
		final String text, final int x, final int y, final boolean toggle)
	{
		super(x, y, image.width / 3, image.height / (toggle ? 2 : 1));
		animation = new AnimatedSprite(image, 3, toggle ? 2 : 1);
		this.font = font;
		twoRow = toggle;
		setLabel(text);
	}

	/**
	 * Creates and sets the label visual widget.
	 * 
	 * @param text Text of label to set
	 */
	public final void setLabel(final String text) {
		if(text == null) {
			label = null;
		} else {
			label = new TextWidget(font, text, width / 2, height / 2);
			label.zIndex = 36;
		}
	}

	/**
	 * Defines the location where the label should be drawn.
	 * 
	 * @param x position on x axis (relative to the button)
	 * @param y position on y axis (relative to the button)
	 * @param z z-index of the label
	 */
	public final void setLabelPosition(final int x, final int y, final int z) {
		label.x = x;
		label.y = y;
		label.zIndex = z;
	}

	public final void setToggled(final boolean on) {
		if(toggled != on) {
			toggled = on;
			// Reapplies the current state so the frame moves to the other row.
			setState(state);
		}
	}

	public final void setState(final int i) {
		state = i;
		int frame = state;
		// States are 0 idle, 1 hover, 2 pressed, and 3 pressed with the pointer dragged off, which
		// shows the idle frame.
		if(state == 3) {
			frame = 0;
		}
		// Toggled two-row buttons use frames 3 to 5, the second row.
		if(twoRow == true && toggled == true) {
			frame += 3;
		}
		animation.setFrame(frame);
	}

	/**
	 * Enables or disables this button, resetting its state on change.
	 * 
	 * @param on <code>true</code> to enable, <code>false</code> to disable
	 */
	public final void setEnabled(final boolean on) {
		if(enabled != on) {
			enabled = on;
			this.setState(0);
		}
	}

	public final boolean handleInput(final InputManager input,
		final boolean pointerHeld)
	{
		// The hand is the cursor this button sets while hovered, so it is never kept as the one to
		// restore.
		if(savedCursor == Cursor.HAND_CURSOR) {
			savedCursor = Cursor.DEFAULT_CURSOR;
		}
		if(enabled == true && visible == true && alpha > 0) {
			if(pointerHeld) {
				if(state == 2) {
					if(this.contains(input.getMouseX(), input.getMouseY())
							== false)
					{
						setState(3);
						input.setCursor(savedCursor);
					}
				} else if(state == 3) {
					if(this.contains(input.getMouseX(), input.getMouseY()) ==
							true)
					{
						setState(2);
						input.setCursor(Cursor.HAND_CURSOR);
					}
				} else {
					// A press is taken only if it started inside the button, so dragging onto it
					// with the pointer held does nothing.
					if(this.contains(input.getPressX(), input.getPressY())
							== true)
					{
						setState(2);
						input.setCursor(Cursor.HAND_CURSOR);
					} else if(state != 0) {
						setState(0);
						input.setCursor(savedCursor);
					} else {
						savedCursor = input.getCursor();
					}
				}
				return false;
			}
			boolean press = false;
			// Releasing counts as a click only from state 2, over the button; releasing in state 3
			// cancels. Toggling happens before setState so the new row shows.
			if(state == 2) {
				if(twoRow) {
					toggled = !toggled;
				}
				press = true;
			}
			if(this.contains(input.getMouseX(), input.getMouseY()) == true) {
				setState(1);
				input.setCursor(Cursor.HAND_CURSOR);
			} else if(state != 0) {
				setState(0);
				input.setCursor(savedCursor);
			} else {
				savedCursor = input.getCursor();
			}
			return press;
		} else {
			// A disabled, hidden or fully transparent button drops back to idle and restores the
			// saved cursor.
			if(state != 0) {
				setState(0);
				input.setCursor(savedCursor);
			} else {
				savedCursor = input.getCursor();
			}
		}
		return false;
	}

	/**
	 * Draws the button and its label.
	 */
	public final void render(final PixelSurface dc) {
		dc.drawBitmap(animation, x, y);
		if(label == null) {
			return;
		}
		int press = 0;
		if(offsetOnPress == true) {
			if(state == 2) {
				press = 1;
			}
		}
		int labelAlpha = label.alpha;
		// The label's position is relative to the button. It is shifted by the button position,
		// plus one pixel while pressed, for drawing and shifted back afterwards.
		label.x += x + press;
		label.y += y + press;
		// Label opacity scales with the button's: a label at 255 on a button at alpha 128 draws at
		// 128.
		label.alpha = labelAlpha * alpha / 255;
		label.draw(dc);
		label.x -= x + press;
		label.y -= y + press;
		label.alpha = labelAlpha;
	}
}
