/*
 * Loads each of the five maps and checks its size, start tile, critter count and exit tiles
 * against a table. Further tests play into levels to check scene tiles and their doors, the pests
 * let out in the first map, the candy exchange in the third and a character's walking speed in the
 * fifth. Positions are 16.16 fixed point, so x >> 16 is the tile.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MapsTest {

    @Test
    public void eachMapLoadsWithItsStartSizeCrittersAndExit() {
        Play.loadArchive();
        // There is one row per map from 1 to 5. Exits are tiles of kind 7, and every exit in a map
        // must carry its row's layer.
        int[][] expected = {
            // width, height, start x, start y, critters counted, exit layer
            {36, 27, 2, 3, 15, 2}, {36, 27, 1, 22, 13, 3}, {26, 16, 14, 10, 10, 4},
            {30, 22, 28, 12, 64, 5}, {40, 28, 2, 25, 11, 255}};
        for (int n = 1; n <= 5; n++) {
            GameMap map = new GameMap();
            map.loadMap(n);
            int[] e = expected[n - 1];
            assertEquals("width of " + n, e[0], map.width);
            assertEquals("height of " + n, e[1], map.height);
            assertEquals(e[2], map.player.x >> 16);
            assertEquals(e[3], map.player.y >> 16);
            // The start tile itself must not be blocked.
            assertFalse(map.getTileAt(map.player).isBlocked());
            assertEquals("critters of " + n, e[4], map.enemyCount);
            int exits = 0;
            for (int x = 0; x < map.width; x++) {
                for (int y = 0; y < map.height; y++) {
                    if (map.tiles[x][y].kind == 7) {
                        assertEquals(e[5], map.tiles[x][y].layer);
                        exits++;
                    }
                }
            }
            assertTrue(exits > 0);
            // Maps 4 and 5 report variant 1, and the others report 0.
            assertEquals(n > 3 ? 1 : 0, map.getVariant());
        }
    }

    @Test
    public void eachSceneTileBuildsItsSceneAndLeavesItsDoors() {
        // Rows differ in length. The door coordinate pairs sit between the facing and the last two
        // entries, and the loop from i = 4 steps over them until s.length - 2.
        int[][] scenes = {
            // map, tile to step from, facing, door tiles x, y ..., door kind, door layer
            {2, 2, 22, 0, 4, 22, 14, 22, 10, 241},
            {2, 16, 18, 0, 18, 18, 10, 242},
            {3, 13, 5, 180, 11, 5, 3, 2},
            {4, 23, 12, 180, 21, 12, 11, 12, 7, 5, 11, 64},
            {5, 12, 17, 90, 13, 16, 10, 244}};
        for (int[] s : scenes) {
            Play play = new Play(new CutsceneScreen(s[0]));
            GameScreen game = play.level();
            GameMap map = game.world;
            if (map.player.weapon == null) {
                // Carried over from the first level in a played game.
                map.player.weapon = new GrappleWeapon(game, 1);
                game.layoutPanels();
            }
            play.walk(map, s[1], s[2], s[3], 20);
            // Stepping off the scene tile must open a DialogScreen. Every listed door tile must
            // then have the row's kind and layer.
            assertNotNull("scene " + s[0], play.until(DialogScreen.class));
            for (int i = 4; i < s.length - 2; i += 2) {
                SceneNode door = map.getTile(s[i], s[i + 1]);
                assertEquals(s[s.length - 2], door.kind);
                assertEquals(s[s.length - 1], door.layer);
            }
        }
    }

    @Test
    public void theUpgradeAndTheKeyLetThePestsOut() {
        Play play = new Play(new CutsceneScreen(1));
        GameMap map = play.level().world;
        Actor wall = map.findObject(4, 160);
        Actor line = map.findObject(4, 170);
        // A difference of 0x28000 is two and a half tiles. After the upgrade at (26, 12), the
        // first object's y must grow by more than that. After the walk to (10, 15), the second
        // object's x must grow by more.
        int wallY = wall.y, lineX = line.x;
        play.walk(map, 26, 12, 270, 30);
        play.until(DialogScreen.class);
        play.skipTo(GameScreen.class);
        play.frames(120);
        assertTrue(wall.y - wallY > 0x28000);
        play.walk(map, 10, 15, 270, 30);
        play.frames(120);
        assertTrue(line.x - lineX > 0x28000);
    }

    @Test
    public void candyForBernieOpensTheWayPastHim() {
        Play play = new Play(new CutsceneScreen(3));
        GameMap map = play.level().world;
        Critter bernie = (Critter) map.findObject(4, 243);
        // Touching object (1, 2) gives bonus 2, and walking to (15, 10) must use it up.
        map.player.canCollideWith(map.findObject(1, 2));
        assertTrue(map.player.hasBonus(2));
        play.walk(map, 15, 10, 0, 45);
        assertFalse(map.player.hasBonus(2));
        play.frames(450);
        assertEquals(2, map.getTile(18, 10).kind);
        // After 450 frames, tile (18, 10) has kind 2 and the critter stands on row 11.
        assertEquals(11, bernie.y >> 16);
    }

    @Test
    public void corneilWalksHisPathAtHalfSpeedWhileThePlayerIsFarOff() {
        Play play = new Play(new CutsceneScreen(5));
        GameMap map = play.level().world;
        play.walk(map, 12, 17, 90, 20);
        play.until(DialogScreen.class);
        play.skipTo(GameScreen.class);
        play.frames(300);
        Critter corneil = (Critter) map.findObject(4, 244);
        // Frames run one at a time, up to 300, until the critter's tween is a Slider, so the
        // duration read is that of a step.
        for (int i = 0; i < 300 && !(corneil.tween instanceof Slider); i++) {
            play.frames(1);
        }
        // The player stays by the scene tile, over ten tiles away: each step takes 1200 ms, not 600.
        assertEquals(1200, corneil.tween.duration);
    }
}
