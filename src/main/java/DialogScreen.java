/*
 * Shows a message beside a head image and speech bubble that animate in, types the text out word
 * by word, and pages through it three lines at a time. Callers call setMessage, then
 * setHeadPosition, then init: setHeadPosition reads the mode, and init sizes the bars that
 * setHeadPosition creates. Each frame, update first hands clicks to the MenuScreen base, which may
 * pick another screen. Otherwise a skip key or the OK button completes the typing, then turns the
 * page, and on the last page starts finish's exit animation. isFinished reports when that exit is
 * done. When another screen was picked, init and dispose keep the current text, so the dialog
 * resumes where it was.
 */
import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.Vector;

/**
 * Dialog box screen.
 */
public final class DialogScreen extends MenuScreen {
	/**
	 * Returned by nextScreen when no menu click picked another screen.
	 */
	private Screen host;
	private Screen nextScreen;
	private SelectionButton okButton;
	private SelectionButton tellAgainButton;
	private ColorBox leftBar, rightBar, panel;
	private int headHeight;
	private Sprite headImage;
	private Sprite speechBubble;
	private Bitmap canvas;
	private BitmapFont bodyFont, accentFont;
	/**
	 * One Sprite array per text line; each element is a TextWidget, or null for a pause. Pages are
	 * consecutive groups of three lines.
	 */
	private Sprite[][] lines;
	/**
	 * pauseTimer holds the milliseconds left until the current page finishes typing; the buttons
	 * appear once it reaches zero.
	 */
	private int page, pageCount, pauseTimer;
	private int mode;
	private boolean finished;
	private PulseCounter skipControl;
	private InputManager input;
	private Object dialogInSound, dialogOutSound;
	/**
	 * -1 means disarmed; otherwise it counts the milliseconds until dialogInSound plays.
	 */
	private long autoCloseTime = -1;
	private boolean askUnderstand;
	public DialogScreen(Screen host) {
		this.host = host;
		try {
			dialogInSound = Sound.load("dialog-in.au");
			dialogOutSound = Sound.load("dialog-out.au");
		}
		catch (IOException ioe) {
			// no sound will play
		}
		canvas = new Bitmap(550, 370);
		Bitmap icon = null, smallButton = null, longButton = null;
		try {
			Bitmap fontBitmap = Bitmap.load("/normal-speech.font.img");
			icon = Bitmap.load("/speech.img");
			smallButton = Bitmap.load("/button-small.img");
			longButton = Bitmap.load("/button-long.img");
			bodyFont = new BitmapFont(fontBitmap, "/normal-speech.font.dat");
			accentFont = bodyFont.withColor(0xff5500);
		}
		catch (IOException ioe) {
			// no text will appear
		}
		// If loading failed, these images and bodyFont stay null and are passed on as they are.
		okButton = new SelectionButton(smallButton, bodyFont, "OK", 287, 96);
		tellAgainButton = new SelectionButton(longButton, bodyFont, "Tell me again", 120, 64);
		tellAgainButton.visible = true;
		speechBubble = new ImageSprite(icon, 8, 4);
		panel = new ColorBox(0, 0, 550, 400, 0);
	}
	public final Screen nextScreen() {
		return nextScreen != null ? nextScreen : host;
	}
	public final boolean isFinished() {
		// Done at once when a menu click picked a screen; otherwise only after finish has run and
		// both the head tween and the top bar tween have stopped.
		if (nextScreen == null && (!finished || headImage.isTweening() || ((leftBar != null) && leftBar.isTweening()))) {
			return false;
		}
		return true;
	}
	public final PixelSurface newCanvas() {
		return new PixelSurface(canvas);
	}
	public final void setMessage(String message, int mode) {
		this.mode = mode;
		askUnderstand = message.endsWith("Understand, Cadet?");
		lines = layoutText(bodyFont, accentFont, message, 55, 31, 275, 22, 3);
		// e.g. 7 lines give ceil(7 / 3) = 3 pages.
		pageCount = (int)Math.ceil((double)lines.length / 3.0);
		showPage(0);
	}
	private void showPage(int page) {
		this.page = page;
		// Page 0 waits 700 ms before its first word; later pages start at once.
		pauseTimer = (page == 0 ? 700 : 0);
		int beginLine = this.page * 3;
		// Despite its name, this is the number of lines on the page, fewer than 3 on a short last
		// page.
		int endLine = Math.min(lines.length - beginLine, 3);
		for (int i = 0; i < endLine; i++) {
			Sprite[] line = lines[beginLine + i];
			for (int j = 0; j < line.length; j++) {
				// A pause marker adds 600 ms before the next word.
				if (line[j] == null) {
					pauseTimer += 600;
				}
				else if (line[j] instanceof TextWidget) {
					TextWidget temp = (TextWidget)line[j];
					String word = temp.text;
					int msPerLetter = 30;
					int time = msPerLetter * word.length();
					// Each word waits for the running total, then types at 30 ms per letter, so
					// words appear in order. For example, page 0 with two 5-letter words gets
					// delays of 700 and 850 ms, leaving pauseTimer at 1000.
					temp.setTween(new AnimationSequence(new DelayEffect(pauseTimer), new TypewriterLabel(word, time)));
					temp.setText("");
					pauseTimer += time;
				}
			}
		}
		if (this.page + 1 < pageCount) {
			okButton.setLabel(">>");
		}
		else {
			if (pageCount > 1 && askUnderstand) {
				okButton.setLabel("OK!");
			}
			else {
				okButton.setLabel("OK");
			}
		}
		// The buttons stay hidden until update sees pauseTimer run out.
		okButton.visible = false;
		tellAgainButton.visible = false;
	}
	public final void setHeadPosition(int image, int x, int y, int width, int height) {
		try {
			ImageSprite image2 = new ImageSprite(Bitmap.load("head" + image + ".img"), 360, 12);
			headImage = image2;
		}
		catch (IOException ioe) {
			// no head is displayed
			headImage = new ImageSprite(new Bitmap(0, 0), 360, 12);
		}
		// Scales the given height to the bar height, e.g. 370 gives 58 and 185 gives 29.
		headHeight = height * 58 / 370;
		// Mode 3 shows no bars. Every other mode places a 1-pixel bar at the top edge and another
		// at the bottom edge of the given area.
		if (mode != 3) {
			leftBar = new ColorBox(x, y, width, 1, 0);
			leftBar.zIndex = 9;
			rightBar = new ColorBox(x, y + height - 1, width, 1, 0);
			rightBar.zIndex = 17;
		}
		else {
			leftBar = null;
			rightBar = null;
		}
	}
	public final void init(CoreEngine engine) {
		super.init(engine);
		finished = false;
		input = engine.input;
		input.setCursor(Cursor.DEFAULT_CURSOR);
		skipControl = input.mapKeyPair("Skip", KeyEvent.VK_SPACE, KeyEvent.VK_ENTER, true);
		// nextScreen is still set when returning from a screen a menu click opened. The entrance
		// animation and the sound timer are then skipped, so the dialog resumes as it was.
		if (nextScreen == null) {
			// Mode 0 shows the bars at full height at once. Mode 1 clears the panel and grows the
			// bars from zero over 400 ms. Mode 2 fades the covering panel out over 550 ms. Any
			// other mode drops the bars.
			if (mode == 0) {
				leftBar.height = headHeight;
				rightBar.height = headHeight;
			}
			else if (mode == 1) {
				panel.alpha = 0;
				leftBar.setTween(new ResizeTween(leftBar.width, 0, leftBar.width, headHeight, 400));
				rightBar.setTween(new ResizeTween(rightBar.width, 0, rightBar.width, headHeight, 400));
			}
			else if (mode == 2) {
				panel.setTween(new AlphaTween(0xff, 0, 550));
				leftBar.height = headHeight;
				rightBar.height = headHeight;
			}
			else {
				leftBar = null;
				rightBar = null;
			}
			// The head starts off the right edge and, after 400 ms, slides to x 360. The bubble
			// fades in once it arrives, and the text appears with it.
			headImage.x = 550;
			headImage.setTween(new AnimationSequence(new DelayEffect(400), new Slider(550, 12, 360, 12, 300, Tween.easeIn)));
			speechBubble.alpha = 0;
			speechBubble.setTween(new AnimationSequence(new DelayEffect(550), new AlphaTween(0, 0xff, 150)));
			// Plays dialogInSound at 550 ms, the moment the bubble starts fading in.
			autoCloseTime = 550;
		}
		else {
			autoCloseTime = -1;
		}
		// Cleared only after the branch above, which needs the value from before init.
		nextScreen = null;
	}
	public final void dispose() {
		// The text is kept while another screen is open on top, so the same page can be shown
		// again.
		if (nextScreen == null) {
			lines = null;
		}
	}
	public final void update(int delta) {
		boolean mouseDown = input.isClickHeld();
		// A menu click that yields a screen ends this frame. That screen becomes nextScreen, which
		// isFinished and nextScreen() then report.
		if (!finished && (nextScreen = super.handleClick(delta, mouseDown)) != null) {
			return;
		}
		if (autoCloseTime != -1) {
			autoCloseTime -= delta;
			if (autoCloseTime <= 0) {
				Sound.play(dialogInSound);
				autoCloseTime = -1;
			}
		}
		if (leftBar != null) {
			leftBar.update(delta);
			rightBar.update(delta);
		}
		headImage.update(delta);
		speechBubble.update(delta);
		okButton.update(delta);
		tellAgainButton.update(delta);
		panel.update(delta);
		boolean skip = skipControl.isTriggered();
		boolean mouseClick = okButton.handleInput(input, mouseDown);
		// While text is still typing, a press completes every word at once by advancing each by
		// the remaining pauseTimer. A press after that turns the page, and on the last page it
		// starts the exit.
		if ((skip || mouseClick) && !finished) {
			// The bubble is forced opaque so render shows the text even if the fade-in has not
			// ended.
			speechBubble.setTween(null);
			speechBubble.alpha = 0xff;
			if (pauseTimer > 0) {
				for (int i = 0; i < lines.length; i++) {
					for (int j = 0; j < lines[i].length; j++) {
						if (lines[i][j] != null) {
							lines[i][j].update(pauseTimer);
						}
					}
				}
				pauseTimer = 0;
			}
			else if (page < pageCount - 1) {
				showPage(page + 1);
			}
			else if (!finished) {
				finished = true;
				finish();
			}
		}
		else if (tellAgainButton.handleInput(input, mouseDown)) {
			showPage(0);
		}
		else if (pauseTimer > 0) {
			for (int i = 0; i < lines.length; i++) {
				for (int j = 0; j < lines[i].length; j++) {
					if (lines[i][j] != null) {
						lines[i][j].update(delta);
					}
				}
			}
			pauseTimer -= delta;
		}
		if (!finished && pauseTimer <= 0) {
			okButton.visible = true;
			// "Tell me again" appears only on the last page of a message that has more than one
			// page and ends with the question.
			if (askUnderstand && pageCount > 1 && page == pageCount - 1) {
				tellAgainButton.visible = true;
			}
		}
	}
	public final void render(PixelSurface surface) {
		surface.drawBitmap(canvas, 0, 0);
		if (leftBar != null) {
			leftBar.draw(surface);
			rightBar.draw(surface);
		}
		headImage.draw(surface);
		speechBubble.draw(surface);
		okButton.draw(surface);
		tellAgainButton.draw(surface);
		// Text stays hidden until the bubble has fully faded in, and hides again as soon as the
		// bubble starts fading out.
		if (speechBubble.alpha == 0xff) {
			int beginLine = page * 3;
			int endLine = Math.min(lines.length - beginLine, 3);
			for (int i = 0; i < endLine; i++) {
				Sprite[] line = lines[beginLine + i];
				for (int j = 0; j < line.length; j++) {
					if (line[j] != null) {
						line[j].draw(surface);
					}
				}
			}
		}
		super.draw(surface);
		// Drawn last, so in mode 2 the panel covers everything and then fades to reveal it.
		panel.draw(surface);
	}
	private void finish() {
		Sound.play(dialogOutSound);
		okButton.visible = false;
		tellAgainButton.visible = false;
		if (leftBar != null) {
			// The bars wait 300 ms, then shrink from headHeight to 0 in 200 ms, while the head
			// slides out over 300 ms.
			leftBar.setTween(new AnimationSequence(new DelayEffect(300), new ResizeTween(leftBar.width, headHeight, leftBar.width, 0, 200)));
			rightBar.setTween(new AnimationSequence(new DelayEffect(300), new ResizeTween(rightBar.width, headHeight, rightBar.width, 0, 200)));
		}
		headImage.setTween(new Slider(360, 12, 550, 12, 300, Tween.easeOut));
		speechBubble.setTween(new AlphaTween(0xff, 0, 150));
	}
	/**
	 * Splits text into positioned TextWidgets and returns one array per line. Runs of whitespace
	 * collapse to one space. The tags <b> and </b> switch to altFont and back, <br> ends the line
	 * and <pause> adds a null marker, all matched case-insensitively. Each tag flushes the
	 * buffered text as its own widget, so a line can hold several widgets in different fonts.
	 */
	public static Sprite[][] layoutText(BitmapFont font, BitmapFont altFont, String text, int x, int y, int maxWidth, int stride, int maxLines) {
		Vector vpages = new Vector();
		Vector vlines = new Vector();
		BitmapFont defaultFont = font;
		int columnWidth = 0;
		int columnStart = 0;
		StringBuffer buf = new StringBuffer();
		BitmapFont f = defaultFont;
		int lastSpace = -1;
		int i = 0;
		while (i < text.length()) {
			char ch = text.charAt(i);
			BitmapFont nextFont = f;
			boolean drawNow = false;
			boolean newLine = false;
			boolean pause = false;
			if (Character.isWhitespace(ch)) {
				int len = buf.length();
				if (len == 0 || buf.charAt(len - 1) != ' ') {
					buf.append(' ');
					// lastSpace records where this space sits in buf, so wrapping can split there.
					columnWidth += f.charWidth(' ') + f.letterSpacing;
					lastSpace = len;
				}
			}
			else {
				if (ch == '<') {
					if (startsWithIgnoreCase(text, i, "<b>")) {
						nextFont = altFont;
						drawNow = true;
						// Skips the rest of the tag; the i++ at the end of the loop skips its
						// first character.
						i += 2;
					}
					else if (startsWithIgnoreCase(text, i, "</b>")) {
						nextFont = defaultFont;
						drawNow = true;
						i += 3;
					}
					else if (startsWithIgnoreCase(text, i, "<br>")) {
						drawNow = true;
						newLine = true;
						i += 3;
					}
					else if (startsWithIgnoreCase(text, i, "<pause>")) {
						drawNow = true;
						pause = true;
						i += 6;
					}
					else {
						buf.append(ch);
						columnWidth += f.charWidth(ch) + f.letterSpacing;
					}
				}
				else {
					buf.append(ch);
					columnWidth += f.charWidth(ch) + f.letterSpacing;
				}
				// The trailing letterSpacing is left out, since the last letter has no gap after
				// it.
				if (columnStart + columnWidth - f.letterSpacing > maxWidth) {
					// Text before the last space becomes a widget that closes the line, and text
					// after it starts the next line at column 0. With no space in the buffer, a
					// tag flush instead moves the whole buffer to a new line.
					if (lastSpace != -1) {
						String temp = buf.toString();
						String head = temp.substring(0, lastSpace);
						String tail = temp.substring(lastSpace + 1);
						vlines.addElement(new TextWidget(f, head, columnStart, 0));
						buf = new StringBuffer(tail);
						columnWidth = f.stringWidth(tail) + f.letterSpacing;
						lastSpace = -1;
						columnStart = 0;
						vpages.addElement(vlines);
						vlines = new Vector();
					}
					else if (drawNow) {
						columnStart = 0;
						vpages.addElement(vlines);
						vlines = new Vector();
					}
				}
				if (drawNow) {
					vlines.addElement(new TextWidget(f, buf.toString(), columnStart, 0));
					columnStart += columnWidth;
					buf = new StringBuffer();
					columnWidth = 0;
					lastSpace = -1;
				}
				if (pause) {
					vlines.addElement(null);
				}
				if (newLine) {
					columnStart = 0;
					vpages.addElement(vlines);
					vlines = new Vector();
				}
				f = nextFont;
			}
			i++;
		}
		if (buf.length() > 0) {
			vlines.addElement(new TextWidget(f, buf.toString(), columnStart, 0));
		}
		if (vlines.size() > 0) {
			vpages.addElement(vlines);
		}
		for (int j = 0; j < vpages.size(); j++) {
			int offsetY = y + (j % maxLines) * stride;
			Vector line = (Vector)vpages.elementAt(j);
			for (i = 0; i < line.size(); i++) {
				Sprite word = (Sprite)line.elementAt(i);
				if (word != null) {
					word.x += x;
					word.y += offsetY;
				}
			}
			// Each line Vector is replaced in place by an array, so the outer Vector ends up
			// holding Sprite arrays.
			Sprite[] line2 = new Sprite[line.size()];
			line.copyInto(line2);
			vpages.setElementAt(line2, j);
		}
		Sprite[][] pages = new Sprite[vpages.size()][];
		vpages.copyInto(pages);
		return pages;
	}
	private static boolean startsWithIgnoreCase(String text, int offset, String prefix) {
		// Too few characters left means no match, and it also keeps charAt in range.
		if (text.length() - offset < prefix.length()) {
			return false;
		}
		for (int i = 0; i < prefix.length(); i++) {
			if (Character.toLowerCase(text.charAt(offset + i)) != Character.toLowerCase(prefix.charAt(i))) {
				return false;
			}
		}
		return true;
	}
}
