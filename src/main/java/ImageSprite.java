/**
 * Draws a Bitmap at the sprite's position and advances the bitmap's animation on each update.
 * Width or height -1 means the bitmap's own size is used, and the draw is plain, scaled or
 * rotated.
 */
public class ImageSprite extends Sprite {
   public Bitmap image;

   public ImageSprite() {
      super(0, 0, -1, -1);
   }

   public ImageSprite(Bitmap img, int x, int y) {
      this(img, x, y, -1, -1);
   }

   private ImageSprite(Bitmap img, int x, int y, int width, int height) {
      super(x, y, width, height);
      this.image = img;
   }

   public void update(int n) {
      super.update(n);
      // Needs image to be set first, since the no-argument constructor leaves it null.
      this.image.animate(n);
   }

   public void render(PixelSurface ps) {
      int x = this.x;
      int y = this.y;
      // E.g. width -1 with a 32-pixel-wide image gives wid 32.
      int wid = this.width != -1?this.width:this.image.width;
      int hgt = this.height != -1?this.height:this.image.height;
      // With no flag bits set, the bitmap's own offsets anchor it; otherwise the center bits win
      // over the right and bottom bits.
      if(this.zIndex == 0) {
         x -= this.image.offsetX;
         y -= this.image.offsetY;
      } else {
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
      }

      // Scaling needs both sizes set; a rotated draw with either unset uses the bitmap's full
      // size.
      if(this.order != 0) {
         if(this.width != -1 && this.height != -1) {
            ps.drawBitmapRotated(this.image, x, y, this.width, this.height, this.order);
         } else {
            ps.drawBitmapRotated(this.image, x, y, this.image.width, this.image.height, this.order);
         }

      } else if(this.width != -1 && this.height != -1) {
         ps.drawBitmapScaled(this.image, x, y, this.width, this.height);
      } else {
         ps.drawBitmap(this.image, x, y);
      }
   }
}
