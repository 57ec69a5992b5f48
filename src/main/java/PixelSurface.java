/**
 * Software rasterizer that writes straight into a bitmap's packed ARGB pixel array, which it holds
 * by reference, so drawing changes that bitmap. Every drawing path passes a destination rectangle
 * to clipRect, which intersects it with the clip and leaves the result in the draw fields, then
 * walks rows with a stride of the surface width. Opacity, color, blendMode and bilinear are shared
 * settings read by later calls. Fills use color with effectiveAlpha, bitmap blits combine
 * per-pixel alpha with opacity, and blendMode 1 overwrites instead of blending. Text is drawn
 * glyph by glyph from a BitmapFont sheet through the clipped or scaled blit.
 */
public final class PixelSurface {
    public int width;
    public int height;
    public int[] pixels;
    /**
     * Clip rectangle. resetClip makes it the whole surface and setClip only narrows that, so it
     * never extends past the surface.
     */
    private int clipX;
    private int clipY;
    private int clipW;
    private int clipH;
    /**
     * Output of the latest clipRect call, read by the caller right after it. Every draw overwrites
     * it, and a width or height of zero or less means nothing is visible.
     */
    private int drawX;
    private int drawY;
    private int drawW;
    private int drawH;
    /**
     * effectiveAlpha is recomputed only by setOpacity and setColorWithFlag, so writing this field
     * directly leaves fill blending on the old effectiveAlpha.
     */
    public int opacity;
    /**
     * Value 1 writes source pixels or the fill color over the destination without blending; any
     * other value blends by alpha.
     */
    public int blendMode;
    private boolean bilinear;
    private int color;
    /**
     * Color alpha scaled by opacity; the fill routines blend with it and treat 255 as opaque.
     */
    private int effectiveAlpha;

    public PixelSurface(Bitmap target) {
        this.width = target.width;
        this.height = target.height;
        this.pixels = target.pixels;
        reset();
    }

    public final void reset() {
        resetClip();
        // Opacity must be set before the color because setColor reads it. In the constructor the
        // color is still 0 here, so effectiveAlpha becomes 255 only once setColor(0) makes the
        // color opaque black.
        setOpacity(255);
        this.blendMode = 0;
        this.bilinear = false;
        setColor(0);
    }

    public final void resetClip() {
        this.clipW = this.width;
        this.clipH = this.height;
        this.clipY = 0;
        this.clipX = 0;
    }

    public final void setClip(int x, int y, int cw, int ch) {
        // Resetting first makes the new clip an intersection with the whole surface rather than
        // with the previous clip.
        resetClip();
        applyClip(x, y, cw, ch);
    }

    private void applyClip(int x, int y, int cw, int ch) {
        // Reuses clipRect's intersection, then promotes the resulting draw rectangle to be the
        // clip.
        clipRect(x, y, cw, ch);
        this.clipX = this.drawX;
        this.clipY = this.drawY;
        this.clipW = this.drawW;
        this.clipH = this.drawH;
    }

    public final void setOpacity(int value) {
        // Values are clamped to 0..255. At 255 the color alpha is used unscaled because (255 *
        // 255) >> 8 is 254, which would keep fills off the opaque path; at 128 an opaque color
        // gives (255 * 128) >> 8 = 127.
        if (value <= 0) {
            this.opacity = 0;
            this.effectiveAlpha = 0;
        } else if (value >= 255) {
            this.opacity = 255;
            this.effectiveAlpha = this.color >>> 24;
        } else {
            this.opacity = value;
            this.effectiveAlpha = ((this.color >>> 24) * value) >> 8;
        }
    }

    public final void setBilinear(int value) {
        // Only the value 1 turns bilinear sampling on; any other value turns it off.
        this.bilinear = value == 1;
    }

    public final void setColor(int c) {
        setColorWithFlag(c, false);
    }

    public final void setColorWithFlag(int c, boolean alphaIncluded) {
        // Without the flag the alpha byte is forced to 255, so 0x00FF0000 becomes 0xFFFF0000;
        // effectiveAlpha is then recomputed from the current opacity.
        if (alphaIncluded) {
            this.color = c;
        } else {
            this.color = c | (-16777216);
        }
        if (this.opacity == 255) {
            this.effectiveAlpha = this.color >>> 24;
        } else {
            this.effectiveAlpha = ((this.color >>> 24) * this.opacity) >> 8;
        }
    }

