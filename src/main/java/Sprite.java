/*
 * Base for drawable items: a Rectangle giving position and size, an alpha applied as surface
 * opacity while rendering, and an optional tween that update advances by elapsed time.
 */
import java.awt.Rectangle;

public abstract class Sprite extends Rectangle {
	public int alpha;
	public int order;
	public boolean visible = true;
	public Tween tween;
	public int zIndex;
	public Sprite(int x, int y, int width, int height) {
		super(x, y, width, height);
		this.alpha = 0xff;
	}
	/**
	 * Setting a tween starts it at once; null just clears it.
	 */
	public final void setTween(Tween p) {
		this.tween = p;
		if (p != null) {
			p.start(this);
		}
	}
	public final boolean isTweening() {
		if (tween != null && tween.isRunning()) {
			return true;
		} else {
			return false;
		}
	}
	public void update(int delta) {
		if (isTweening()) {
			tween.advance(delta);
		}
	}
	public final void draw(PixelSurface surface) {
		// Saves and restores the surface opacity, so one sprite's alpha does not carry into later
		// draws.
		if (!visible || alpha <= 0) {
			return;
		}
		int saved = surface.opacity;
		surface.setOpacity(alpha);
		render(surface);
		surface.setOpacity(saved);
	}
	public abstract void render(PixelSurface surface);
}
