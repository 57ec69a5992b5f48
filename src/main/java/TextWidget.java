/*
 * Sprite that holds a string and its measured width and draws it with a BitmapFont. render() sizes
 * the box from the explicit width and height, or from text width and line height when those are
 * -1, or scales the measured size when scale is not 1; it then shifts the position by alignment
 * bits kept in zIndex, fills an optional outline rectangle behind, and draws. format() fills
 * %1-style placeholders and wrapText() splits text into lines fitting a pixel width.
 */
import java.util.Vector;

// A small class that draws a string on the PixelSurface, can wrap text and does
// alignment automatically. Note: Don't use this for long texts, and don't use
// this to display scrolling pieces of larger texts.

public class TextWidget extends Sprite {
  //==========================================================================
  // Public objects

  public String text;
  public int textWidth;
  public BitmapFont font;
  /**
   * At 1.0 text is drawn with width and height; any other value draws scaled and ignores them.
   */
  public float scale;

  /**
   * Zero means no outline rectangle is drawn.
   */
  public int outlineColor = 0;
  public int outlineWidth = 0;


  //==========================================================================
  // Constructors

  public TextWidget(BitmapFont font, String text, int x, int y) {
    this(font, text, x, y, -1, -1);
  }

  public TextWidget(BitmapFont font, String text, int x, int y, float scale) {
    this(font, text, x, y, -1, -1);
    this.scale = scale;
  }

  public TextWidget(BitmapFont font, String text, int x, int y, int w, int h) {
    super(x, y, w, h);

    this.font = font;
    setText(text);
    scale = 1.0f;
  }


  //==========================================================================
  // Inherited methods

  public final void update(int delta) {
    super.update(delta);
    font.sheet.animate(delta);
  }

  public final void setOutlineColor(int color, boolean alpha) {
    // Without alpha the top byte is forced opaque: 0x336699 becomes 0xFF336699.
    if (alpha)
      outlineColor = color;
    else
      outlineColor = color | 0xFF000000;
  }

  public final void setText(String text) {
    this.text = text;
    // render() relies on this width, so text must change through this method.
    textWidth = font.stringWidth(text);
  }

  public final void render(PixelSurface screen) {
    int x = this.x;
    int y = this.y;

    int w, h;
    if (scale == 1.0f) {
      w = (width != -1) ? width : textWidth;
      h = (height != -1) ? height : font.lineHeight();
    }
    else {
      w = Math.round(scale * textWidth);
      h = Math.round(scale * font.lineHeight());
    }

    // Centering takes priority over right alignment: with w 100 and x 200, centered gives 150,
    // right gives 100.
    if ((zIndex & 4) != 0)          // centered horizontally
      x -= (w / 2);
    else if ((zIndex & 2) != 0)     // aligned right
      x -= w;

    if ((zIndex & 0x20) != 0)       // centered vertically
      y -= (h / 2);
    else if ((zIndex & 0x10) != 0)  // aligned bottom
      y -= h;

    if (outlineColor != 0) {
      screen.setColorWithFlag(outlineColor, true);
      // Grows the text box by outlineWidth on every side.
      screen.fillRect(x - outlineWidth, y - outlineWidth, w + (outlineWidth * 2), h + (outlineWidth * 2));
    }

    if (scale != 1.0f)
      screen.drawTextScaled(font, text, x, y, scale);
    else
      screen.drawTextSized(font, text, x, y, width, height);
  }


  //==========================================================================
  // Static service methods

  public static String format(String text, Object insert1) {
    return formatArgs(text, new Object[] { insert1 });
  }

  private static String formatArgs(String text, Object[] inserts) {
    if (text == null)
      return null;
    else if ((inserts == null) || (inserts.length == 0))
      return text;

    // Shortcut for the common bare placeholder, skipping the scan.
    if (text.equals("%1"))
      return "" + inserts[0];

    StringBuffer buffer = new StringBuffer();
    int i = 0;
    int j;

    while ((j = text.indexOf('%', i)) != -1) {
      buffer.append(text.substring(i, j));
      if (text.length() > j + 1) {
        char c;
        // A digit maps to inserts[c - '1'], so %1 uses the first insert; a % followed by anything
        // else, or at the end, is kept literally.
        if ((c = text.charAt(j + 1)) >= '1' && c <= '9') {
          buffer.append(inserts[c - '1']);
          i = j + 2;
        }
        else {
          buffer.append('%');
          i = j + 1;
        }
      }
      else {
        buffer.append('%');
        i = j + 1;
      }
    }
    // Copies the text after the last placeholder.
    if (i < text.length())
      buffer.append(text.substring(i, text.length()));
    return buffer.toString();
  }

  public static String[] wrapText(String text, BitmapFont font, int width) {
    if (text == null)
      return null;

    Vector strings = new Vector();
    int spacing = font.letterSpacing;
    // Starting at minus spacing makes n characters count n-1 gaps: widths 5 and 5 with spacing 1
    // give 11.
    int lastWidth = -spacing;

    int lastStart = 0;
    int linebreak = -1;

    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);

      switch (c) {
        case ' ':
        case '\t':
          linebreak = i;
          lastWidth += font.charWidth(c) + spacing;
          break;

        case '\n':
          strings.addElement(text.substring(lastStart, i));
          lastStart = i + 1;
          lastWidth = -spacing;
          linebreak = -1;
          break;

        default:
          lastWidth += font.charWidth(c) + spacing;
          if (lastWidth > width) {
            if (linebreak != -1) {
              // Break after the last blank, which stays at the end of this line; the loop resumes
              // after it and re-measures the following characters.
              i = linebreak;
            }
            else if (lastStart < i) {
              // Back up so the overflowing character starts the next line; a single character
              // wider than width still gets a line of its own.
              i--;
            }
            strings.addElement(text.substring(lastStart, i + 1));
            lastStart = i + 1;
            lastWidth = -spacing;
            linebreak = -1;
          }
      }
    }

    // A trailing newline adds no empty last line, and empty text yields an empty array.
    if (lastStart < text.length()) {
      strings.addElement(text.substring(lastStart));
    }

    String[] result = new String[strings.size()];
    strings.copyInto(result);
    return result;
  }
}
