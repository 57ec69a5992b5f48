import java.awt.Point;
import java.util.Vector;

/** An enemy or other being driven by simple artificial intelligence. */
final public class Critter extends Actor {

    /** The easing curve used for movement steps. */
    private final float[] shape;

    /** The distance covered by one movement step. */
    private final int speed;

    /**
     * Whether this critter type moves; false for types 240, 243 and 244.
     */
    public final boolean mobile;

    /** Whether to remember where the target was last seen. */
    private final boolean trackTarget;

    /** The squared distance within which the target is noticed. */
    private final int sightRange;

    /** How long to wait between actions. */
    private final int cooldown;

    /** The time in ms to wait after a step before considering action. */
    private final int idleTime;

    /** An object or place that this particular creature is attacking. */
    private Actor target;

    /** The movement mode. */
    private int behavior;

    /** How far this creature stands from its target. */
    private int range;

    /** A cached copy of {@code range * range}. */
    private int attackRadius;

    /** A toggle for direction. */
    private int phase;

    /** Whether this was bumped and must recoil before taking a new action. */
    private boolean recoiling;

    /** The direction in which to recoil. */
    private int heading;

    /** The animation state; 2 means dead and 3 means moving. */
    public int animationState = 0;

    /** Whether the corpse flies toward the player after death. */
    public boolean autonomous;

    /** Time in milliseconds since death. */
    private int deadTime;

    /** Whether this critter is close enough to bite the player. */
    private boolean engaged;

    /** The target's last known position, if seen. */
    private Point lastTarget;

    /** Time in ms during which the sight range is widened. */
    private int panicking;

    /** Time until the next action should occur. */
    private int timerDelay;

    /** Cooldown time before attacking the player. */
    private int attackCooldown;

    private final GameMap world;

    /**
     * Filled only by slot 244 on its first update.
     */
    private Vector children;

    /**
     * Always within [0, path.length()).
     */
    private int pathIndex = 0;

    /**
     * Counts consecutive followPath calls in which no watcher saw the target.
     */
    private int stuckCount = 0;


    /** Constructs a new critter of the given type. */
    public Critter(GameMap world, final int type, final int centerX, final int centerY) {
        super(4, centerX, centerY);
        slot = type;
        strength = 192;
        state = 1;
        // world has to be set before setState, because slots 243 and 244 read the player's facing
        // to pick a sprite.
        this.world = world;
        // animationState starts at 0, so this call is never skipped; slot is already set for sprite
        // choice.
        setState(1);

        switch (type) {
            case 0:
                mobile = true;
                trackTarget = false;
                speed = 32768;
                // sightRange is a squared distance, so 9*65536 means 3 units; the other types give
                // 6, 4, 16, 9 and 10.
                sightRange = 9*65536;
                cooldown = 675;
                setBehavior(1, world.player, 65536, 0);
                idleTime = 500;
                break;

            case 1:
                mobile = true;
                trackTarget = false;
                speed = 65536;
                sightRange = 36*65536;
                cooldown = 675;
                setBehavior(1, world.player, 65536, 0);
                idleTime = 200;
                break;

            case 3:
            case 4:
                mobile = true;
                trackTarget = false;
                speed = 65536;
                sightRange = 16*65536;
                cooldown = 750;
                setBehavior(type == 3 ? 4 : 5, world.player, 65536, 0);
                idleTime = 100;
                break;

            case 5:
                mobile = true;
                trackTarget = true;
                speed = 163840;
                sightRange = 256*65536;
                cooldown = 675;
                setBehavior(6, world.player, 65536, 0);
                idleTime = 100;
                break;

            case 240:
                state = 0;
                mobile = false;
                trackTarget = false;
                speed = 0;
                sightRange = 0;
                cooldown = 1000;
                setBehavior(0, null, 0, 0);
                idleTime = 0;
                break;

            case 241:
            case 242:
                mobile = true;
                trackTarget = false;
                speed = 65536;
                sightRange = 81*65536;
                cooldown = 300;
                setBehavior(0, null, 0, 0);
                idleTime = 0;
                break;

            case 243:
                friction = 32768;
                mobile = false;
                trackTarget = false;
                speed = 0;
                sightRange = 0;
                cooldown = 0;
                setBehavior(-1, null, 0, 0);
                idleTime = 500;
                break;

            case 244:
                state = 0;
                mobile = false;
                trackTarget = false;
                speed = 0;
                sightRange = 0;
                cooldown = 0;
                setBehavior(0, null, 0, 0);
                idleTime = 500;
                break;

            default:
                mobile = true;
                trackTarget = true;
                speed = 98304;
                sightRange = 100*65536;
                cooldown = 675;
                // Types below 240 other than 0 to 5 get behavior 0, and update leaves them idle.
                setBehavior(type == 2 ? 1 : 0, world.player, 65536, 0);
                idleTime = type == 2 ? 100 : 0;
                break;
        }

        // Only ordinary creatures ease their steps; scripted slots use a null shape.
        if (type < 240) {
            shape = Tween.easeIn;
        } else {
            shape = null;
        }
    }