    private void clipRect(int x, int y, int w, int h) {
        // Trims each side to the clip in turn. With clip 0,0,320,240, a rectangle at x = -10 with
        // width 50 becomes x = 0 with width 40. Results can be zero or negative, which callers
        // test before drawing.
        if (x < this.clipX) {
            w -= this.clipX - x;
            x = this.clipX;
        }
        if (y < this.clipY) {
            h -= this.clipY - y;
            y = this.clipY;
        }
        if (x + w > this.clipX + this.clipW) {
            w = (this.clipX + this.clipW) - x;
        }
        if (y + h > this.clipY + this.clipH) {
            h = (this.clipY + this.clipH) - y;
        }
        this.drawX = x;
        this.drawY = y;
        this.drawW = w;
        this.drawH = h;
    }

    private static int blendColor(int dst, int src, int alpha) {
        // Linear interpolation per channel: dst + (src - dst) * alpha / 256, so red 0 moving
        // toward 255 at alpha 128 gives 127. The result's alpha byte is zero, and alpha 255 still
        // lands one step short of src, which is why callers copy fully opaque pixels directly.
        int sr = (src >> 16) & 255;
        int sg = (src >> 8) & 255;
        int sb = src & 255;
        int dr = (dst >> 16) & 255;
        int dg = (dst >> 8) & 255;
        int db = dst & 255;
        return ((dr + (((sr - dr) * alpha) >> 8)) << 16) | ((dg + (((sg - dg) * alpha) >> 8)) << 8) | (db + (((sb - db) * alpha) >> 8));
    }

    public final void fill() {
        // Covers the whole surface, still limited by the current clip.
        fillRect(0, 0, this.width, this.height);
    }

    public final void fillRect(int x, int y, int w, int h) {
        if (this.opacity != 0) {
            clipRect(x, y, w, h);
            if (this.drawW > 0 && this.drawH > 0) {
                // Index of the first visible pixel; each row then advances by the surface width.
                int idx = this.drawX + (this.drawY * this.width);
                // Blends only when the color is translucent and blendMode is not 1; otherwise the
                // color, alpha byte included, is stored as is.
                if (this.effectiveAlpha < 255 && this.blendMode != 1) {
                    for (int j = 0; j < this.drawH; j++) {
                        for (int i = 0; i < this.drawW; i++) {
                            this.pixels[idx + i] = blendColor(this.pixels[idx + i], this.color, this.effectiveAlpha);
                        }
                        idx += this.width;
                    }
                    return;
                }
                for (int j2 = 0; j2 < this.drawH; j2++) {
                    for (int i2 = 0; i2 < this.drawW; i2++) {
                        this.pixels[idx + i2] = this.color;
                    }
                    idx += this.width;
                }
            }
        }
    }

    private void fillHLine(int x, int y, int w) {
        if (this.opacity != 0) {
            // A one-pixel-high fillRect, written as a single row.
            clipRect(x, y, w, 1);
            if (this.drawW > 0 && this.drawH > 0) {
                int idx = this.drawX + (this.drawY * this.width);
                if (this.effectiveAlpha < 255 && this.blendMode != 1) {
                    for (int i = 0; i < this.drawW; i++) {
                        this.pixels[idx + i] = blendColor(this.pixels[idx + i], this.color, this.effectiveAlpha);
                    }
                    return;
                }
                for (int i2 = 0; i2 < this.drawW; i2++) {
                    this.pixels[idx + i2] = this.color;
                }
            }
        }
    }

    private void fillVLine(int x, int y, int h) {
        if (this.opacity != 0) {
            clipRect(x, y, 1, h);
            if (this.drawW > 0 && this.drawH > 0) {
                int idx = this.drawX + (this.drawY * this.width);
                // end is one row past the last visible pixel of the column, so the loop steps down
                // by width until it reaches it.
                int end = idx + (this.drawH * this.width);
                if (this.effectiveAlpha < 255 && this.blendMode != 1) {
                    while (idx < end) {
                        this.pixels[idx] = blendColor(this.pixels[idx], this.color, this.effectiveAlpha);
                        idx += this.width;
                    }
                    return;
                }
                while (idx < end) {
                    this.pixels[idx] = this.color;
                    idx += this.width;
                }
            }
        }
    }

