/*
 * Runs the tutorial from menu string 4. Its scene turns the aim by itself and shows string 59
 * first. Each Fire then shows string 58 + step with the scene state listed in states. Holding Fire
 * on the last step returns to the menu and keeps the same scene object, and BACK also leaves the
 * tutorial.
 */
package ATS;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class TutorialTest
{
    @Test
    public void theTutorialAnimatesItsNineStepsAndReturnsToTheMenu() throws Exception
    {
        GameCanvas c = Harness.menu();
        Harness.choose(4);
        assertEquals(1, c.screenState);
        Harness.frames(1);
        GameScreen s = Harness.scene();
        Vector messages = (Vector) Harness.field(s, "messages");
        Sprite cue = (Sprite) Harness.balls(s).elementAt(0);
        int aim = cue.direction;
        Harness.frames(5);
        // Left alone, the tutorial turns the aim one step each frame.
        assertEquals(aim + 5, cue.direction);
        Harness.frames(200);
        assertEquals(c.getString(59), messages.elementAt(0));

        // states[i] is the scene state expected after the Fire that opens step i + 2.
        int[] states = {0, 1, 4, 4, 4, 2, 4, 4};
        for (int step = 2; step <= 9; step++)
        {
            Harness.press(Harness.FIRE);
            assertEquals(states[step - 2], s.state);
            assertEquals(c.getString(58 + step), messages.elementAt(0));
        }
        // Fire held over two frames leaves the last step and sets no pending state.
        Harness.hold(Harness.FIRE, 2);
        assertEquals(0, c.screenState);
        assertEquals(0, c.pendingState);
        assertSame(s, Harness.scene());

        Harness.choose(4);
        Harness.frames(1);
        Harness.press(Harness.BACK);
        assertEquals(0, c.screenState);
    }
}