    /** Sets the movement mode, target, distance to keep and direction toggle. */
    public final void setBehavior(final int type, final Actor target, final int range, final int phase) {
        behavior = type;
        this.target = target;
        this.range = range;
        this.phase = phase;
        // This is in the same squared 16.16 form as distSqToPlayer, so range 65536 bites within 1
        // unit.
        attackRadius = FixedMath.multiplyFixed(range, range);
        // Behaviors 2 and 6 use phase as a sign that gets negated, so it has to be -1 or 1. A zero
        // would never alternate.
        if (phase == 0 && (type == 2 || type == 6)) {
            this.phase = FixedMath.chancePercent(50) ? -1 : 1; // Face clockwise or counterclockwise
        }
        timerDelay = 0; // Begin forming plan immediately
    }


    /** Makes the critters on nearby tiles panic for a while. */
    private void alertNeighbors() {
        int tx = x >> 16;
        int ty = y >> 16;
        // Inside these loops x and y are tile indices that shadow the position fields. The 3×3
        // block includes this critter's own tile.
        for (int x = tx - 1; x <= tx + 1; x++) {
            for (int y = ty - 1; y <= ty + 1; y++) {
                SceneNode tile;
                if ((tile = world.getTile(x, y)) != null && tile.children != null) {
                    for (int i = 0; i < tile.children.size(); i++) {
                        Actor neighbor = (Actor) tile.children.elementAt(i);
                        if (neighbor != this && neighbor instanceof Critter) {
                            ((Critter) neighbor).panicking = 3000;
                        }
                    }
                }
            }
        }
    }


    /** Returns the squared distance between this critter and its target. */
    private long distSqToTarget() {
        long dx = x - target.x;
        long dy = y - target.y;
        // Squaring in long avoids overflow. The shift keeps the result in 16.16 form: dx = 2.0
        // (131072) gives 4.0 (262144).
        return (dx * dx + dy * dy) >> 16;
    }

    /** Returns the squared distance between this critter and the player. */
    private long distSqToPlayer() {
        long dx = x - world.player.x;
        long dy = y - world.player.y;
        return (dx * dx + dy * dy) >> 16;
    }

    /** Returns the angle this critter makes with its target. */
    private int angleToTarget() {
        return GameScreen.normalizeAngle(-FixedMath.atan2(y - target.y, x - target.x));
    }


