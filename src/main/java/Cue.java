/*
 * Time-driven cut-scene actions: each Cue counts down its own delay as update(dt) is called, then
 * performs one action chosen by its kind. The actions include running a tween on an actor,
 * changing a tile, setting a critter's behavior, starting a Lever, firing the player's weapon,
 * playing a sound and showing text. Static builders create many cues at fixed offsets and either
 * append them to map.effects, store them as map.pendingMessages, or return them in a Vector from
 * buildScene. Delays are in the same units as dt and each cue counts from its own first update, so
 * a scene's offsets line up only if all its cues start receiving updates together. Tween cues save
 * the actor's state when built and put it back when the tween stops.
 */
import java.util.Vector;

/**
 * A unit of a CutScene, a moment within or surrounding a Scene.
 */
public final class Cue extends UpdatableNode {
    /**
     * Selects both the action and the timing path: LEVEL_STATE and RESTORE have their own handling
     * in update, and the other kinds act once through takeNext. A value outside the constants
     * below never acts, because takeNext's default returns, but it still counts down and finishes.
     */
    private final int kind;

    /** Associated object, if needed */
    private final Object target;

    /** Associated data, if needed */
    private final Object payload;

    /** Time remaining before taking action */
    private int delay;

    /**
     * Actor state saved for Cue.LEVEL_STATE
     */
    private int savedState;


    /* Definitions of the different kinds of actions */
    /** Run a tween on a Sprite, then restore its state */
    static final int LEVEL_STATE = -1;
    /** Hand an Actor to the map's object updater */
    static final int RESTORE = -2;
    /** Play a sound */
    static final int DELAY = 0;
    /** Set the kind and layer of a map tile */
    static final int POS = 1;
    /** Set the behavior of a Critter */
    static final int SPAWN = 2;
    /** Give an Actor a new image */
    static final int ANIMATE = 3;
    /** Start a Lever on the map */
    static final int JUMP = 4;
    /** Fire the player's weapon */
    static final int NEXT_SPAWN = 5;
    /** Show a line of text */
    static final int SET_FRAME = 6;


    /** Initialize a cue of any kind */
    private Cue(int myKind, Object myTarget, Object myPayload, int when) {
        // The payload layout depends on kind: a Tween for LEVEL_STATE, an Actor for RESTORE, a
        // sound object for DELAY, int[] for POS and JUMP, Object[] for SPAWN, a Bitmap for ANIMATE
        // and a String for SET_FRAME. update and takeNext cast it back without checking, so a
        // mismatched payload throws ClassCastException when the cue acts.
        kind = myKind;
        target = myTarget;
        payload = myPayload;
        delay = when;
        // The state is saved here at construction, not when the tween starts, so any state change
        // between building the scene and the end of the tween is overwritten by this value. The
        // target must be an Actor at run time for this cast to succeed.
        if (kind == LEVEL_STATE)
            savedState = ((Actor) target).state;
    }

    /**
     * Create and initialize a LEVEL_STATE cue. When the tween is done, the
     * Sprite gets back the state it had when the cue was made.
     */
    private static Cue forLevelState(Sprite target, Tween tween, int when) {
        // The Sprite is stored as the target, and both the constructor and update cast it to
        // Actor.
        return new Cue(LEVEL_STATE, target, tween, when);
    }

    /** Create a DELAY cue */
    public static Cue delay(Object sound, int when) {
        // Has no target; when the delay runs out, takeNext passes the payload to Sound.play.
        return new Cue(DELAY, null, sound, when);
    }

    /**
     * Make a POS cue.
     */
    private static Cue forPosition(SceneNode target, int x, int y, int delay) {
        // takeNext writes the first int to the node's kind and the second to its layer, so callers
        // pass those two values in that order.
        return new Cue(POS, target, new int[] {x, y}, delay);
    }

    /** Create a SPAWN cue */
    private static Cue forSpawn(
            Critter target, int type, Actor tracking,
            int distance, int facing, int delay) {
        // Boxed into an Object[] in the order type, tracking actor, distance, facing; takeNext
        // unboxes them in the same order into setBehavior.
        return new Cue(SPAWN, target, new Object[] {new Integer(type),
                tracking, new Integer(distance), new Integer(facing)}, delay);
    }

    /** Create an ANIMATE cue */
    private static Cue forDialogue(Actor target, Bitmap nextImage, int when) {
        // When it fires, the actor gets nextImage unless it is a dead Critter.
        return new Cue(ANIMATE, target, nextImage, when);
    }

    /**
     * Create a JUMP cue.
     */
    private static Cue forMovement(
            GameMap currentMap, int dx, int dy, int angle, int delay) {
        // When takeNext builds the Lever, the three ints become its two coordinates and its last
        // argument, and the Lever also receives true.
        return new Cue(JUMP, currentMap, new int[] {dx, dy, angle}, delay);
    }

    /** Make a NEXT_SPAWN cue. */
    private static Cue forSpawnSequence(GameMap currentMap, int delay) {
        // Carries no payload: the shot, aim and sound are all read from the map's player when the
        // cue fires, not when it is built.
        return new Cue(NEXT_SPAWN, currentMap, null, delay);
    }

    /** Create a RESTORE cue */
    private static Cue forRestore(
            GameMap currentMap, Actor th, int delay) {
        // The actor is moved through the map's object updater; see update for why this kind lasts
        // longer than the others.
        return new Cue(RESTORE, currentMap, th, delay);
    }

