/*
 * Runs the threaded engine from the title into the first level. It adds three to the player's ammo
 * and places the player at (10, 25) facing 90. It then checks that EndTitleScreen's totals become
 * score 3 and par 15, and that Space leads to the next story with the map state at 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** LevelCompleteScreen copies the engine's display, so it runs under the engine. */
public class LevelCompleteScreenTest {

    @Test
    public void theExitCountsTheCapturedPestsIntoTheTotalsAndSpaceLeadsToTheNextStory() throws Exception {
        EngineRun run = new EngineRun();
        try {
            run.waitFor(TitleScreen.class);
            run.focus();
            GameScreen game = run.level();
            synchronized (game) {
                for (int i = 0; i < 3; i++) {
                    game.world.player.ammo.increment();
                }
                Play.place(game.world, 10, 25, 90);
            }
            run.waitFor(LevelCompleteScreen.class);
            // The test waits 1.5 seconds on LevelCompleteScreen before reading the totals.
            Thread.sleep(1500);
            assertEquals(3, EndTitleScreen.score);
            assertEquals(15, EndTitleScreen.par);
            CutsceneScreen next = run.skipTo(CutsceneScreen.class);
            assertNotNull(next);
            assertEquals(2, game.world.state);
        } finally {
            // Destroying the engine in finally stops its thread even when an assertion fails.
            run.engine.destroy();
        }
    }
}