    /** Updates this critter's movement. */
    public final void update(final int delta) {

        super.update(delta);

        if (isDead()) {

            deadTime += delta;

            // Fly the corpse toward the player
            if (autonomous) {
                launchAtPlayer(delta);
            }

            return;
        }

        if (behavior == 0) {
            return;
        }

        if (behavior == -1) {

            // Face forward and keep moving
            if (slot == 243) {
                facing = 4096;
                setState(3);
                return;
            }

            // Walk a fixed path while no tween runs
            else if (slot == 242) {
                if (!isTweening()) {
                    followPath("WNNWWWNNWWWSSWWWSSEEENNEEENNEEESSEEENNEEESSWWWSSWW", 400);
                }
                return;
            }

            // Walk a fixed path while more than one of the nearby critters is alive
            else if (slot == 244) {
                int numAlive = 0;
                if (children == null) {
                    children = new Vector<Critter>();
                    for (int i = 0; i < 8; i++) {
                        // The children are gathered once, on the first update in this mode: living
                        // objects with ids 224 to 231. Ones that die later stay in the list and
                        // are simply not counted.
                        Critter prey;
                        if ((prey = (Critter) world.findObject(4, 224 + i)) != null && !prey.isDead()) {
                            children.addElement(prey);
                            numAlive++;
                        }
                    }
                } else {
                    for (int i = 0; i < children.size(); i++) {
                        Critter prey = (Critter) children.elementAt(i);
                        if (!prey.isDead()) { numAlive++; }
                    }
                }

                if (numAlive > 1) {
                    if (!isTweening()) {
                        followPath("NEESEESSESSEENNENNWWNNNWNNWWSSWSSWWNWWSSEE", 600);
                    }
                } else {
                    for (int i = 0; i < children.size(); i++) {
                        Critter prey = (Critter) children.elementAt(i);
                        if (!prey.isDead()) {
                            prey.setBehavior(1, world.player, 65536, 0);
                        }
                    }
                    // State 2 counts as dead and alerts neighbors; the item image then replaces
                    // the death sprite.
                    setState(2);
                    setImage(AssetCache.loadImage("corneil-item"));
                }
            }

            return;
        }

        timerDelay -= delta;
        attackCooldown -= delta;
        int sight = sightRange;
        if (panicking > 0) {
            panicking -= delta;
            // Nine times the squared range triples the sight radius.
            sight = 9*sight;
        }

        // While the player is shielded, the critter never bites; it only returns to idle once its
        // delay runs out.
        if (world.player.hasShield()) {
            if (timerDelay > 0 || animationState == 2) {
                return;
            }
            setState(1);
        } else {

            // Choose the next action
            if (timerDelay <= 0) {

                state = 1;
                // After each moving step, types with an idle time rest idleTime ms before deciding
                // again. Types with 0 decide at once.
                if (animationState == 3 && idleTime > 0) {
                    setState(1);
                    timerDelay = idleTime;
                    return;
                }

                // Recoil after being bumped
                else if (recoiling) {
                    // A recoil is used up by one action. Behavior 3 orbits instead of moving.
                    recoiling = false;
                    if (behavior == 3) {
                        state = 0;
                        orbitTarget();
                    } else {
                        // The recoil direction is jittered by up to an eighth of a turn each way.
                        heading += FixedMath.randomInt(-1024, 1024);
                        moveInDirection(heading);
                    }
                    return;
                }

                // Approach or lose the player
                else {
                    moveByDistance(sight);
                    return;
                }
            }

            // Wait until the next action frame
            else {

                // Bite the player when engaged and close enough
                if (!engaged || attackCooldown > 0 || distSqToPlayer() > attackRadius) { return; }
                world.player.chomp();
                attackCooldown = cooldown;
            }
        }
    }


    /** Starts an action, turning to face along it. */
    private void setAction(final Slider action) {
        setTween(action);

        // Clearing the action or being dead leaves the facing as it was.
        if (action != null && !isDead()) {
            facing = GameScreen.normalizeAngle(-action.getAngle());
        }
    }


    private void turnAwayFromPlayer() {
        // Half a turn is 4096 of the 8192 angle units. With player facing 1000 this gives 5096.
        facing = world.player.facing - 4096;
        facing &= 0x1fff;
    }


    /** Approach the player if seen. */
    private void moveByDistance(final long sight) {

        // Orbit instead of moving
        if (behavior == 3) {
            orbitTarget();
            return;
        }

        // If the target is out of range and was never seen, pause
        long dist;
        boolean detected;
        // Only tracking critters ever store lastTarget. The others pause whenever the target is
        // beyond sight.
        if (!(detected = (dist = distSqToTarget()) <= sight) && lastTarget == null) {
            pause();
            return;
        }

        // If the target is hidden, move towards the last position seen, or wander
        if (!(detected &= world.hasLineOfSight(x, y, target.x, target.y))) {
            // lastTarget is never cleared, so a tracking critter keeps heading for the last seen
            // spot after losing sight.
            if (lastTarget != null) {
                moveTowardPoint(lastTarget.x, lastTarget.y);
                return;
            }
            wander();
            return;
        }

        // If the critter can follow the target, make a note of its last known position
        if (trackTarget) {
            if (lastTarget == null) { lastTarget = new Point(); }
            lastTarget.x = target.x;
            lastTarget.y = target.y;
        }

        // Move to within attack range
        pursue(dist);
    }


