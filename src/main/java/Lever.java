/**
 * States: 0 popping up, 1 raised and holding, 2 popping down, 3 finished. tile.scale is fixed
 * point, with 65536 meaning full size.
 */
public final class Lever extends UpdatableNode {


    private final GameMap map;
    private final SceneNode tile;
    public final int x;
    public final int y;

    // a permanent lever ignores holdOpen() and doesn't wait for its
    // tile to be clear before popping down
    private final boolean permanent;

    private final int holdTime;
    private int state;
    private int timer;


    public Lever(GameMap map, int x, int y) {
        this(map, x, y, false, 3000);
    }


    public Lever(GameMap map, int x, int y, boolean permanent, int holdTime) {
        this.map = map;
        this.tile = map.tiles[x][y];
        this.x = x;
        this.y = y;
        this.permanent = permanent;
        this.holdTime = holdTime;

        tile.scale = 0;
        state = 0; // popping up
        // Tile centre in 16.16 coordinates. Example: x = 3 gives (3<<16) + 32768 = 229376.
        map.playSound(sounds, (x<<16) + 32768,
            (y<<16) + 32768);
    }


    /**
        Restarts the hold time of a lowered lever, or makes a lever
        that is popping down pop back up.
    */
    public final void holdOpen() {
        if (permanent) {
            // don't open and close
            return;
        }
        if (state == 2) {
            state = 0; // in middle of popping down - let it pop up
        }
        else if (state == 1) {
            timer = holdTime; // push timer back up
        }
    }


    public final boolean isFinished() {
        if (state == 3) {
            return true;
        }
        return false;
    }


    public final void update(int elapsedTime) {

        // nothing to do when no time has passed
        if (elapsedTime == 0) {
            return;
        }

        switch (state) {
        case 0:
            // pop up
            int newScale = tile.scale +
                (elapsedTime * 65536 / POP_TIME);
            if (newScale >= 65536) {
                tile.scale = 65536;
                tile.kind = 2;
                state = 1;
                timer = holdTime;
            }
            else {
                tile.scale = newScale;
            }
            break;
        case 1:

            // timer before popping the lever back down
            timer -= elapsedTime;
            // Once the hold time is used up, an occupied tile is checked again every 500 ms. A
            // permanent lever never checks and drops at once.
            if (timer < 0) {

                boolean occupied = false;
                if (!permanent) {
                    occupied = map.objectUpdater.isOccupied(x, y);
                }
                if (occupied) {
                    timer = 500;
                }
                else {
                    tile.scale = 65535;
                    state = 2;
                    map.playSound(sounds, (x<<16) + 32768,
                        (y<<16) + 32768);
                }
            }
            break;
        case 2:
            // pop down
            newScale = tile.scale -
                (elapsedTime * 65536 / POP_TIME);
            // The scale is clamped at 0 and state 3 is set, which makes isFinished() return true.
            if (newScale < 0) {
                tile.scale = 0;
                state = 3;
            }
            else {
                tile.scale = newScale;
            }
            break;
        default:
            break;
        }
    }


    public static Object[] sounds;

    private static final int POP_TIME = 175;

}
