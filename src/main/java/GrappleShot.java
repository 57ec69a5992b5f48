/**
 * A shot fired by a GrappleWeapon: in flight until it hits or retracts, after which the player
 * can pick it up again to get its charge back.
 */
public abstract class GrappleShot extends Actor {
	public GrappleShot(final int kind, final int x, final int y) {
		super(kind, x, y);
	}

	public abstract boolean isFinished();

	public abstract void refund();
}