    /** Moves the critter one step along a looping path of compass letters, keeping away from the player. */
    private void followPath(final String path, int rate) {

        // Hold still while the player is shielded
        if (world.player.hasShield()) {
            setState(1);
            setTween(new DelayEffect(100));
            return;
        }
        boolean abort = world.hasLineOfSight(x, y, target.x, target.y);
        if (!abort && children != null) {
            for (int i = 0; i < children.size(); i++) {
                Critter prey = (Critter) children.elementAt(i);
                if (!prey.isDead() && world.hasLineOfSight(prey.x, prey.y, target.x, target.y)) {
                    abort = true;
                    break;
                }
            }
        }
        // stuckCount is reset only when this critter or a living child sees the target. After 9
        // calls in a row without sight, every call just waits rate/2 until sight returns.
        if (!abort) {
            stuckCount++;
            if (stuckCount > 8) {
                setState(1);
                setTween(new DelayEffect(rate / 2));
                return;
            }
        } else { stuckCount = 0; }

        final long lastEncounter = 393216L;
        if (distSqToPlayer() >= lastEncounter*lastEncounter >> 16) {
            rate *= 2;
        }

        // Consider a step forward or backward along the path
        final int length = path.length();
        // This is the index one behind pathIndex; adding length keeps the modulo non-negative, so
        // with pathIndex 0 and length 50 it gives 49.
        final int nextIndex = (pathIndex + length - 1) % length;
        final int nextNextIndex = (pathIndex + 1) % length;
        final int d = 131072;
        int left = x, leftY = y;
        int right = x, rightY = y;
        switch (path.charAt(pathIndex)) {
            case 'W':
                left -= d;
                break;
            case 'N':
                leftY -= d;
                break;
            case 'E':
                left += d;
                break;
            case 'S':
                leftY += d;
                break;
        }
        // The signs are reversed here, so this undoes the previous letter and gives a step
        // backward along the path.
        switch (path.charAt(nextIndex)) {
            case 'W':
                right += d;
                break;
            case 'N':
                rightY += d;
                break;
            case 'E':
                right -= d;
                break;
            case 'S':
                rightY -= d;
                break;
        }

        long leftDist, rightDist;
        final long leftDx = left - world.player.x;
        final long leftDy = leftY - world.player.y;
        final long rightDx = right - world.player.x;
        final long rightDy = rightY - world.player.y;
        // This is a bias of (d/2)² in raw squared units, 2^32 for d = 131072, so the forward step
        // wins unless the backward step is clearly farther from the player. The cast makes d*d a
        // long multiplication.
        final long dist2 = (long) d*d/4;
        leftDist = leftDx*leftDx + leftDy*leftDy;
        rightDist = rightDx*rightDx + rightDy*rightDy;
        final long dist5 = (long) (2*d) * (2*d);
        // When both candidates are more than 2d from the player and their squared distances differ
        // by at most (2d)², neither side is better, so the critter waits 100 ms.
        if (leftDist > dist5 && rightDist > dist5 && Math.abs(leftDist - rightDist) <= dist5) {
            setState(1);
            setTween(new DelayEffect(100));
            return;
        }

        if (leftDist + dist2 > rightDist) {
            setAction(new Slider(x, y, left, leftY, rate));
            pathIndex = nextNextIndex;
        } else {
            setAction(new Slider(x, y, right, rightY, rate));
            pathIndex = nextIndex;
        }

        setState(3);
    }


    /** Pauses this monster. */
    private void pause() {
        if (behavior == 4 || behavior == 5) { wobble(); }
        else {
            setState(1);
            timerDelay = 100;
        }
    }