    public final void drawRect(int x, int y, int w, int h) {
        // Draws the top, bottom, left and right edges. Corner pixels are covered by both a
        // horizontal and a vertical line, so with a translucent color they are blended twice.
        fillHLine(x, y, w);
        fillHLine(x, (y + h) - 1, w);
        fillVLine(x, y, h);
        fillVLine((x + w) - 1, y, h);
    }

    public final void drawBitmap(Bitmap src, int tx, int ty) {
        drawBitmapClipped(src, tx, ty, 0, 0, src.width, src.height);
    }

    private void drawBitmapClipped(Bitmap src, int x, int y, int sx, int sy, int sw, int sh) {
        if (sw > 0 && sh > 0) {
            clipRect(x, y, sw, sh);
            if (this.drawW > 0 && this.drawH > 0) {
                // Skips the source columns and rows cut off by clipping: drawing at x = -5 with
                // the clip at 0 gives drawX = 0, so reading starts 5 columns into the region.
                int sIdx = (sx + (this.drawX - x)) + ((sy + (this.drawY - y)) * src.width);
                int dIdx = this.drawX + (this.drawY * this.width);
                int[] srcPixels = src.pixels;
                // Per-pixel work is needed only when blending is on and either opacity is below
                // 255 or the source has translucent pixels. Otherwise whole rows are copied with
                // arraycopy, and in blendMode 1 that holds at any opacity.
                if (this.blendMode != 1 && (this.opacity != 255 || src.translucent)) {
                    if (this.opacity == 0) {
                        return;
                    }
                    for (int j = 0; j < this.drawH; j++) {
                        // Fully opaque source pixels are copied, fully transparent ones are
                        // skipped, and the rest are blended with their own alpha.
                        if (this.opacity == 255) {
                            for (int i = 0; i < this.drawW; i++) {
                                int pixel = srcPixels[sIdx];
                                int alpha = pixel >>> 24;
                                if (alpha == 255) {
                                    this.pixels[dIdx] = pixel;
                                } else if (alpha != 0) {
                                    this.pixels[dIdx] = blendColor(this.pixels[dIdx], pixel, alpha);
                                }
                                sIdx++;
                                dIdx++;
                            }
                        } else {
                            for (int i2 = 0; i2 < this.drawW; i2++) {
                                int pixel2 = srcPixels[sIdx];
                                // Source alpha is scaled by opacity, so alpha 255 at opacity 200
                                // gives (255 * 200) >> 8 = 199.
                                int effectiveAlpha = ((pixel2 >>> 24) * this.opacity) >> 8;
                                if (effectiveAlpha == 255) {
                                    this.pixels[dIdx] = pixel2;
                                } else if (effectiveAlpha != 0) {
                                    this.pixels[dIdx] = blendColor(this.pixels[dIdx], pixel2, effectiveAlpha);
                                }
                                sIdx++;
                                dIdx++;
                            }
                        }
                        // The inner loop has already moved both indices by drawW, so adding the
                        // rest of each width lands on the next row's start.
                        sIdx += src.width - this.drawW;
                        dIdx += this.width - this.drawW;
                    }
                    return;
                }
                for (int j2 = 0; j2 < this.drawH; j2++) {
                    System.arraycopy(srcPixels, sIdx, this.pixels, dIdx, this.drawW);
                    sIdx += src.width;
                    dIdx += this.width;
                }
            }
        }
    }

    public final void drawBitmapScaled(Bitmap src, int tx, int ty, int tw, int th) {
        drawBitmapScaledRegion(src, tx, ty, tw, th, 0, 0, src.width, src.height);
    }