    /** Create a SET_FRAME cue */
    private static Cue forAnimation(GameMap currentMap, String nextFrame, int when) {
        // When it fires, the string is passed to the player's screen showMessage with a second
        // argument of 0.
        return new Cue(SET_FRAME, currentMap, nextFrame, when);
    }


    /** Test whether this cue has expired */
    public final boolean isFinished() {
        // A tween cue ends when its Critter is dead or its tween is not running; delay is not
        // consulted for this kind.
        if (kind == LEVEL_STATE) {
            Actor actor = (Actor) target;
            if (actor instanceof Critter && ((Critter) actor).isDead())
                return true;
            if (!((Tween) payload).isRunning())
                return true;
            return false;
        } else if (kind == RESTORE) {
            if (delay < -1600)
                return true;
            return false;
        }
        // The other kinds finish once delay is negative, which firing forces by setting it to -1.
        if (delay < 0) return true;
        return false;
    }

    /**
     * Check whether it is time for this event's turn, and if so take it.
     */
    public final void update(int dt) {
        // Finished cues return at once, so calls after the end are ignored.
        if (isFinished())
            return;
        if (kind == LEVEL_STATE) {
            Actor actor = (Actor) target;
            Tween tween = (Tween) payload;
            if (actor instanceof Critter && ((Critter) actor).isDead()) return;
            // A negative delay means the tween has already started, so each call advances it by
            // dt.
            if (delay < 0) {
                tween.advance(dt);
            } else {
                delay -= dt;
                // Example: with delay 600 and dt 250, the third call leaves delay at -150. The
                // tween then starts, is advanced by the 150 overshoot so its timing does not
                // depend on frame size, and delay becomes -1 to mark it as started.
                if (delay <= 0) {
                    // The actor's state is cleared to 0 for the length of the tween; savedState is
                    // put back below.
                    actor.state = 0;
                    tween.start(actor);
                    tween.advance(-delay);
                    delay = -1;
                }
            }
            // Checked again after advancing, so the state is restored on the same call in which
            // the tween stops; otherwise the early return on the next call would skip the restore.
            if (isFinished()) {
                actor.state = savedState;
            }
        } else if (kind == RESTORE) {
            GameMap map = (GameMap) target;
            Actor actor = (Actor) payload;
            // After firing, delay serves as a negative elapsed-time counter for isFinished, and
            // the actor is moved by each dt.
            if (delay < 0) {
                delay -= dt;
                map.objectUpdater.moveObject(actor, dt);
            } else {
                delay -= dt;
                // Example: delay 2500 with dt 100 fires on the 25th call with no overshoot. Then
                // 16 more calls take delay from -1 to -1601, each moving the actor by 100, before
                // isFinished ends the cue.
                if (delay <= 0) {
                    // The actor is placed in result when the cue fires, and the overshoot is
                    // passed to moveObject so the first move covers the time past the deadline.
                    result = actor;
                    map.objectUpdater.moveObject(actor, -delay);
                    delay = -1;
                }
            }
        } else {
            // takeNext runs on the call that brings delay to zero or below, so a delay of 0 fires
            // on the first update; delay -1 then marks the cue finished.
            delay -= dt;
            if (delay <= 0) {
                takeNext();
                delay = -1;
            }
        }
    }

    /**
     * Take the next action.
     */
    private void takeNext() {
        // Casts target and payload back to the types their builder stored; each branch performs
        // one action and returns.
        switch (kind) {
        case DELAY:
            Sound.play(payload);
            return;
        case POS:
            SceneNode node = (SceneNode) target;
            int[] data = (int[]) payload;
            node.kind = data[0];
            node.layer = data[1];
            return;
        case SPAWN:
            Critter critter = (Critter) target;
            // A dead Critter keeps its behavior, but the cue still ends because update sets delay
            // to -1 after this returns.
            if (critter.isDead()) return;
            Object[] behaviorArgs = (Object[]) payload;
            critter.setBehavior(
                    ((Integer) behaviorArgs[0]).intValue(), (Actor) behaviorArgs[1],
                    ((Integer) behaviorArgs[2]).intValue(), ((Integer) behaviorArgs[3]).intValue());
            return;
        case ANIMATE:
            Actor actor = (Actor) target;
            if (actor instanceof Critter && ((Critter) actor).isDead()) return;
            actor.setImage((Bitmap) payload);
            return;
        case JUMP:
            GameMap map = (GameMap) target;
            // The new Lever is stored in next; it is not added to any list here.
            next = new Lever(map, ((int[]) payload)[0], ((int[]) payload)[1],
                    true, ((int[]) payload)[2]);
            return;
        case NEXT_SPAWN:
            map = (GameMap) target;
            // The angle is read before screen.updateTrack() so the shot uses the aim from before the
            // reset.
            int angle = map.player.screen.getRayAngle(map.player.weapon.x);
            // The value launchShot returns is wrapped in a RESTORE cue with delay 0 and stored in
            // next, so that cue acts on its first update.
            next = forRestore(map, map.player.weapon.launchShot(
                    map.player.x, map.player.y, angle, true), 0);
            map.player.screen.updateTrack();
            Sound.play(map.player.fireSound);
            return;
        case SET_FRAME:
            map = (GameMap) target;
            String frame = (String) payload;
            map.player.screen.showMessage(frame, 0);
            return;
        default:
            return;
        }
    }

