/*
 * Checks that a game survives a restart. It plays one shot with a seeded random, leaves the level
 * with BACK and builds a fresh GameCanvas. It then fires the entry the cursor opens on and
 * compares the lives and every ball's position with those from before leaving.
 */
package ATS;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class ContinueTest
{
    @Test
    public void continueAfterARestartResumesTheStoredBallsAndLives() throws Exception
    {
        // The fixed seed makes whatever the game draws from Main.random repeat from run to run.
        Main.random = new java.util.Random(3);
        GameScreen s = Harness.newGame();
        Harness.shoot(31);
        Vector balls = Harness.balls(s);
        byte lives = ((Byte) Harness.field(s, "lives")).byteValue();
        // A new game starts with 10 lives, as StoryTest checks, so fewer lives shows that the shot
        // changed the stored state.
        assertTrue(lives < 10);
        Harness.press(Harness.BACK);

        GameCanvas restarted = new GameCanvas();
        assertEquals(restarted.getString(2), restarted.menuItems.elementAt(restarted.menuIndex));
        // From here on, frames and key presses go to the new canvas, not the one that played the
        // shot.
        Harness.canvas = restarted;
        Harness.frames(61);
        GameScreen resumed = Harness.load();
        Vector stored = Harness.balls(resumed);
        assertEquals(lives, Harness.field(resumed, "lives"));
        assertEquals(balls.size(), stored.size());
        // Balls are compared by index, so the stored order must match the order before the
        // restart.
        for (int i = 0; i < balls.size(); i++)
        {
            Sprite a = (Sprite) balls.elementAt(i);
            Sprite b = (Sprite) stored.elementAt(i);
            assertEquals(a.x, b.x);
            assertEquals(a.y, b.y);
        }
    }
}