    private void drawBitmapScaledRegion(Bitmap src, int tx, int ty, int tw, int th, int sx, int sy, int sw, int sh) {
        if (tw > 0 && th > 0) {
            clipRect(tx, ty, tw, th);
            if (this.drawW > 0 && this.drawH > 0) {
                // Source distance skipped by clipping, in 16.16 fixed point. The multiply is done
                // in long because (drawX - tx) times (sw << 16) can exceed the int range.
                int offsetX = (int) (((long) (this.drawX - tx) * (sw << 16)) / tw);
                int offsetY = (int) (((long) (this.drawY - ty) * (sh << 16)) / th);
                int initX = (sx << 16) + offsetX;
                int initY = (sy << 16) + offsetY;
                // endX and endY count source pixels from the first sampled one to the region's
                // end, and are used to clamp bilinear samples.
                int endX = sw - (offsetX >> 16);
                int endY = sh - (offsetY >> 16);
                int srcW = src.width;
                // srcBase is the integer start pixel. srcFracX and srcFracY start as only the
                // fractional parts, and as steps accumulate their integer parts count pixels past
                // srcBase.
                int srcBase = (initX >> 16) + ((initY >> 16) * srcW);
                int dIdx = this.drawX + (this.drawY * this.width);
                // Source advance per destination pixel in 16.16; a width of 16 drawn at tw 32
                // gives 0x8000, half a source pixel.
                int stepX = (sw << 16) / tw;
                int stepY = (sh << 16) / th;
                int srcFracY = initY & 65535;
                int srcFracX = initX & 65535;
                int[] srcPixels = src.pixels;
                // An opaque source at full opacity without bilinear sampling skips to the plain
                // nearest-neighbour copy below.
                if (this.bilinear || src.translucent || this.opacity < 255) {
                    if (this.opacity == 0) {
                        return;
                    }
                    if (this.bilinear) {
                        // Centres the samples on pixel centres by shifting half a step minus half
                        // a pixel; at 2x enlargement (32768 - 65536) >> 1 moves the start back a
                        // quarter pixel.
                        srcFracY += (stepY - 65536) >> 1;
                    }
                    int offset1 = 0;
                    int offset2 = 0;
                    // Writes samples without blending. Outside blendMode 1 this is reached only
                    // when bilinear is set.
                    boolean fastPath = this.blendMode == 1 || (this.opacity == 255 && !src.translucent);
                    for (int j = 0; j < this.drawH; j++) {
                        // Row used by nearest sampling and by the exact-position shortcut in
                        // sampleBilinear.
                        int srcRowBase = srcBase + ((srcFracY >> 16) * srcW);
                        int srcFracX2 = srcFracX;
                        if (this.bilinear) {
                            // The same half-step centring for columns, applied afresh on each row.
                            srcFracX2 += (stepX - 65536) >> 1;
                            int roundedY = srcFracY >> 16;
                            // clamp the two sampled source rows to the region
                            int y0 = roundedY >= endY + (-1) ? endY + (-1) : roundedY < 0 ? 0 : roundedY;
                            // Both rows collapse to one at the region edges or when the position
                            // falls exactly on a row.
                            int y1 = roundedY >= endY + (-1) ? endY + (-1) : roundedY < 0 ? 0 : (srcFracY & 65535) != 0 ? roundedY + 1 : roundedY;
                            offset1 = (y0 * srcW) + srcBase;
                            offset2 = (y1 * srcW) + srcBase;
                        }
                        if (fastPath) {
                            if (this.bilinear) {
                                for (int i = 0; i < this.drawW; i++) {
                                    this.pixels[dIdx + i] = sampleBilinear(srcPixels, srcRowBase, offset1, offset2, srcFracX2, srcFracY, endX);
                                    srcFracX2 += stepX;
                                }
                            } else {
                                for (int i2 = 0; i2 < this.drawW; i2++) {
                                    this.pixels[dIdx + i2] = srcPixels[srcRowBase + (srcFracX2 >> 16)];
                                    srcFracX2 += stepX;
                                }
                            }
                        } else if (this.bilinear) {
                            if (this.opacity == 255) {
                                for (int i3 = 0; i3 < this.drawW; i3++) {
                                    int pixel = sampleBilinear(srcPixels, srcRowBase, offset1, offset2, srcFracX2, srcFracY, endX);
                                    int alpha = pixel >>> 24;
                                    if (alpha == 255) {
                                        this.pixels[dIdx + i3] = pixel;
                                    } else if (alpha != 0) {
                                        this.pixels[dIdx + i3] = blendColor(this.pixels[dIdx + i3], pixel, alpha);
                                    }
                                    srcFracX2 += stepX;
                                }
                            } else {
                                for (int i4 = 0; i4 < this.drawW; i4++) {
                                    int pixel2 = sampleBilinear(srcPixels, srcRowBase, offset1, offset2, srcFracX2, srcFracY, endX);
                                    int effectiveAlpha = ((pixel2 >>> 24) * this.opacity) >> 8;
                                    if (effectiveAlpha == 255) {
                                        this.pixels[dIdx + i4] = pixel2;
                                    } else if (effectiveAlpha != 0) {
                                        this.pixels[dIdx + i4] = blendColor(this.pixels[dIdx + i4], pixel2, effectiveAlpha);
                                    }
                                    srcFracX2 += stepX;
                                }
                            }
                        } else if (this.opacity == 255) {
                            for (int i5 = 0; i5 < this.drawW; i5++) {
                                int pixel3 = srcPixels[srcRowBase + (srcFracX2 >> 16)];
                                int alpha2 = pixel3 >>> 24;
                                if (alpha2 == 255) {
                                    this.pixels[dIdx + i5] = pixel3;
                                } else if (alpha2 != 0) {
                                    this.pixels[dIdx + i5] = blendColor(this.pixels[dIdx + i5], pixel3, alpha2);
                                }
                                srcFracX2 += stepX;
                            }
                        } else {
                            for (int i6 = 0; i6 < this.drawW; i6++) {
                                int pixel4 = srcPixels[srcRowBase + (srcFracX2 >> 16)];
                                int effectiveAlpha2 = ((pixel4 >>> 24) * this.opacity) >> 8;
                                if (effectiveAlpha2 == 255) {
                                    this.pixels[dIdx + i6] = pixel4;
                                } else if (effectiveAlpha2 != 0) {
                                    this.pixels[dIdx + i6] = blendColor(this.pixels[dIdx + i6], pixel4, effectiveAlpha2);
                                }
                                srcFracX2 += stepX;
                            }
                        }
                        dIdx += this.width;
                        srcFracY += stepY;
                    }
                    return;
                }
                for (int j2 = 0; j2 < this.drawH; j2++) {
                    // The row index is recomputed from srcBase each time, so column stepping
                    // restarts at the clipped left edge.
                    int srcRowBase2 = srcBase + ((srcFracY >> 16) * srcW);
                    int srcFracX3 = srcFracX;
                    for (int i7 = 0; i7 < this.drawW; i7++) {
                        this.pixels[dIdx + i7] = srcPixels[srcRowBase2 + (srcFracX3 >> 16)];
                        srcFracX3 += stepX;
                    }
                    dIdx += this.width;
                    srcFracY += stepY;
                }
            }
        }
    }