    /**
     * Add the Pest Wall cut scene to the given map.
     */
    public static void queuePestWall(GameMap map, int tileX, int tileY) {
        // Abort if the map lacks expected characteristics
        SceneNode sw = map.getTile(tileX + 6, tileY);
        SceneNode nw = map.getTile(tileX, tileY + 6);
        SceneNode ne = map.getTile(tileX, tileY - 6);
        // All three probed tiles must exist and block, otherwise nothing is queued. They are six
        // tiles toward larger x, and six tiles each way along y.
        if (!(sw != null && sw.isBlocking() &&
              nw != null && nw.isBlocking() &&
              ne != null && ne.isBlocking()))
            return;

        // Actually add the scene ...
        Vector effects = map.effects;
        // These cues go straight into map.effects rather than into a returned vector. Each probed
        // tile gets a Lever at 200, with last argument 0x07d0.
        effects.addElement(forMovement(map, tileX + 6, tileY, 0x07d0, 200));
        effects.addElement(forMovement(map, tileX, tileY + 6, 0x07d0, 200));
        effects.addElement(forMovement(map, tileX, tileY - 6, 0x07d0, 200));
        // Objects 160 to 165 must be Critters on the map, because their positions are read while
        // the sliders are built.
        Critter[] pests = new Critter[6];
        for (int i = 0; i < pests.length; i++) {
            // Each pest gets behavior 1 tracking the player at 1600. The image changes and slides
            // start earlier, at 600 (0x0258).
            pests[i] = (Critter) map.findObject(4, 160 + i);
            effects.addElement(
                    forSpawn(pests[i], 1, map.player, 0x10000, 0, 1600));
        }

        // The pests are paired. Pests 0 and 1 get a mirrored image and slide three units (0x30000
        // in 16.16) toward larger y. Pests 2 and 3 slide toward smaller y. Pests 4 and 5 get the
        // front image and slide toward smaller x.
        effects.addElement(forDialogue(pests[0], AssetCache.loadMirroredImage("pest-left"), 600));
        effects.addElement(forDialogue(pests[1], AssetCache.loadMirroredImage("pest-left"), 600));
        // Start points are read now, when the scene is built, not when the slide begins.
        effects.addElement(forLevelState(pests[0], new Slider(
                pests[0].x, pests[0].y,
                pests[0].x, pests[0].y + 0x30000, 0x03e8), 0x0258));
        effects.addElement(forLevelState(pests[1], new Slider(
                pests[1].x, pests[1].y,
                pests[1].x, pests[1].y + 0x30000, 0x03e8), 0x0258));

        effects.addElement(forDialogue(pests[2], AssetCache.loadImage("pest-left"), 600));
        effects.addElement(forDialogue(pests[3], AssetCache.loadImage("pest-left"), 600));
        effects.addElement(forLevelState(pests[2], new Slider(
                pests[2].x, pests[2].y,
                pests[2].x, pests[2].y - 0x30000, 0x03e8), 0x0258));
        effects.addElement(forLevelState(pests[3], new Slider(
                pests[3].x, pests[3].y,
                pests[3].x, pests[3].y - 0x30000, 0x03e8), 0x0258));

        effects.addElement(forDialogue(pests[4], AssetCache.loadImage("pest-front"), 600));
        effects.addElement(forDialogue(pests[5], AssetCache.loadImage("pest-front"), 600));
        effects.addElement(forLevelState(pests[4], new Slider(
                pests[4].x, pests[4].y,
                pests[4].x - 0x30000, pests[4].y, 0x03e8), 0x0258));
        effects.addElement(forLevelState(pests[5], new Slider(
                pests[5].x, pests[5].y,
                pests[5].x - 0x30000, pests[5].y, 0x03e8), 0x0258));
    }

    /**
     * Add the Pest Line cut scene to the given map.
     */
    public static void queuePestLine(GameMap map, int tileX, int tileY) {
        // Abort if the map lacks expected characteristics
        SceneNode west = map.getTile(tileX - 4, tileY);
        // Probes four tiles toward smaller x and four toward smaller y; both must exist and block,
        // or nothing is queued.
        SceneNode south = map.getTile(tileX, tileY - 4);
        if (!(west != null && west.isBlocking() &&
              south != null && south.isBlocking()))
            return;

        // Actually add the scene ...
        Vector effects = map.effects;
        // Both probed tiles get a Lever at 200.
        effects.addElement(forMovement(map, tileX - 4, tileY, 0x07d0, 200));
        effects.addElement(forMovement(map, tileX, tileY - 4, 0x07d0, 200));
        // dx is the three-unit slide length, used for both slide directions.
        int dx = 0x30000;
        Critter[] pests = new Critter[4];
        for (int i = 0; i < pests.length; i++) {
            // Pests 168 to 171 are used. The first two slide toward larger y and the other two
            // toward larger x, all from 600, and each gets behavior 1 tracking the player at 1500.
            pests[i] = (Critter) map.findObject(4, 168 + i);
            effects.addElement(forDialogue(pests[i], AssetCache.loadImage("pest-front"), 600));

            effects.addElement(forSpawn(pests[i], 1, map.player, 0x10000, 0, 1500));
            if (i < 2)
                effects.addElement(forLevelState(pests[i], new Slider(
                        pests[i].x, pests[i].y,
                        pests[i].x, pests[i].y + dx, 0x03e8), 0x0258));
            else
                effects.addElement(forLevelState(pests[i], new Slider(
                        pests[i].x, pests[i].y,
                        pests[i].x + dx, pests[i].y, 0x03e8), 0x0258));
        }
    }

