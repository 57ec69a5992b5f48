/*
 * Holds a bitmap font: one sheet image with glyphs side by side, plus a table of glyph start
 * columns read from a resource stream. load fills the character range, spacing and column table.
 * charWidth and stringWidth measure from that table, and withColor returns a copy that shares the
 * table but uses a tinted sheet.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapFont {
    public Bitmap sheet;
    public char firstChar;
    public char lastChar;
    public short[] offsets;
    public boolean uppercaseOnly;
    public int letterSpacing;

    public BitmapFont(Bitmap sheet, String resourcePath) throws IOException {
        this.sheet = sheet;
        load(resourcePath);
    }

    private BitmapFont(BitmapFont other) {
        this.sheet = other.sheet;
        this.firstChar = other.firstChar;
        this.lastChar = other.lastChar;
        this.offsets = other.offsets;
        this.uppercaseOnly = other.uppercaseOnly;
        this.letterSpacing = other.letterSpacing;
    }

    private void load(String path) throws IOException {
        InputStream io = ResourceLoader.getResourceStream(path);
        // A null stream from ResourceLoader raises IOException before anything is read.
        if (io == null) {
            throw new IOException();
        }
        DataInputStream dis = new DataInputStream(io);
        this.firstChar = dis.readChar();
        this.lastChar = dis.readChar();
        this.letterSpacing = dis.readShort();
        // There is one start column per character plus a closing edge, so each width is the gap to
        // the next entry; a range from ' ' to 'Z' reads 60 entries.
        this.offsets = new short[(this.lastChar - this.firstChar) + 2];
        for (int i = 0; i < this.offsets.length; i++) {
            this.offsets[i] = dis.readShort();
        }
        dis.close();
        this.uppercaseOnly = this.lastChar < 'a';
    }

    public final int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            w += charWidth(s.charAt(i)) + this.letterSpacing;
        }
        // Spacing is added after every character, so one gap is taken back; an empty string
        // therefore yields the negative of letterSpacing.
        return w - this.letterSpacing;
    }

    public final int charWidth(char c) {
        // In an uppercase-only font 'q' is measured as 'Q'; any character still outside the range
        // is measured as the last glyph.
        if (this.uppercaseOnly && c >= 'a' && c <= 'z') {
            c = (char) ((c - 'a') + 65);
        }
        if (c < this.firstChar || c > this.lastChar) {
            c = this.lastChar;
        }
        int idx = c - this.firstChar;
        return this.offsets[idx + 1] - this.offsets[idx];
    }

    public final int lineHeight() {
        return this.sheet.height;
    }

    public final BitmapFont withColor(int color) {
        BitmapFont colored = new BitmapFont(this);
        // Only the RGB bits of the color are passed on, so any alpha in it is dropped.
        colored.sheet = this.sheet.tint(16777215 & color);
        return colored;
    }
}
