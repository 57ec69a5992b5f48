/**
 * Fills a solid rectangle of one color at the sprite's position, moving it so zIndex bits choose
 * the anchor: bit 4 centers and bit 2 right-aligns horizontally, bit 32 centers and bit 16
 * bottom-aligns vertically.
 */
public final class ColorBox extends Sprite {
   public int color;

   public ColorBox(int x, int y, int width, int height, int color) {
      this(x, y, width, height, color, false);
   }

   private ColorBox(int x, int y, int width, int height, int color, boolean hasAlpha) {
      super(x, y, width, height);
      if(hasAlpha) {
         this.color = color;
      } else {
         // force a fully opaque alpha channel
         this.color = color | -16777216;
      }

   }

   public final void render(PixelSurface ps) {
      int x = this.x;
      int y = this.y;
      int wid = this.width;
      int hgt = this.height;
      // Centering wins when both bits are set; e.g. x 100 and width 40 give a left edge of 80 with
      // bit 4, or 60 with bit 2.
      if((this.zIndex & 4) != 0) {
         x -= wid / 2;
      } else if((this.zIndex & 2) != 0) {
         x -= wid;
      }

      if((this.zIndex & 32) != 0) {
         y -= hgt / 2;
      } else if((this.zIndex & 16) != 0) {
         y -= hgt;
      }

      ps.setColorWithFlag(this.color, true);
      ps.fillRect(x, y, wid, hgt);
   }
}