    /**
     * Add Bernie's handing out a candy bar scene to the given map.
     */
    public static void queueBernieScene(
            GameMap map, Critter bernie) {
        // Stops the player's motion before the scripted slide and turn take over.
        map.player.resetMotion();
        Vector effects = new Vector();
        // The cues go into a fresh vector stored as map.pendingMessages, replacing whatever vector
        // it held. Because this is the same vector filled below, the map sees every cue added
        // after this line.
        map.pendingMessages = effects;
        // The integer part of Bernie's 16.16 position, used as tile coordinates for the tile
        // change at the end.
        int rx = bernie.x >> 16;
        int ry = bernie.y >> 16;
        // This is 1.5 units in 16.16; the player's slide ends this far short of Bernie on both
        // axes.
        int distance = 0x18000;

        // The move and the turn both start at 500, and each cue saves and restores the player's
        // state on its own.
        effects.addElement(forLevelState(map.player, new Slider(
                map.player.x, map.player.y, bernie.x - distance, bernie.y - distance, 0x3e8,
                Tween.easeInOut), 500));
        effects.addElement(forLevelState(map.player, new WrapRangeSetter(
                map.player.facing, -0x0400, 0x3e8, Tween.easeInOut), 500));

        effects.addElement(forDialogue(bernie, AssetCache.loadImage("bernie-idle"), 2000));

        // The candy is placed 0x6000, three eighths of a unit, above Bernie. It is handled only
        // through the RESTORE cue at 2500, which moves it through map.objectUpdater for about 1600
        // more.
        Actor candy = new Actor(1, bernie.x, bernie.y - 0x6000);
        candy.setImage(AssetCache.loadImage("candy"));
        effects.addElement(forRestore(map, candy, 2500));
        try {
            // If loading the sound throws, only this cue is left out and the rest of the scene is
            // unaffected.
            effects.addElement(delay(Sound.load("winner.au"), 2500));
        } catch (Exception ignored) { }

        effects.addElement(forDialogue(bernie, AssetCache.loadImage("bernie-happy"), 3000));
        // A zero-distance slide of 100 on the candy at 4500. Through LEVEL_STATE, the candy's
        // state is 0 while the slide runs and then returns to the value it had at build time.
        effects.addElement(forLevelState(candy, new Slider(
                0, 0, 0, 0, 100), 4500));
        effects.addElement(forDialogue(bernie, AssetCache.loadImage("bernie-idle"), 4500));
        effects.addElement(forDialogue(bernie, AssetCache.loadImage("bernie-walk"), 5000));
        effects.addElement(forLevelState(bernie, new Slider(
                bernie.x, bernie.y, bernie.x, bernie.y + 0x10000, 0x5dc), 5000));
        // At 5500 the tile one to the right of Bernie (rx + 1) gets kind 2 and layer 0, following
        // the POS payload order.
        effects.addElement(forPosition(
                map.getTile(rx + 1, ry), 2, 0, 5500));
    }

    /**
     * Build the cut scene with the given id, or return null for an
     * unknown id.
     */
    public static Vector buildScene(
            int sceneId, GameMap map, int tileX, int tileY) {
        // The builders add their cues to result, except the pest-wave sweeps, which go to
        // map.effects.
        Vector result = new Vector();
        switch (sceneId) {
        case 1:
            addZoskyScene(result, map, tileX, tileY);
            break;
        case 2:
            addZoskyFlee(result, map, tileX, tileY);
            break;
        case 3:
            addPestRing(result, map, tileX, tileY);
            break;
        case 4:
            addPestWaves(result, map, tileX, tileY);
            break;
        case 5:
            addSpinnerRing(result, map, tileX, tileY);
            break;
        default:
            // For an unknown id there is no player reset and no hint cue.
            return null;
        }

        // Runs after the builder, so the builders have already read the player's position and
        // facing when this is called.
        map.player.resetMotion();

        // Appended last with delay 0, this fires on the first update. DialogueText.hintLines must have
        // an entry for every id from 1 to 5.
        result.addElement(forAnimation(
                map, DialogueText.hintLines[sceneId], 0));
        return result;
    }

    /** Move the player one step along a path and change the tile there. */
    private static void addPatrolPath(
            Vector effects, GameMap map, int tileX, int tileY,
            int dx, int dy, int length, int id) {
        // The centre of the tile in 16.16: the tile index in the high bits plus half a unit
        // (0x8000). For example, tileX 3 gives 0x38000.
        int x = 0x8000 + (tileX << 16);
        int y = 0x8000 + (tileY << 16);
        // The player is turned to face along the step, for example (1, 0) or (-1, 0), using atan2
        // normalized by the screen.
        int facing = GameScreen.normalizeAngle(FixedMath.atan2(dy, dx));
        int time = 500;
        // From 500, the player slides from its current position to the tile centre and turns
        // toward the step, both with a last argument of 500.
        effects.addElement(forLevelState(map.player, new Slider(
                map.player.x, map.player.y, x, y, 500), 500));
        effects.addElement(forLevelState(map.player, new WrapRangeSetter(
                map.player.facing, facing, 500), 500));
        // A Lever starts on the next tile at 500, with a last argument of 1000.
        effects.addElement(forMovement(
                map, tileX + dx, tileY + dy, 1000, time));
        time += 500;
        // At 1000 the player slides two units (0x20000) along the step. At 2000 the stepped-on
        // tile gets length as its kind and id as its layer.
        effects.addElement(forLevelState(map.player, new Slider(
                x, y, x + 0x20000 * dx, y + 0x20000 * dy, 1000), time));
        time += 1000;
        effects.addElement(forPosition(map.getTile(
                tileX + dx, tileY + dy), length, id, time));
    }

