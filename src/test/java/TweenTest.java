/*
 * Checks that a linear Slider moves an actor and clamps to its target, and that a heading tween
 * wraps at 8192 and takes the shorter way round.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TweenTest {

    @Test
    public void aSliderMovesItsSpriteAndEndsOnTheTarget() {
        Actor actor = new Actor(0, 0, 0);
        actor.setTween(new Slider(0, 0, 100, 40, 100));
        // Halfway through the 100-unit slide to (100, 40), the actor is at (50, 20).
        actor.update(50);
        assertEquals(50, actor.x);
        assertEquals(20, actor.y);
        // Another 80 runs past the end, so the actor is clamped to the target and the tween
        // finishes.
        actor.update(80);
        assertEquals(100, actor.x);
        assertEquals(40, actor.y);
        assertFalse(actor.isTweening());
    }

    @Test
    public void aHeadingTurnsTheShortWayRound() {
        Actor actor = new Actor(0, 0, 0);
        // From 8000 to 100, the short way is +292 across the wrap, so halfway is +146.
        actor.setTween(new WrapRangeSetter(8000, 100, 100));
        actor.update(50);
        assertEquals((8000 + 146) & 8191, actor.facing);
        // From 100 to -192, which is 8000 modulo 8192, halfway is -46, which gives 8146.
        actor.setTween(new WrapRangeSetter(100, -192, 100));
        actor.update(50);
        assertEquals(8146, actor.facing);
        actor.update(50);
        assertEquals(8000, actor.facing);
    }
}
