// A variation on the TextWidget class that accepts a numeric counter, puts
// comma characters in appropriate places, inserts it into a format string,
// and then builds the string for rendering.

public final class NumberLabel extends TextWidget {
  //==========================================================================
  // Private objects

  private String format;
  private int value;


  //==========================================================================
  // Constructors

  public NumberLabel(BitmapFont font, String format, int value, int x, int y) {
    this(font, format, value, x, y, -1, -1);
  }

  private NumberLabel(BitmapFont font, String format, int value, int x, int y, int w, int h) {
    super(font, "", x, y, w, h);

    // A missing or empty format shows the bare number.
    if ((format == null) || (format.length() == 0))
      format = "%1";

    this.format = format;
    this.value = value;
    updateText();
  }


  //==========================================================================
  // Public methods

  public final void setValue(int value) {
    if (this.value != value) {
      this.value = value;
      updateText();
    }
  }


  //==========================================================================
  // Private methods

  private void updateText() {
    // Zero is handled separately because the digit loop below produces nothing for it.
    if (this.value == 0) {
      setText(format(format, "0"));
      return;
    }

    StringBuffer buffer = new StringBuffer();
    boolean negative = (this.value < 0);
    int value = Math.abs(this.value);

    // Digits are built right to left, with a comma before every fourth digit. For example, 1234567
    // gives "1,234,567". 48 is '0'.
    for (int i = 0; value > 0; ) {
      if (i == 3) {
        buffer.insert(0, ',');
        i = 0;
      }
      buffer.insert(0, (char)((value % 10) + 48));
      value /= 10;
      i++;
    }

    if (negative)
      buffer.insert(0, '-');

    setText(format(format, buffer));
  }
}
