/*
 * Drives a three-stage change of the shared SceneNode.unit value over a GameMap. It shrinks unit
 * from 65536 to 0 over 3000 delta units, holds at zero for 10000 units and then until no tile of
 * kind 8 or 9 is occupied, and grows it back to 65536 over 3000 units. The constructor scans the
 * map once to record those tiles, and isFinished turns true when the last stage ends.
 */
import java.awt.Point;
import java.util.Vector;

public final class PhaseController extends UpdatableNode {
    private int phase;
    private GameMap map;
    private Point[] targetTiles;
    private int timer;

    public PhaseController(GameMap map) {
        this.map = map;

        Vector targets = new Vector();
        for (int x = 0; x < map.width; x++) {
            for (int y = 0; y < map.height; y++) {
                SceneNode tile = map.getTile(x, y);
                if (tile.kind == 8 || tile.kind == 9) {
                    targets.addElement(new Point(x, y));
                }
            }
        }
        targetTiles = new Point[targets.size()];
        targets.copyInto(targetTiles);

        phase = 0;
        timer = 3000;
    }

    public final boolean isFinished() {
        return phase == 3;
    }

    public final void update(int delta) {
        // A zero delta leaves the timers and unit untouched.
        if (delta == 0) {
            return;
        }
        switch (phase) {
            case 0: // Max to Min Scale
                timer -= delta;
                if (timer <= 0) {
                    SceneNode.unit = 0;
                    phase = 1;
                    timer = 10000;
                } else {
                    // Linear shrink. For example, 1500 units left gives 65536 * 1500 / 3000 =
                    // 32768.
                    SceneNode.unit = 65536 * timer / 3000;
                }
                break;

            case 1: // Hold until no target tile is busy
                timer -= delta;
                if (timer <= 0) {
                    boolean wait = false;
                    for (int i = 0; i < targetTiles.length; i++) {
                        Point p = targetTiles[i];
                        if (map.objectUpdater.isOccupied(p.x, p.y)) {
                            wait = true;
                            break;
                        }
                    }
                    if (wait) {
                        // While any target tile is occupied, the check is retried every 500 units.
                        timer = 500; // Delay a little longer
                    } else {
                        SceneNode.unit = 1;
                        timer = 3000;
                        phase = 2;
                    }
                }
                break;

            case 2: // Min to Max Scale
                timer -= delta;
                // Strictly below zero, so a timer of exactly 0 still computes the full 65536 from
                // the formula, and the stage ends on the next nonzero update.
                if (timer < 0) {
                    SceneNode.unit = 65536;
                    phase = 3;
                } else {
                    SceneNode.unit = 65536 * (3000 - timer) / 3000;
                }
                break;
        }
    }
}