    /** Add the Zosky and Kaput scene to the given vector. */
    private static void addZoskyScene(
            Vector result, GameMap map, int tileX, int tileY) {
        // The scene ends 11 tiles toward larger x. The walk and the final tile change both use
        // length 10 and id 241.
        int endTileX = tileX + 11, endTileY = tileY;
        int length = 10, id = 241;
        int originX = 0x8000 + (tileX << 16);
        int originY = 0x8000 + (tileY << 16);

        // Zosky is read as a plain Actor, and Kaput and pests 160 to 169 as Critters. All of them
        // must exist, because their positions are read below.
        Actor zosky = map.findObject(4, 240);
        Critter kaput = (Critter) map.findObject(4, 241);
        Critter[] pests = new Critter[10];
        for (int i = 0; i < pests.length; i++) {
            pests[i] = (Critter) map.findObject(
                    4, 160 + i);
        }

        addPatrolPath(result, map, tileX, tileY, 1, 0, length, id);
        // After the walk, Zosky looks scared at 2000, then turns and slides to the end tile from
        // 2500. Meanwhile the player turns at 1500 and 2500 and fires at 2000, 3000 and 4000.
        result.addElement(forDialogue(zosky, AssetCache.loadImage("zosky-scared"), 2000));

        int endX = 0x8000 + (endTileX << 16);
        int endY = 0x8000 + (endTileY << 16);
        result.addElement(forDialogue(zosky, 
                AssetCache.loadImage("zosky-left"), 2500));
        result.addElement(forLevelState(zosky, new Slider(
                zosky.x, zosky.y, endX, endY, 1500), 2500));
        result.addElement(forLevelState(map.player, new WrapRangeSetter(
                0, -0x02aa, 500), 1500));
        result.addElement(forSpawnSequence(map, 2000));

        result.addElement(forLevelState(map.player, new WrapRangeSetter(
                -0x02aa, 0x5b, 1000), 2500));
        result.addElement(forSpawnSequence(map, 3000));
        result.addElement(forSpawnSequence(map, 4000));

        // At 4000 a Lever starts at the end tile and Zosky steps two units on. At 4250 he takes a
        // mirrored image and moves two units down, and the end tile changes at 5000.
        result.addElement(forMovement(map, endTileX, endTileY, 0x03e8, 4000));
        result.addElement(forLevelState(zosky, new Slider(
                endX, endY, endX + 0x20000, endY, 250), 4000));
        result.addElement(forDialogue(zosky, AssetCache.loadMirroredImage("zosky-left"), 4250));
        result.addElement(forLevelState(zosky, new Slider(
                endX + 0x20000, endY, endX + 0x20000, endY + 0x20000, 500), 4250));
        result.addElement(forPosition(
                map.getTile(endTileX, endTileY), length, id, 5000));

        // Kaput walks over
        result.addElement(forDialogue(kaput, AssetCache.loadImage("kaput-what-the"), 4000));
        // Kaput walks to five units past the origin from 5000, pauses at 6500, walks two more
        // units from 7500 and idles at 8500.
        result.addElement(forDialogue(kaput, AssetCache.loadMirroredImage("kaput-left"), 5000));
        result.addElement(forLevelState(kaput, new Slider(
                kaput.x, kaput.y, originX + 0x50000, originY, 1500), 5000));
        result.addElement(forDialogue(kaput, AssetCache.loadMirroredImage("kaput-idle"), 6500));
        result.addElement(forDialogue(kaput, AssetCache.loadImage("kaput-left"), 7500));
        result.addElement(forLevelState(kaput, new Slider(
                originX + 0x50000, originY, originX + 0x70000, originY, 1000), 7500));
        result.addElement(forDialogue(kaput, AssetCache.loadImage("kaput-idle"), 8500));

        // Line up the pests
        final int small = 0x4000;
        // Pests 0 to 3 slide in pairs to points 6.5 and 6 units past the origin, a quarter unit
        // (small) either side of the origin row; odd indices get mirrored images.
        result.addElement(forDialogue(pests[0], AssetCache.loadImage("pest-left"), 7500));
        result.addElement(forDialogue(pests[1], AssetCache.loadMirroredImage("pest-left"), 7500));
        result.addElement(forDialogue(pests[2], AssetCache.loadImage("pest-left"), 7500));
        result.addElement(forDialogue(pests[3], AssetCache.loadMirroredImage("pest-left"), 7500));
        result.addElement(forLevelState(pests[0], new Slider(
                pests[0].x, pests[0].y, originX + 0x68000, originY + small, 1000), 7500));
        result.addElement(forLevelState(pests[1], new Slider(
                pests[1].x, pests[1].y, originX + 0x68000, originY - small, 1000), 7500));
        result.addElement(forLevelState(pests[2], new Slider(
                pests[2].x, pests[2].y, originX + 0x60000, originY + small, 1000), 7500));
        result.addElement(forLevelState(pests[3], new Slider(
                pests[3].x, pests[3].y, originX + 0x60000, originY - small, 1000), 7500));

        for (int i = 0; i < 4; i++)
            result.addElement(forDialogue(pests[i], AssetCache.loadImage("pest-idle"), 8500));

        // At 8500 the four lined-up pests get behavior 3 on Kaput, with distances 0x10000 or
        // 0x18000 and paired facings of opposite sign. Pests 4 to 9 get behavior 1 on the player,
        // and Kaput gets behavior 2 on the player.
        result.addElement(forSpawn(
                pests[0], 3, kaput, 0x10000, -0x0155, 8500));
        result.addElement(forSpawn(
                pests[1], 3, kaput, 0x10000, 0x0155, 8500));
        result.addElement(forSpawn(
                pests[2], 3, kaput, 0x18000, -0xe3, 8500));
        result.addElement(forSpawn(
                pests[3], 3, kaput, 0x18000, 0xe3, 8500));
        for (int i = 4; i < pests.length; i++) {
            result.addElement(forSpawn(
                    pests[i], 1, map.player, 0x10000, 0, 8500));
        }
        result.addElement(forSpawn(
                kaput, 2, map.player, 0x40000, 0, 8500));
    }

