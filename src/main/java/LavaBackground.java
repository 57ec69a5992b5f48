/**
 * Animates a square texture with sides of 2^size pixels, refilling its own pixels each frame from
 * a 256 by 256 palette image warped by sine offsets. While SceneNode.active is false, a 2000
 * countdown fades a static texture in over the animation, after which animate does nothing. halve
 * builds a new one with half the side length.
 */
public final class LavaBackground extends Bitmap {
   private int[] palette;
   private Bitmap buffer;
   private final int shift;
   private final int size;
   private int phase;
   private int timeLeft;

   public LavaBackground(int size) {
      super(1 << size, 1 << size);
      this.timeLeft = 2000;
      this.shift = size;
      this.size = 1 << size;
      Bitmap lava = null;

      try {
         lava = Bitmap.load("lava.img");
         this.buffer = Bitmap.load("texture16.img");
      } catch (Exception e) {
         ;
      }

      // Indexed as 256 rows of 256, so lava.img must hold at least 65536 pixels.
      this.palette = lava.pixels;
      this.buffer = this.buffer.scaleTo(this.size, this.size);
      PixelSurface ps = new PixelSurface(this);
      if(SceneNode.active) {
         ps.drawBitmapScaled(lava, 0, 0, this.size, this.size);
      } else {
         // With timeLeft at zero and the scene inactive, animate skips all animation, so the
         // texture stays static.
         this.timeLeft = 0;
         ps.drawBitmapScaled(this.buffer, 0, 0, this.size, this.size);
      }

   }

   public final Bitmap halve() {
      return new LavaBackground(this.shift - 1);
   }

   public final void animate(int millis) {
      if(millis != 0) {
         if(SceneNode.active || this.timeLeft > 0) {
            // The sine table is indexed modulo 8192, so adding 2048 shifts by a quarter of that
            // range.
            this.phase = this.phase + millis & 8191;
            int amplitude = GameScreen.sinTable[this.phase + 2048 & 8191] + 131072;
            int rand = amplitude / 3;
            this.fillBuffer(this.phase - 2048 << 1, this.phase - 4096, rand);
            if(!SceneNode.active) {
               this.timeLeft -= millis;
               PixelSurface ps = new PixelSurface(this);
               if(this.timeLeft <= 0) {
                  ps.setOpacity(255);
               } else {
                  // Opacity climbs toward 255 as timeLeft falls; e.g. 1000 left gives 255 - 128 =
                  // 127.
                  ps.setOpacity(255 - (this.timeLeft << 8) / 2000);
               }

               ps.drawBitmap(this.buffer, 0, 0);
            }

         }
      }
   }

   private void fillBuffer(int xi, int yi, int rand) {
      int index = 0;

      for(int y = 0; y < this.size; ++y) {
         int yy = this.sample(yi, y, rand);

         for(int x = 0; x < this.size; ++x) {
            int xx = this.sample(xi, x, rand);
            this.pixels[index++] = this.palette[(yy << 8) + xx];
         }
      }

   }

   // sine-displaced coordinate into the 256-wide palette
   private int sample(int offset, int n, int rand) {
      // n << (13 - shift) spreads the side length over the 8192 index range; e.g. shift 7 maps n
      // 64 to 4096.
      int d = offset + (n << 13 - this.shift) & 8191;
      d = GameScreen.sinTable[d];
      d = FixedMath.multiplyFixed(d, rand) >> 12;
      // Base coordinate is scaled to the palette width; e.g. shift 7 and n 64 give 128 before the
      // displacement is added.
      d += n << 8 - this.shift;
      return d & 255;
   }
}