    public final void drawBitmapRotated(Bitmap src, int tx, int ty, int tw, int th, int rotation) {
        if (tw > 0 && th > 0) {
            // Rotation is about the centre of the destination rectangle.
            int cx = tx + (tw >> 1);
            int cy = ty + (th >> 1);
            // 142/100 approximates the square root of 2, and any rotation of a w by h rectangle
            // fits in a circle whose diameter is at most m times that. For m = 100 the clip is a
            // 142-pixel square centred on cx, cy.
            int m = Math.max(tw, th);
            // clip to a square large enough to hold the rotated image
            clipRect(cx - ((m * 142) / 200), cy - ((m * 142) / 200), (m * 142) / 100, (m * 142) / 100);
            if (this.drawW > 0 && this.drawH > 0) {
                // Source pixels per destination pixel along each axis, in 16.16; a 64-wide source
                // drawn 128 wide gives 0x8000.
                int scaleX = (src.width << 16) / tw;
                int scaleY = (src.height << 16) / th;
                int cosR = FixedMath.cos(rotation);
                int sinR = FixedMath.sin(rotation);
                // Inverse mapping: xColX and xColY are how far the source position moves per
                // destination column, and yRowX and xRowX how far it moves per destination row,
                // each combining the rotation with the scale.
                int xColX = FixedMath.multiplyFixed(cosR, scaleX);
                int xColY = FixedMath.multiplyFixed(sinR, scaleY);
                int yRowX = -FixedMath.multiplyFixed(sinR, scaleX);
                int xRowX = FixedMath.multiplyFixed(cosR, scaleY);
                int centerX = src.width / 2;
                int centerY = src.height / 2;
                // Starting source position for the top-left visible pixel: the source centre minus
                // the rotated, scaled offset from the destination centre back to drawX, drawY.
                int initX = ((centerX << 16) - ((cx - this.drawX) * xColX)) - ((cy - this.drawY) * yRowX);
                int initY = ((centerY << 16) - ((cx - this.drawX) * xColY)) - ((cy - this.drawY) * xRowX);
                int rowX = initX;
                int rowY = initY;
                int[] srcPixels = src.pixels;
                int srcW = src.width;
                int srcH = src.height;
                int dIdx = this.drawX + (this.drawY * this.width);
                // The same choice as drawBitmapClipped between per-pixel alpha work and plain
                // overwrite; blendMode 1 overwrites even at opacity 0.
                if (this.blendMode != 1 && (this.opacity != 255 || src.translucent)) {
                    if (this.opacity == 0) {
                        return;
                    }
                    for (int j = 0; j < this.drawH; j++) {
                        int curX = rowX;
                        int curY = rowY;
                        if (this.opacity == 255) {
                            for (int i = 0; i < this.drawW; i++) {
                                int srcX = curX >> 16;
                                int srcY = curY >> 16;
                                // Positions that land outside the source leave the destination
                                // untouched, so the corners of the clip square keep what was
                                // there.
                                if (srcX >= 0 && srcX < srcW && srcY >= 0 && srcY < srcH) {
                                    int pixel = srcPixels[srcX + (srcY * srcW)];
                                    int alpha = pixel >>> 24;
                                    if (alpha == 255) {
                                        this.pixels[dIdx + i] = pixel;
                                    } else if (alpha != 0) {
                                        this.pixels[dIdx + i] = blendColor(this.pixels[dIdx + i], pixel, alpha);
                                    }
                                }
                                curX += xColX;
                                curY += xColY;
                            }
                        } else {
                            for (int i2 = 0; i2 < this.drawW; i2++) {
                                int srcX2 = curX >> 16;
                                int srcY2 = curY >> 16;
                                if (srcX2 >= 0 && srcX2 < srcW && srcY2 >= 0 && srcY2 < srcH) {
                                    int pixel2 = srcPixels[srcX2 + (srcY2 * srcW)];
                                    int effectiveAlpha = ((pixel2 >>> 24) * this.opacity) >> 8;
                                    if (effectiveAlpha == 255) {
                                        this.pixels[dIdx + i2] = pixel2;
                                    } else if (effectiveAlpha != 0) {
                                        this.pixels[dIdx + i2] = blendColor(this.pixels[dIdx + i2], pixel2, effectiveAlpha);
                                    }
                                }
                                curX += xColX;
                                curY += xColY;
                            }
                        }
                        dIdx += this.width;
                        // Each destination row starts one row step further along in the source.
                        rowX += yRowX;
                        rowY += xRowX;
                    }
                    return;
                }
                for (int j2 = 0; j2 < this.drawH; j2++) {
                    int curX2 = rowX;
                    int curY2 = rowY;
                    for (int i3 = 0; i3 < this.drawW; i3++) {
                        int srcX3 = curX2 >> 16;
                        int srcY3 = curY2 >> 16;
                        if (srcX3 >= 0 && srcX3 < srcW && srcY3 >= 0 && srcY3 < srcH) {
                            this.pixels[dIdx + i3] = srcPixels[srcX3 + (srcY3 * srcW)];
                        }
                        curX2 += xColX;
                        curY2 += xColY;
                    }
                    dIdx += this.width;
                    rowX += yRowX;
                    rowY += xRowX;
                }
            }
        }
    }