    /**
     * Add Zosky's flight to the given vector.
     */
    private static void addZoskyFlee(Vector result, GameMap map, int tileX, int tileY) {
        // The number 242 serves both as Zosky's object id below and as the layer written at the
        // end of the walk.
        int length = 10, id = 242;

        Critter zosky = (Critter) map.findObject(4, 242);

        addPatrolPath(result, map, tileX, tileY, 1, 0, length, id);

        int time;

        // The player turns from 0 to -0x02aa at 0x5dc (1500), then from -0x02aa to 0x0400 at 0x8ca
        // (2250), and fires once at 0x0d48 (3400).
        result.addElement(forLevelState(map.player, new WrapRangeSetter(
                0, -0x02aa, 0x1f4), 0x5dc));
        result.addElement(forLevelState(map.player, new WrapRangeSetter(
                -0x02aa, 0x0400, 0x2ee), 0x8ca));
        result.addElement(forSpawnSequence(map, 0x0d48));
        result.addElement(forDialogue(zosky, 
                AssetCache.loadImage("zosky-scared"), 0xbb8));
        time = 0xdac; //3500
        result.addElement(forDialogue(zosky, 
                AssetCache.loadImage("zosky-left"), time));
        // Zosky moves two units toward smaller y with last argument 0xfa (250). At 3750 a slide
        // with last argument 1 moves him one unit toward smaller x and two more toward smaller y,
        // and behavior -1 is set at the same time.
        result.addElement(forLevelState(zosky, new Slider(
                zosky.x, zosky.y, zosky.x, zosky.y - 0x20000, 0xfa), time));
        time += 250;
        result.addElement(forLevelState(zosky, new Slider(
                zosky.x, zosky.y - 0x20000, zosky.x - 0x10000, zosky.y - 0x40000, 1), time));
        result.addElement(forSpawn(
                zosky, -1, map.player, 0x10000, 0, time));
    }

    /**
     * Add the pests moving around the reward to the given vector.
     */
    private static void addPestRing(Vector result, GameMap map, int tileX, int tileY) {
        int length = 3, id = 2;

        // The actor found by findObject(1, 2) is the one all eight pests track.
        Actor candy = map.findObject(1, 2);
        // The walk goes one tile toward smaller x and writes kind 3 and layer 2.
        addPatrolPath(result, map, tileX, tileY,
                -1, 0, length, id);

        for (int i = 0; i < 8; i++) {
            Critter pest = (Critter) map.findObject(
                    4, 160 + i);
            // Delay 0 makes each behavior change fire on the first update. Facings step by
            // -0x0400, so pest 160 gets 0 and pest 167 gets -7168.
            result.addElement(forSpawn(
                    pest, 2,
                    candy, 0x10000, -0x0400 * i, 0));
        }
    }

