/*
 * Plays levels through Play and checks game rules by reading player, map and tile state. The rules
 * covered are movement keys and walls, nets capturing pests, pickups, door kinds, switches and
 * force fields, the view keys and frame-rate readout, death with a checkpoint restart, and pausing
 * without focus. Each test starts at a story screen and skips into its level, so the real screen
 * chain runs. Positions are 16.16 fixed point, so x >> 16 is the tile column.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import org.junit.Test;

public class GameScreenTest {

    private static GameMap level(Play play) {
        // Hints are a static setting and stay off for any later test in the same JVM.
        GameScreen.hintsEnabled = false;
        return play.level().world;
    }

    @Test
    public void theKeysMoveTurnAndStrafeAndWallsStopThePlayer() {
        Play play = new Play(new CutsceneScreen(1));
        GameMap map = level(play);
        PlayerShip player = map.player;
        // At facing 0, Up moves only along x, so y must stay the same.
        Play.place(map, 2, 2, 0);
        int x = player.x, y = player.y;
        play.hold(KeyEvent.VK_UP, 10);
        assertTrue(player.x > x);
        assertEquals(y, player.y);
        play.frames(20);
        x = player.x;
        // At facing 0, S moves toward smaller x, while Q and E move toward smaller and larger y,
        // as the asserts require.
        play.hold(KeyEvent.VK_S, 10).frames(20);
        assertTrue(player.x < x);
        play.hold(KeyEvent.VK_Q, 10).frames(20);
        assertTrue(player.y < y);
        y = player.y;
        play.hold(KeyEvent.VK_E, 10).frames(20);
        assertTrue(player.y > y);
        play.hold(KeyEvent.VK_LEFT, 10).frames(20);
        // Facing runs 8192 units per turn (see Play.place), so 2048 is 90 degrees. Left must turn
        // the player to between 0 and 90 degrees, and D turns back lower.
        int heading = player.facing;
        assertTrue(heading > 0 && heading < 2048);
        play.hold(KeyEvent.VK_D, 10).frames(20);
        assertTrue(player.facing < heading);

        // Facing 90 is 90 * 8192 / 360 = 2048 units. After 60 frames of W, y must stop at exactly
        // (1 << 16) + friction, row 1's top edge plus the player's friction value.
        Play.place(map, 2, 2, 90);
        play.hold(KeyEvent.VK_W, 60);
        assertEquals((1 << 16) + player.friction, player.y);
    }

    @Test
    public void aNetCapturesThePestAheadWhichCountsWhenWalkedOverAndNetsArePickedUp() {
        Play play = new Play(new CutsceneScreen(1));
        GameMap map = level(play);
        PlayerShip player = map.player;
        play.walk(map, 10, 4, 90, 25);
        assertNotNull(player.weapon);
        // The net test expects the object findObject(4, 0) to be a Critter.
        Critter pest = (Critter) map.findObject(4, 0);
        // Four tiles straight ahead: the net flies along the heading, with no aim correction.
        Play.place(map, 12, 5, 90);
        play.key(KeyEvent.VK_SPACE).frames(30);
        assertTrue(pest.isDead());
        // Firing takes the charge from 10 to 9. Walking over the netted pest adds one ammo and
        // brings the charge back to 10.
        assertEquals(9, player.weapon.charge.value);
        play.hold(KeyEvent.VK_UP, 60);
        assertEquals(1, player.getAmmo());
        assertEquals(10, player.weapon.charge.value);

        // In the quiet start room a net fired at the wall lies on the floor until picked up.
        Play.place(map, 2, 2, 180);
        play.key(KeyEvent.VK_SPACE).frames(60);
        assertEquals(9, player.weapon.charge.value);
        play.hold(KeyEvent.VK_UP, 60);
        assertEquals(10, player.weapon.charge.value);
    }

    @Test
    public void itemsHealthAndWeaponsArePickedUp() {
        Play play = new Play(new CutsceneScreen(1));
        GameMap map = level(play);
        PlayerShip player = map.player;
        play.walk(map, 10, 4, 90, 25);
        assertEquals(0, player.weapon.type);
        // Two chomps leave the shield at 3, and the pickup reached from (8, 5) raises it to 5
        // within 90 frames.
        player.chomp();
        player.chomp();
        assertEquals(3, player.shield.value);
        play.walk(map, 8, 5, 270, 25).frames(90);
        assertEquals(5, player.shield.value);
        play.walk(map, 10, 17, 90, 25);
        // The walk from (10, 17) must give bonus 3.
        assertTrue(player.hasBonus(3));
    }

    @Test
    public void doorsOpenAsTheirKindSays() {
        Play play = new Play(new CutsceneScreen(1));
        GameMap map = level(play);
        PlayerShip player = map.player;
        // The plain door at (6, 3) opens within 30 frames with no other condition.
        Play.place(map, 5, 3, 0);
        play.frames(30);
        assertFalse("plain door", map.getTile(6, 3).isBlocked());
        Play.place(map, 10, 19, 270);
        play.frames(30);
        assertTrue("key door without the key", map.getTile(10, 20).isBlocked());
        // The player touches object (1, 3) directly, after which the key door at (10, 20) must
        // open.
        player.canCollideWith(map.findObject(1, 3));
        play.frames(30);
        assertFalse("key door", map.getTile(10, 20).isBlocked());
        Play.place(map, 10, 23, 270);
        play.frames(30);
        assertTrue("pest door below its count", map.getTile(10, 24).isBlocked());
        // Adding ten to ammo is enough for the pest door at (10, 24) to open.
        for (int i = 0; i < 10; i++) {
            player.ammo.increment();
        }
        play.frames(30);
        assertFalse("pest door", map.getTile(10, 24).isBlocked());

        play.walk(map, 16, 3, 90, 15);
        // SceneNode.active is static, and the lava switch reached from (16, 3) must leave it
        // false.
        assertFalse("lava switch", SceneNode.active);
        play.walk(map, 22, 3, 0, 20).frames(200);
        // After 200 frames, tile (25, 3) has kind 1, and (23, 3) and (24, 3) are clear.
        assertEquals("push wall", 1, map.getTile(25, 3).kind);
        assertFalse(map.getTile(23, 3).isBlocked() || map.getTile(24, 3).isBlocked());

        // A new Play runs story 4's level for the weapon door.
        play = new Play(new CutsceneScreen(4));
        map = level(play);
        play.walk(map, 27, 12, 180, 25).frames(30);
        assertFalse("weapon door", map.getTile(25, 12).isBlocked());
    }

    @Test
    public void switchesDropTheForceFieldsAndOpenTheDoorsBesideThem() {
        Play play = new Play(new CutsceneScreen(5));
        GameMap map = level(play);
        // The force field at (9, 25) blocks until the switch reached from (8, 25) drops it, which
        // also opens (12, 20).
        assertTrue(map.getTile(9, 25).isBlocked());
        play.walk(map, 8, 25, 90, 15).frames(200);
        assertFalse(map.getTile(9, 25).isBlocked());
        assertFalse(map.getTile(12, 20).isBlocked());
        // They rise again once their time is up and nobody stands near them.
        Play.place(map, 2, 25, 0);
        // 800 frames of 16 ms each give 12.8 seconds of game time away at (2, 25).
        play.frames(800);
        assertTrue(map.getTile(9, 25).isBlocked());

        play.walk(map, 37, 23, 180, 15);
        // Walking from (37, 23) facing 180 turns both tiles of row 24 below to kind 2.
        assertEquals(2, map.getTile(37, 24).kind);
        assertEquals(2, map.getTile(38, 24).kind);
    }

    @Test
    public void minusAndEqualsResizeTheViewRShowsTheFrameRateAndEscapeOpensOptions() {
        // zoomLevel is static, so it is reset to 0 so that minus gives exactly 1.
        GameScreen.zoomLevel = 0;
        Play play = new Play(new CutsceneScreen(1));
        level(play);
        play.type(KeyEvent.VK_MINUS, '-');
        assertEquals(1, GameScreen.zoomLevel);
        play.type(KeyEvent.VK_EQUALS, '=');
        assertEquals(0, GameScreen.zoomLevel);
        // The engine's own frame loop keeps this readout; this driver stands in for it.
        play.engine.fpsText = "60.0fps";
        // Pixel (7, 8) has the font colour 0xff202020 only after R turns the readout on.
        assertNotEquals(0xff202020, play.surface.pixels[8 * 550 + 7]);
        play.key(KeyEvent.VK_R);
        assertEquals(0xff202020, play.surface.pixels[8 * 550 + 7]);
        play.key(KeyEvent.VK_ESCAPE);
        assertNotNull(play.until(OptionsScreen.class));
    }

    @Test
    public void atZeroLifeTheViewFadesTheFailMessageShowsAndTheLevelRestartsAtTheCheckpoint() {
        Play play = new Play(new CutsceneScreen(1));
        GameMap map = level(play);
        PlayerShip player = map.player;
        // Walking to (20, 3) sets the checkpoint. The restart must then put the player back on
        // tile (21, 3) with the shield at its maximum.
        play.walk(map, 20, 3, 0, 30);
        assertTrue(player.checkpoint);
        Play.place(map, 18, 3, 0);
        play.frames(2);
        assertTrue(player.hasShield());
        play.until(DialogScreen.class);
        // The centre pixel (275, 300) must be white while the fail message shows.
        assertEquals(0xffffffff, play.surface.pixels[300 * 550 + 275]);
        play.skipTo(GameScreen.class);
        assertEquals(21, player.x >> 16);
        assertEquals(3, player.y >> 16);
        assertTrue(player.shield.isAtMax());
    }

    @Test
    public void withoutFocusTheLevelStandsStillAndShowsItsPauseMessage() {
        Play play = new Play(new CutsceneScreen(1));
        GameMap map = level(play);
        Play.place(map, 2, 2, 0);
        // Losing focus must freeze the player's x under Up and show the pause message. Regaining
        // focus undoes both.
        play.focus(false);
        int x = map.player.x;
        play.hold(KeyEvent.VK_UP, 10);
        assertEquals(x, map.player.x);
        assertTrue(pauseText(play));
        play.focus(true);
        play.hold(KeyEvent.VK_UP, 10);
        assertTrue(map.player.x > x);
        assertFalse(pauseText(play));
    }

    /** Whether the default font's colour shows where the pause message is centred. */
    private static boolean pauseText(Play play) {
        // Scans rows 178 to 191 and columns 171 to 379 of the 550-wide surface.
        for (int y = 178; y < 192; y++) {
            for (int x = 171; x < 380; x++) {
                if (play.surface.pixels[y * 550 + x] == 0xff202020) {
                    return true;
                }
            }
        }
        return false;
    }
}
