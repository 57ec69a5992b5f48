import java.awt.Rectangle;

public abstract class Sprite extends Rectangle {
	public int alpha;
	public int order;
	public boolean visible = true;
	public Tween parent;
	public int zIndex;
	public Sprite(int x, int y, int width, int height) {
		super(x, y, width, height);
		this.alpha = 0xff;
	}
	/**
	 * Attaching starts the tween at once; null just detaches.
	 */
	public final void setParent(Tween p) {
		this.parent = p;
		if (p != null) {
			p.start(this);
		}
	}
	public final boolean isAttached() {
		if (parent != null && parent.isRunning()) {
			return true;
		} else {
			return false;
		}
	}
	public void update(int delta) {
		if (isAttached()) {
			parent.advance(delta);
		}
	}
	/**
	 * The surface opacity is restored afterwards, so this sprite's alpha does not carry over to
	 * later draws.
	 */
	public final void draw(PixelSurface surface) {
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