    /**
     * Add the complex pest attack to the given vector.
     */
    private static void addPestWaves(Vector result, GameMap map, int tileX, int tileY) {
        // The layer written by the walk and by the two extra tile changes is 64 plus the player's
        // ammo, read at build time.
        int length = 11, id = 64 + map.player.getAmmo();

        int time = 500;
        int shortStep = 500;
        addPatrolPath(result, map, tileX, tileY, -1, 0, length, id);

        // time goes 1000, 1750, 3000, each step adding the previous setter's last argument. The
        // turns 4096 to 5120 to 3072 to 3527 therefore run back to back.
        time += shortStep;
        result.addElement(forLevelState(map.player, new WrapRangeSetter(
                4096, 0x1400, 0x2ee), time));
        time += 0x2ee;
        result.addElement(forLevelState(map.player, new WrapRangeSetter(
                5120, 3072, 0x4e2), time));

        time += 0x4e2;
        result.addElement(forLevelState(map.player, new WrapRangeSetter(
                3072, 3527, shortStep), time));
        // Two more tiles, at (tileX - 11, tileY) and (tileX - 15, tileY - 7), change at 2000.
        result.addElement(forPosition(
                map.getTile(tileX - 11, tileY), length, id, 2000));
        result.addElement(forPosition(
                map.getTile(tileX - 15, tileY - 7), length, id, 2000));

        // Send pests along the walls in waves
        Vector effects = map.effects;
        // The sweeps go to map.effects, not result, and ids come in pairs sharing a length. Ids
        // 160 to 167 step toward smaller x from 1500, and 168 to 175 toward larger x from 2250.
        // Ids 176 to 191 step along y, with a final x offset of 3, from 5500. Ids 192 to 223 step
        // along x, with a final y offset of -3, from 8000 or 8750, with lengths up to 8.
        addPestSweep(effects, map, 160, 1, -1, 0,
                0, 3, 1500);
        addPestSweep(effects, map, 161, 1, -1, 0,
                0, 3, 1500);
        addPestSweep(effects, map, 162, 2, -1, 0,
                0, 3, 1500);
        addPestSweep(effects, map, 163, 2, -1, 0,
                0, 3, 1500);
        addPestSweep(effects, map, 164, 3, -1, 0,
                0, 3, 1500);
        addPestSweep(effects, map, 165, 3, -1, 0,
                0, 3, 1500);
        addPestSweep(effects, map, 166, 4, -1, 0,
                0, 3, 1500);
        addPestSweep(effects, map, 167, 4, -1, 0,
                0, 3, 1500);

        addPestSweep(effects, map, 168, 1, 1, 0,
                0, 3, 2250);
        addPestSweep(effects, map, 169, 1, 1, 0,
                0, 3, 2250);
        addPestSweep(effects, map, 170, 2, 1, 0,
                0, 3, 2250);
        addPestSweep(effects, map, 171, 2, 1, 0,
                0, 3, 2250);
        addPestSweep(effects, map, 172, 3, 1, 0,
                0, 3, 2250);
        addPestSweep(effects, map, 173, 3, 1, 0,
                0, 3, 2250);
        addPestSweep(effects, map, 174, 4, 1, 0,
                0, 3, 2250);
        addPestSweep(effects, map, 175, 4, 1, 0,
                0, 3, 2250);

        addPestSweep(effects, map, 176, 1, 0, 1,
                3, 0, 5500);
        addPestSweep(effects, map, 177, 1, 0, 1,
                3, 0, 5500);
        addPestSweep(effects, map, 178, 2, 0, 1,
                3, 0, 5500);
        addPestSweep(effects, map, 179, 2, 0, 1,
                3, 0, 5500);
        addPestSweep(effects, map, 180, 3, 0, 1,
                3, 0, 5500);
        addPestSweep(effects, map, 181, 3, 0, 1,
                3, 0, 5500);
        addPestSweep(effects, map, 182, 4, 0, 1,
                3, 0, 5500);
        addPestSweep(effects, map, 183, 4, 0, 1,
                3, 0, 5500);

        addPestSweep(effects, map, 184, 1, 0, -1,
                3, 0, 5500);
        addPestSweep(effects, map, 185, 1, 0, -1,
                3, 0, 5500);
        addPestSweep(effects, map, 186, 2, 0, -1,
                3, 0, 5500);
        addPestSweep(effects, map, 187, 2, 0, -1,
                3, 0, 5500);
        addPestSweep(effects, map, 188, 3, 0, -1,
                3, 0, 5500);
        addPestSweep(effects, map, 189, 3, 0, -1,
                3, 0, 5500);
        addPestSweep(effects, map, 190, 4, 0, -1,
                3, 0, 5500);
        addPestSweep(effects, map, 191, 4, 0, -1,
                3, 0, 5500);

        addPestSweep(effects, map, 192, 1, 1, 0,
                0, -3, 8000);
        addPestSweep(effects, map, 193, 1, 1, 0,
                0, -3, 8000);
        addPestSweep(effects, map, 194, 2, 1, 0,
                0, -3, 8000);
        addPestSweep(effects, map, 195, 2, 1, 0,
                0, -3, 8000);
        addPestSweep(effects, map, 196, 3, 1, 0,
                0, -3, 8000);
        addPestSweep(effects, map, 197, 3, 1, 0,
                0, -3, 8000);
        addPestSweep(effects, map, 198, 4, 1, 0,
                0, -3, 8000);
        addPestSweep(effects, map, 199, 4, 1, 0,
                0, -3, 8000);

        addPestSweep(effects, map, 208, 5, 1, 0,
                0, -3, 8000);
        addPestSweep(effects, map, 209, 5, 1, 0,
                0, -3, 8000);
        addPestSweep(effects, map, 210, 6, 1, 0,
                0, -3, 8000);
        addPestSweep(effects, map, 211, 6, 1, 0,
                0, -3, 8000);
        addPestSweep(effects, map, 212, 7, 1, 0,
                0, -3, 8000);
        addPestSweep(effects, map, 213, 7, 1, 0,
                0, -3, 8000);
        addPestSweep(effects, map, 214, 8, 1, 0,
                0, -3, 8000);
        addPestSweep(effects, map, 215, 8, 1, 0,
                0, -3, 8000);

        addPestSweep(effects, map, 200, 1, -1, 0,
                0, -3, 8750);
        addPestSweep(effects, map, 201, 1, -1, 0,
                0, -3, 8750);
        addPestSweep(effects, map, 202, 2, -1, 0,
                0, -3, 8750);
        addPestSweep(effects, map, 203, 2, -1, 0,
                0, -3, 8750);
        addPestSweep(effects, map, 204, 3, -1, 0,
                0, -3, 8750);
        addPestSweep(effects, map, 205, 3, -1, 0,
                0, -3, 8750);
        addPestSweep(effects, map, 206, 4, -1, 0,
                0, -3, 8750);
        addPestSweep(effects, map, 207, 4, -1, 0,
                0, -3, 8750);

        addPestSweep(effects, map, 216, 5, -1, 0,
                0, -3, 8750);
        addPestSweep(effects, map, 217, 5, -1, 0,
                0, -3, 8750);
        addPestSweep(effects, map, 218, 6, -1, 0,
                0, -3, 8750);
        addPestSweep(effects, map, 219, 6, -1, 0,
                0, -3, 8750);
        addPestSweep(effects, map, 220, 7, -1, 0,
                0, -3, 8750);
        addPestSweep(effects, map, 221, 7, -1, 0,
                0, -3, 8750);
        addPestSweep(effects, map, 222, 8, -1, 0,
                0, -3, 8750);
        addPestSweep(effects, map, 223, 8, -1, 0,
                0, -3, 8750);
    }