    // Bilinear sample between two source rows at a 16.16 fixed-point position
    private static int sampleBilinear(int[] srcPixels, int rowBase, int row0, int row1, int fracX, int fracY, int endX) {
        // Weights use the top 8 bits of the 16-bit fraction. When both are zero the position is
        // exact, and a single pixel is returned from rowBase.
        int fx = (fracX & 65280) >> 8;
        int fy = (fracY & 65280) >> 8;
        if (fx == 0 && fy == 0) {
            return srcPixels[rowBase + (fracX >> 16)];
        }
        int x0;
        int x1;
        int roundedX = fracX >> 16;
        // The column pair is clamped like the row pair: both on endX - 1 at the right edge, both 0
        // when negative, and one column when the fraction is zero.
        if (roundedX >= endX - 1) {
            x0 = endX - 1;
            x1 = endX - 1;
        } else if (roundedX < 0) {
            x0 = 0;
            x1 = 0;
        } else if ((fracX & 65535) == 0) {
            x0 = roundedX;
            x1 = roundedX;
        } else {
            x0 = roundedX;
            x1 = roundedX + 1;
        }
        int p00 = srcPixels[row0 + x0];
        int p01 = srcPixels[row0 + x1];
        int p10 = srcPixels[row1 + x0];
        int p11 = srcPixels[row1 + x1];
        // Four equal pixels are returned unchanged, so uniform areas keep their exact value where
        // the weighted sum would give (255 * 255) >> 8 = 254 for a 255 channel.
        if (p00 == p01 && p00 == p10 && p00 == p11) {
            return p00;
        }
        // The four weights always total 255; fx = 128 with fy = 0 gives w11 0, w00 127, w01 128
        // and w10 0.
        int w11 = ((fx * fy) + 255) >> 8;
        int w00 = ((255 - fx) - fy) + w11;
        int w01 = fx - w11;
        int w10 = fy - w11;
        // Each weighted channel sum is below 65536, so its second byte is the channel value
        // divided by 256. The shifts and masks move that byte into the alpha, red, green and blue
        // positions.
        return ((((w00 * (p00 >>> 24)) + (w01 * (p01 >>> 24)) + (w10 * (p10 >>> 24)) + (w11 * (p11 >>> 24))) << 16) & (-16777216))
                | ((((w00 * ((p00 >> 16) & 255)) + (w01 * ((p01 >> 16) & 255)) + (w10 * ((p10 >> 16) & 255)) + (w11 * ((p11 >> 16) & 255))) << 8) & 16711680)
                | (((w00 * ((p00 >> 8) & 255)) + (w01 * ((p01 >> 8) & 255)) + (w10 * ((p10 >> 8) & 255)) + (w11 * ((p11 >> 8) & 255))) & 65280)
                | (((w00 * (p00 & 255)) + (w01 * (p01 & 255)) + (w10 * (p10 & 255)) + (w11 * (p11 & 255))) >> 8);
    }