    /** Turns to a random direction and waits. */
    private void wander() {
        if (behavior == 4 || behavior == 5) { wobble(); }
        else {
            // This only turns the critter; it moves nothing but still waits a full cooldown.
            facing = FixedMath.randomInt(0, 8191);
            setAction(null);
            setState(3);
            timerDelay = cooldown;
        }
    }


    /** Bounces back and forth. */
    private void wobble() {
        if (behavior == 4) {
            // This cycles phase 0, 1, then -1, -2, then 0 again: two steps one way, then two steps
            // back. Behavior 4 steps at 2048 and 6144, behavior 5 at 0 and 4096.
            if (phase >= 0) {
                moveInDirection(2048);
                phase++;
                if (phase == 2) {
                    phase = -1;
                }
            } else {
                moveInDirection(6144);
                phase--;
                if (phase == -3) {
                    phase = 0;
                }
            }
        } else if (behavior == 5) {
            if (phase >= 0) {
                moveInDirection(0);
                phase++;
                if (phase == 2) {
                    phase = -1;
                }
            } else {
                moveInDirection(4096);
                phase--;
                if (phase == -3) {
                    phase = 0;
                }
            }
        }
    }


    /** Starts animating a step in the given direction at the default movement speed. */
    private void moveInDirection(final int direction) {
        // With no speed nothing moves, and timerDelay is left unchanged.
        if (speed == 0) { return; }

        int angle = direction & 0x1fff;
        int sx = x + FixedMath.multiplyFixed(speed, GameScreen.cosTable[angle]);
        int sy = y + FixedMath.multiplyFixed(speed, GameScreen.sinTable[angle]);
        setAction(new Slider(x, y, sx, sy, cooldown, shape));
        setState(3);
        timerDelay = cooldown;
    }


    /** Steps toward the given absolute position. */
    private void moveTowardPoint(final int x, final int y) {
        if (speed == 0) { return; }

        // The parameters shadow the fields, so this.x and this.y are the critter's own position.
        long dx = x - this.x, dy = y - this.y;
        long dist = (dx * dx + dy * dy) >> 16;
        // A zero distance means the critter is already at the point, so it waits 100 ms instead of
        // dividing by zero.
        if ((dist = FixedMath.sqrt(dist)) == 0) {
            setState(1);
            timerDelay = 100;
            return;
        }
        long s = speed;
        // Scales the offset to length speed: with an offset of (3, 4) units and speed 1, the step
        // is (0.6, 0.8).
        int sx = this.x + (int) FixedMath.multiplyDivide(s, dx, dist);
        int sy = this.y + (int) FixedMath.multiplyDivide(s, dy, dist);
        setAction(new Slider(this.x, this.y, sx, sy, cooldown, shape));
        setState(3);
        timerDelay = cooldown;
    }


