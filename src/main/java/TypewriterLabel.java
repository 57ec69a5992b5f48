/**
 * A tween that types out the text of its target TextWidget. onStart clears the text, and each
 * onUpdate shows the prefix that matches the elapsed time, e.g. 5 of 10 letters at 150 of 300 ms.
 * onFinish then shows the whole text.
 */
public final class TypewriterLabel extends Tween {
	private String fullText;
	public TypewriterLabel(String fullText, int duration) {
		this(fullText, duration, null);
	}
	private TypewriterLabel(String fullText, int duration, float[] easeCurve) {
		super(duration, easeCurve);
		this.fullText = fullText;
	}
	public final void onUpdate() {
		int letters = fullText.length() * elapsed / duration;
		if (letters < 0) {
			letters = 0;
		}
		else if (letters > fullText.length()) {
			letters = fullText.length();
		}
		String currentText = ((TextWidget)target).text;
		if (currentText.length() != letters) {
			((TextWidget)target).setText(fullText.substring(0, letters));
		}
	}
	public final void onStart() {
		((TextWidget)target).setText("");
	}
	public final void onFinish() {
		((TextWidget)target).setText(fullText);
	}
}