    public final void drawText(BitmapFont font, String text, int x, int y) {
        // -1 for both sizes means the text is drawn at the font's natural size with the unscaled
        // blit.
        drawTextSized(font, text, x, y, -1, -1);
    }

    public final void drawTextScaled(BitmapFont font, String text, int x, int y, float scale) {
        // The scale is applied to the measured width and line height, rounded to whole pixels.
        drawTextSized(font, text, x, y, Math.round(font.stringWidth(text) * scale), Math.round(font.lineHeight() * scale));
    }

    public final void drawTextSized(BitmapFont font, String text, int x, int y, int tw, int th) {
        // Null or empty text draws nothing.
        if (text != null && text.length() != 0) {
            int fullW = -1;
            boolean scaled2 = false;
            // Either size left at -1 keeps its natural value, and scaling is used only if the
            // final size differs from the natural one.
            if (tw != -1 || th != -1) {
                fullW = font.stringWidth(text);
                if (tw == -1) {
                    tw = fullW;
                }
                if (th == -1) {
                    th = font.lineHeight();
                }
                if (th != font.lineHeight() || tw != fullW) {
                    scaled2 = true;
                } else {
                    scaled2 = false;
                }
            }
            int cx2 = 0;
            for (int i = 0; i < text.length(); i++) {
                char ch = text.charAt(i);
                // Uses the same character mapping as BitmapFont.charWidth: in an uppercase-only
                // font, subtracting 32 turns 'a'..'z' into 'A'..'Z', and characters outside the
                // range use the last glyph.
                if (font.uppercaseOnly && ch >= 'a' && ch <= 'z') {
                    ch -= 32;
                }
                if (ch < font.firstChar || ch > font.lastChar) {
                    ch = font.lastChar;
                }
                int charIdx = ch - font.firstChar;
                int srcX = font.offsets[charIdx];
                int cw = font.offsets[charIdx + 1] - srcX;
                if (scaled2) {
                    // Glyph positions and widths scale by tw / fullW. With fullW 40 and tw 80, a
                    // glyph at 10 with width 6 is drawn at 20 with width 12, while its height is
                    // stretched to th separately.
                    int scaledCx = (cx2 * tw) / fullW;
                    int scaledCw = (cw * tw) / fullW;
                    drawBitmapScaledRegion(font.sheet, x + scaledCx, y, scaledCw, th, srcX, 0, cw, font.lineHeight());
                } else {
                    drawBitmapClipped(font.sheet, x + cx2, y, srcX, 0, cw, font.lineHeight());
                }
                // The pen advances in unscaled font units, so letter spacing is scaled together
                // with the glyphs.
                cx2 += cw + font.letterSpacing;
            }
        }
    }
}
