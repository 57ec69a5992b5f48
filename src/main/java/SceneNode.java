/*
 * Holds a node's kind, textures and child actors. attach first detaches the actor from its
 * previous group, then adds it to a lazily created vector and sets its back-reference; detach
 * undoes both. Whether the node blocks depends on its kind, its scale and the shared static unit.
 */
import java.util.Vector;

public final class SceneNode {
	public static int unit = 0x00010000;

	public static boolean active = true;

	public Vector children;

	public TextureMipmap texture;

	public TextureMipmap floorTexture;

	public int order;

	public int layer;

	public int scale;

	public int kind;

	public SceneNode(final int n, final TextureMipmap map) {
		kind = n;
		texture = map;
	}

	public final boolean isBlocking() {
		if(kind == 2 || kind == 3 || kind == 10 || kind == 11) {
			return true;
		}
		return false;
	}

	public final boolean isBlocked() {
		return blocksAt(0);
	}

	/**
	 * Kinds 2, 3, 10 and 11 at scale 0x00010000 never block, and neither do kinds 8 and 9 once z
	 * reaches unit; every other kind blocks unless it is 0, 6, 7, 12, 13 or 14.
	 */
	public final boolean blocksAt(final int z) {
		if(isBlocking() && scale == 0x00010000) {
			return false;
		}
		if((kind == 8 || kind == 9) && (unit <= z)) {
			return false;
		}
		if(!(kind == 0 || kind == 6 || kind == 7 || kind == 12 || kind == 13 ||
			kind == 14))
		{
			return true;
		}
		return false;
	}

	public final boolean hasChildren() {
		if(children != null && children.size() > 0) {
			return true;
		}
		return false;
	}

	public final void attach(final Actor n) {
		if(n.group != null) {
			n.group.detach(n);
		}
		if(children == null) {
			children = new Vector();
		}
		children.addElement(n);
		n.group = this;
	}

	public final void detach(final Actor n) {
		if(n.group == this) {
			n.group = null;
		}
		if(children != null) {
			children.removeElement(n);
		}
	}
}