    /** Approaches the target up to the configured range. */
    private void pursue(final long dist2) {
        long dist = FixedMath.sqrt(dist2);

        // Calculate direction to target
        int dx = target.x - x;
        int dy = target.y - y;
        long s = speed;
        boolean panicked = false;

        // Standing on the target, wait
        if (dist == 0) {
            setState(1);
            timerDelay = 100;
            return;
        }

        // Already at the desired range
        if (dist <= range && dist >= range - 16384) {

            // Shooters step sideways around the target
            if (behavior == 2) {
                if (FixedMath.chancePercent(25)) {
                    phase = -phase;
                }
                // Picks the angle so that a step of length speed stays on the circle of radius
                // dist: the chord makes acos(speed / 2·dist) with the radius. With speed and dist
                // both 1.0, that is a sixth of a turn.
                int angle = FixedMath.acos((int) FixedMath.divideFixed(speed, 2*dist));
                angle = GameScreen.normalizeAngle(angle);
                if (phase == -1) {
                    angle *= phase;
                }

                angle += 4096 - angleToTarget();
                moveInDirection(angle);
                return;
            }

            // Stop and turn
            setAction(null);
            turnAwayFromPlayer();
            setState(3);
            timerDelay = cooldown;
            return;
        }

        // Don't bother if the critter has no speed value
        if (speed == 0) {
            setState(1);
            timerDelay = 100;
            return;
        }
        if (speed <= 0) { return; }

        // Near the desired range, only cover the remaining distance
        if (dist < range + 16384) {
            // Closing the gap by dist - range + 8192 lands the step at range - 8192, the middle of
            // the accepted band. With range 65536 and dist 70000, s is 12656. When the critter is
            // too close, s is negative and the step backs away.
            s = dist - range + 8192;
            panicked = true;
        }
        else if (dist - s < range - 16384) {
            s = dist - range + 8192;
            panicked = true;
        } else if (dist + s > range && dist + s + 16384 <= range) {
            s = dist - range + 8192;
            panicked = true;
        }

        // Zigzag toward the target from afar
        int angle;
        // Behavior 6 zigzags only on a full step, not while closing to the range band.
        boolean stealthy = behavior == 6 && !panicked && dist > s;
        if (!stealthy) {
            angle = (int) FixedMath.multiplyDivide(s, dx, dist);
            dx = x + angle;
            angle = (int) FixedMath.multiplyDivide(s, dy, dist);
            dy = y + angle;
        } else {
            // The & applies after the additions, so the whole sum wraps into [0, 8192). The
            // phase*512 offset is a sixteenth of a turn, and flipping phase each step makes the
            // path zigzag. This depends on phase being -1 or 1.
            angle = 4096 - angleToTarget() + phase*512 & 0x1fff;
            dx = x + (int) FixedMath.multiplyFixed(s, GameScreen.cosTable[angle]);
            dy = y + (int) FixedMath.multiplyFixed(s, GameScreen.sinTable[angle]);
            phase = -phase;
        }

        // Slide to the calculated position
        setAction(new Slider(x, y, dx, dy, cooldown, shape));

        // Turn after adjusting the range
        if (panicked) {
            turnAwayFromPlayer();
        }

        setState(3);
        timerDelay = cooldown;
    }


    /** Circles the target at a fixed distance. */
    private void orbitTarget() {

        // If the target is a dead critter, follow the player
        if (target instanceof Critter && ((Critter) target).isDead()) {
            setBehavior(1, world.player, 65536, 0);
            return;
        }

        // Face along the player or the line from the target to the player
        if (target == world.player) {
            facing = world.player.facing + 4096;
        } else {
            facing = GameScreen.normalizeAngle(FixedMath.atan2(world.player.y - target.y, world.player.x - target.x));
        }
        int baseX = target.x, baseY = target.y;
        // phase acts here as an angle offset added before wrapping, not as a sign.
        int angle = facing + phase & 0x1fff;
        int posX = baseX + FixedMath.multiplyFixed(range, GameScreen.cosTable[angle]);
        int posY = baseY + FixedMath.multiplyFixed(range, GameScreen.sinTable[angle]);
        // Already at the orbit point, wait
        if (posX == x && posY == y) {
            setState(1);
            timerDelay = 50;
        } else {

            // Slide to the orbit point
            if (engaged) {
                setAction(new Slider(x, y, posX, posY, cooldown, shape));
                setState(3);
                timerDelay = cooldown;
                return;
            }

            // Jump straight to the orbit point until engaged
            else {
                setState(1);
                // Before engaging, the critter jumps straight onto the orbit point. A zero delay
                // plans again on the next frame.
                x = posX;
                y = posY;
                timerDelay = 0;
            }
        }

        // Engage when close to the player
        long dist2;
        // 65536 in squared form means within 1 unit of the player.
        if ((dist2 = distSqToPlayer()) < 65536L) {
            setAction(null);
            turnAwayFromPlayer();
            setState(3);
            timerDelay = cooldown;
            // This is set after setState, because setState clears engaged.
            engaged = true;
        }
    }