    /**
     * Moves one pest step by step along (stepX, stepY), shifts it by (dx, dy) units, turns it by
     * an id-dependent angle and gives it behavior 6 on the player. Worked example: time 1500,
     * length 2, T 750 gives slides at 1500 and 3000, idle images at 2250 and 3750, the offset
     * slide at 3750, the turn slide at 4500, and idle plus behavior at 5250.
     */
    private static void addPestSweep(
            Vector effects, GameMap map, int id, int length, int stepX, int stepY,
            int dx, int dy, int time) {
        int stepTime = 750;
        int T = stepTime;
        // The step and the offset are converted to whole units in 16.16.
        int ux = stepX << 16, uy = stepY << 16;
        final int centre = dx << 16;
        final int middle = dy << 16;

        // Get to desired location
        Critter pest = (Critter) map.findObject(4, id);
        // Positions are tracked locally from the pest's build-time position, so each slider starts
        // where the previous one ended.
        int x = pest.x, y = pest.y;
        for (int i = 0; i < length; i++) {
            effects.addElement(forDialogue(
                    pest, AssetCache.loadImage("pest-front"), time));
            x += ux;
            y += uy;
            effects.addElement(forLevelState(pest, new Slider(
                    x - ux, y - uy, x, y, T), time));
            time += T;

            effects.addElement(forDialogue(
                    pest, AssetCache.loadImage("pest-idle"), time));
            time += T;
        }

        // Move to the right place on the path
        time -= T;
        // time was stepped back one T, so the offset slide begins as soon as the last step's slide
        // ends, at the same moment the last idle image is set.
        effects.addElement(forDialogue(
                pest, AssetCache.loadImage("pest-front"), time));
        effects.addElement(forLevelState(pest, new Slider(
                x, y, x + centre, y + middle, T), time));
        x += centre;
        y += middle;
        time += T;

        // Turn by an amount that depends on the id
        int angle = GameScreen.normalizeAngle(FixedMath.atan2(middle, centre));
        // id & 0xf is 0 to 15, so limit is 0 to 0x780 and the offset limit - 0x0400 runs from
        // -0x400 to 0x380. For example, id 165 gives 5, limit 0x280 and an offset of -0x180.
        int limit = 0x0800 * (id & 0xf) / 16;
        angle += limit - 0x0400;
        // Masking with 0x1fff keeps the table index in 0 to 0x1fff, even for negative angles. dx
        // and dy are reused here for the turn vector scaled by 0x20000.
        dx = FixedMath.multiplyFixed(GameScreen.cosTable[angle & 0x1fff], 0x20000);
        dy = FixedMath.multiplyFixed(GameScreen.sinTable[angle & 0x1fff], 0x20000);
        effects.addElement(forDialogue(pest, AssetCache.loadImage("pest-front"), time));
        effects.addElement(forLevelState(pest, new Slider(
                x, y, x + dx, y + dy, 750), time));

        time += 750;
        effects.addElement(forDialogue(pest, AssetCache.loadImage("pest-idle"), time));
        // Behavior 6 starts when the final slide's 750 has elapsed.
        effects.addElement(forSpawn(pest, 6,
                map.player, 0x10000, 0, time));
    }

    /** Add the ring of critters around Kaput to the given vector. */
    private static void addSpinnerRing(Vector result, GameMap map, int tileX, int tileY) {
        // 244 is both Kaput's object id and the layer written by the walk.
        int length = 10, id = 244;
        final int dx = 0x20000;

        Critter kaput = (Critter) map.findObject(4, 244);

        // Set the spinners circling Kaput and move them along with him
        for (int i = 0; i < 8; i++) {
            // Spinners 224 to 231 get behavior 3 around Kaput immediately, at build time, with
            // offsets of 1365 * i, from 0 to 9555.
            Critter spinner = (Critter) map.findObject(4, 224 + i);
            spinner.setBehavior(3, kaput, 45875, 1365 * i);
            // setState(1) runs before the LEVEL_STATE cues below are built, so those cues save the
            // state as it is after this call.
            spinner.setState(1);
            int x = spinner.x;
            int y = spinner.y;
            // Each spinner, like Kaput below, slides two units (2 * dx) toward larger x at 0x7d0
            // (2000) and then two units toward smaller y at 0xbb8 (3000).
            result.addElement(forLevelState(spinner, new Slider(
                    x, y, x + 2*dx, y, 0x3e8), 0x7d0));
            result.addElement(forLevelState(spinner, new Slider(
                    x + 2*dx, y, x + 2*dx, y - 2*dx, 0x3e8), 0xbb8));
        }

        addPatrolPath(result, map, tileX, tileY,
                1, 0, length, id);

        int x = kaput.x;
        int y = kaput.y;
        result.addElement(forLevelState(kaput, new Slider(
                x, y, x + 2*dx, y, 0x3e8), 0x7d0));
        result.addElement(forLevelState(kaput, new Slider(
                x + 2*dx, y, x + 2*dx, y - 2*dx, 0x3e8), 0xbb8));
        // Kaput's behavior -1 at 4000 comes after both of his slides.
        result.addElement(forSpawn(kaput, -1, map.player, 0x10000, 0, 4000));

        // The player's turn at 1500 overlaps the walk added by addPatrolPath.
        result.addElement(forLevelState(map.player, new WrapRangeSetter(
                0, 0x02aa, 0x1f4), 1500));

    }
}