    /** Animates a dead corpse in-flight. */
    private void launchAtPlayer(final int delta) {

        // Launch again every half second
        timerDelay -= delta;
        if (timerDelay > 0) { return; }
        // Each jump lasts as long as the interval, so relaunches follow on smoothly.
        timerDelay = 500;

        // s = s0 + vt + at^2/2 for 0 <= t <= time
        int time = timerDelay;
        int s0 = 65536;
        int acceleration = 983040;
        // Speed starts at 1 unit/s and grows 15 units/s each second since death. The jump covers
        // v·0.5 s + 15·0.25/2 units: about 2.375 units when t = 0 and about 9.875 when t = 1000.
        // It is capped at 15 units.
        long v = s0 + (((long) acceleration * (long) deadTime) / 1000); // Speed grows with time since death
        int s = (int) ((((v * (long) time) / 1000) + ((((long) acceleration * (long) (timerDelay * timerDelay)) / 2) / 1000000)));
        final int max = 983040;
        if (s > max) { s = max; }

        // Jump towards the player
        int dx = world.player.x - x;
        int dy = world.player.y - y;
        int dist = FixedMath.sqrt(FixedMath.multiplyFixed(dx, dx) + FixedMath.multiplyFixed(dy, dy));
        dx = x + FixedMath.multiplyDivide(dx, s, dist);
        dy = y + FixedMath.multiplyDivide(dy, s, dist);

        setAction(new Slider(x, y, dx, dy, timerDelay));
    }


    /** Whether this critter is dead. */
    public final boolean isDead() {
        return animationState == 2;
    }


    /** Sets the animation state and picks the matching sprite. */
    public final void setState(final int state) {
        // Repeated calls with the same state are ignored except for 3. Every step therefore
        // rebuilds the sprite, which restarts the stretched one-shot animation.
        if (animationState == state && state != 3) { return; }
        animationState = state;

        // Trigger one-shot behavior
        if (state == 2) {
            alertNeighbors();

            this.state = 0;
            timerDelay = 0;
            deadTime = 0;
        }

        if (state != 3) {
            setAction(null);
        }

        // engaged is cleared on every state change, so only buildAnimation below can set it again.
        // That is why the check just after it can see a fresh engagement.
        engaged = false;
        Bitmap image = null;

        // Set the object's pose to one of up to four static directions
        if (slot == 243) {
            String name = "bernie-";
            String suffix = "";
            String direction = getDirectionName();
            // The right and back poses reuse a mirrored left pose; front uses idle.
            if (direction.equals("right") || direction.equals("back")) {
                direction = "left";
                suffix = ":mirror";
            } else if (direction.equals("front")) {
                direction = "idle";
            }
            image = AssetCache.loadImageVariant(name + direction, false, suffix);
        }

        // Mirror the sprite by facing
        else if (slot == 244) {
            String name = "corneil";
            String suffix = "";
            if (isFacingLeft()) {
                suffix = ":mirror";
            }
            image = AssetCache.loadImageVariant(name, false, suffix);
        }

        else if (slot == 240 || slot == 242) {
            image = buildAnimation("zosky", false);
        } else if (slot == 241) {
            image = buildAnimation("kaput", false);
        }

        // Play the monster's loop
        else {
            image = buildAnimation("pest", true);
            // A new engagement delays the first bite by half the cooldown.
            if (engaged) { attackCooldown = cooldown/2; }
        }

        setImage(image);
    }


    /** Returns the sprite for the current state.
        @param loop Whether to pick the sprite by the facing relative to the player. */
    private Bitmap buildAnimation(final String enemy, final boolean loop) {

        String suffix = "";
        String direction;
        switch (animationState) {
            case 2:
                direction = "dead";
                break;

            case 3:
                if (loop) {
                    direction = getDirectionName();
                    if (direction.equals("right")) {
                        direction = "left";
                        suffix = ":mirror";
                    }
                    // A pest facing front relative to the player while hunting the player becomes
                    // engaged.
                    if (enemy.equals("pest") && direction.equals("front") && target == world.player) { engaged = true; }
                } else {
                    direction = "left";
                    if (isFacingLeft()) {
                        suffix = ":mirror";
                    }
                }
                break;

            default:
                direction = "idle";
                break;
        }
        Bitmap image = AssetCache.loadImageVariant(enemy + "-" + direction, false, suffix);

        // Stretch a one-shot animation over one step
        if (animationState == 3 && image instanceof AnimatedSprite) {
            AnimatedSprite source;
            if (!(source = (AnimatedSprite) image).looping) {
                source = new AnimatedSprite(source);
                // Integer division can shorten the total slightly: 675 ms over 4 frames gives 168
                // ms each, 672 ms in all.
                source.setUniformDuration(cooldown / source.getFrameCount(), false);
                return source;
            }

            // Reuse the frame set if possible
            else {
                Bitmap existing;
                // Keeping the current sprite when it shares frames stops a looping walk from
                // restarting at every step.
                if (this.image instanceof AnimatedSprite && source.sharesFrames((AnimatedSprite) (existing = this.image))) {
                    return existing;
                }
            }
        }

        // Give this critter its own copy of the animation
        if (image instanceof AnimatedSprite) {
            return new AnimatedSprite((AnimatedSprite) image);
        }

        return image;
    }

    /** If the relative angle of this critter is less than half a turn. */
    private boolean isFacingLeft() {
        int angle;
        // Equal headings give 4096, which is not left.
        if ((angle = relativeAngle()) < 4096) {
            return true;
        }
        return false;
    }

    /** Returns this critter's heading relative to the player's, offset by half a turn. */
    private int relativeAngle() {
        return (facing - world.player.facing + 4096) & 0x1fff;
    }

    /** Returns a relative direction indicator based on whether the critter sits forward, right, back, or left of the player. */
    private String getDirectionName() {
        String direction = "front";
        int angle;
        // Relative angles [1024, 3072) are right, [3072, 5120) back, [5120, 7168) left, and the
        // rest front. Equal headings give 4096, which is back.
        if ((angle = relativeAngle()) >= 1024 && angle < 7168) {
            if (angle >= 1024 && angle < 3072) {
                direction = "right";
            } else if (angle >= 3072 && angle < 5120) {
                direction = "back";
            } else {
                direction = "left";
            }
        }

        return direction;
    }


    /** Returns true if this critter will respond to the colliding object. */
    public final boolean canCollideWith(final Actor player) {

        if (slot == 242 || slot == 244) {
            return false;
        }

        // A corpse only reacts to the player
        if (isDead()) {
            // The corpse hands itself to the player's own collision handler and never reacts
            // itself.
            if (player == world.player) { world.player.canCollideWith(this); }
            return false;
        }

        // No effect while orbiting
        if (behavior == 3) { return false; }

        // React to moving objects
        if (player.state != 0) {

            // Disregard some moves
            if (FixedMath.chancePercent(25)) {
                // A quarter of bumps from moving objects are ignored.
                return false;
            }

            // Recoil away from the other object
            setAction(null);
            // The first bump sets the direction away from the other object; later bumps keep it
            // until the recoil is used.
            if (!recoiling) {
                recoiling = true;
                heading = GameScreen.normalizeAngle(FixedMath.atan2(y - player.y, x - player.x));
            }
        }

        return true;
    }


    /** Causes this critter to flee in the direction of travel. Do not recoil if already recoiling. */
    public final void onTick(final int direction) {

        if (isDead()) { return; }

        // Fleeing from player
        setAction(null);
        // The current action is cleared even when the critter is already recoiling.
        if (recoiling) { return; }

        recoiling = true;
        heading = -1;
        // Bit 4 gives angle 0 and bit 8 gives 4096. Bits 2 and 1 turn that toward 7168/5120/6144
        // or 1024/3072/2048. With no bits set, the critter heads opposite its facing.
        if ((direction & 4) != 0) {
            heading = 0;
        } else if ((direction & 8) != 0) {
            heading = 4096;
        }
        if ((direction & 2) != 0) {
            if (heading == 0) {
                heading = 7168;
            } else if (heading == 4096) {
                heading = 5120;
            } else {
                heading = 6144;
            }
        } else if ((direction & 1) != 0) {
            if (heading == 0) {
                heading = 1024;
            } else if (heading == 4096) {
                heading = 3072;
            } else {
                heading = 2048;
            }
        }
        if (heading == -1) {
            // This is not masked here; moveInDirection wraps it.
            heading = facing + 4096;
        }
    }

}
