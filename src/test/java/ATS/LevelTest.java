/*
 * Plays levels on tables cut down by leaveOneBallBelowAPocket, so that one short shot can clear
 * them. It checks how story levels end and what they carry over, how the challenge starts, repeats
 * and ends, and where the last page of each mode returns to. It also checks that a potted cue ball
 * comes back in hand and that the aim, spin and mark keys change the cue ball and the scene state.
 */
package ATS;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class LevelTest
{
    /** Leaves the cue ball and one ball, lined up below the top middle pocket. */
    private static void leaveOneBallBelowAPocket(GameScreen s) throws Exception
    {
        Vector balls = Harness.balls(s);
        // setSize keeps only the first two balls; index 0 is the cue ball.
        balls.setSize(2);
        Sprite cue = (Sprite) balls.elementAt(0);
        Sprite ball = (Sprite) balls.elementAt(1);
        ball.x = cue.x = 64 << 8;
        ball.y = 44 << 8;
        cue.y = 64 << 8;
        // Angle 384 is 128 + 256, the opposite of +y, so the cue ball aims straight up at the ball
        // 20 pixels above it, both at x = 64 pixels.
        cue.direction = 384;
    }

    @Test
    public void anOddLevelEndsWithItsLastBallAndAnEvenLevelAfterOneShot() throws Exception
    {
        GameScreen s = Harness.newGame();
        GameCanvas c = Harness.canvas;
        leaveOneBallBelowAPocket(s);
        Harness.shoot(20);
        // State 5 is where the level has ended, with only the cue ball left.
        assertEquals(5, s.state);
        assertEquals(1, Harness.balls(s).size());
        // Lives stay at 10: the shot costs one and the potted ball gives one back.
        assertEquals((byte) 10, Harness.field(s, "lives"));
        Harness.press(Harness.FIRE);
        assertEquals(5, c.screenState);
        // saveData[65] holds the page reached; Fire after the level moves it on to 2.
        assertEquals(2, c.saveData[65]);

        s = Harness.load();
        assertEquals(2, Harness.balls(s).size());
        Harness.shoot(31);
        assertEquals(5, s.state);
        assertEquals(1, Harness.balls(s).size());
        // On level 2 a single shot raises lives from 10 to 12, and saveData[64] carries that count
        // on to the next page.
        assertEquals((byte) 12, Harness.field(s, "lives"));
        Harness.press(Harness.FIRE);
        assertEquals(3, c.saveData[65]);
        assertEquals(12, c.saveData[64]);
    }

    @Test
    public void theChallengeStartsAtPage21WithThreeLivesAndRepeatsAFailedRound() throws Exception
    {
        GameCanvas c = Harness.menu();
        Harness.choose(1);
        // The challenge starts on page 21 with 3 lives.
        assertEquals(21, c.saveData[65]);
        assertEquals(3, c.saveData[64]);
        GameScreen s = Harness.load();
        // aimLength is how far, in pixels, paintAim draws the guide dots.
        assertEquals(18, s.aimLength);
        Harness.shoot(31);
        assertEquals(5, s.state);
        assertEquals(1, Harness.balls(s).size());
        Harness.press(Harness.FIRE);
        assertEquals(22, c.saveData[65]);
        assertEquals(3, c.saveData[64]);

        s = Harness.load();
        // A zero-frame gauge shot leaves three balls on the table, yet the round still ends.
        Harness.shoot(0);
        assertEquals(5, s.state);
        assertEquals(3, Harness.balls(s).size());
        Harness.press(Harness.FIRE);
        assertEquals(5, c.screenState);
        assertEquals(22, c.saveData[65]);
        // The failed round keeps page 22 and costs one of the carried lives, 3 down to 2.
        assertEquals(2, c.saveData[64]);
    }

    @Test
    public void theStoryEndsAtPage12AndTheChallengeAtPage27() throws Exception
    {
        GameCanvas c = Harness.menu();
        Harness.choose(0);
        Harness.press(Harness.FIRE);
        // Setting the page to 11 on story page 1 makes the next load play that level; clearing it
        // moves the page to 12.
        c.saveData[65] = 11;
        leaveOneBallBelowAPocket(Harness.load());
        Harness.shoot(20);
        Harness.press(Harness.FIRE);
        assertEquals(12, c.saveData[65]);
        Harness.press(Harness.FIRE);
        assertEquals(0, c.screenState);
        // After the story's last page, the menu comes back with five entries and the cursor on the
        // first one.
        assertEquals(5, c.menuItems.size());
        assertEquals(0, c.menuIndex);

        Harness.choose(1);
        c.saveData[65] = 26;
        leaveOneBallBelowAPocket(Harness.load());
        Harness.shoot(20);
        Harness.press(Harness.FIRE);
        assertEquals(27, c.saveData[65]);
        Harness.press(Harness.FIRE);
        assertEquals(0, c.screenState);
        // After the challenge's last page, the cursor rests on entry 1, the one choose(1) picked.
        assertEquals(1, c.menuIndex);
    }

    @Test
    public void aPottedCueBallComesBackInHand() throws Exception
    {
        GameScreen s = Harness.newGame();
        Sprite cue = (Sprite) Harness.balls(s).elementAt(0);
        cue.x = 64 << 8;
        cue.y = 50 << 8;
        // The cue ball, alone under the top middle pocket and aimed up at it, is potted as in
        // SpriteTest.
        cue.direction = 384;
        Harness.shoot(20);
        // State 2 has the cue ball in hand, restored as ball 0 at x = 0x6400, which is 100 pixels.
        assertEquals(2, s.state);
        assertEquals(4, Harness.balls(s).size());
        cue = (Sprite) Harness.balls(s).elementAt(0);
        assertEquals(0x6400, cue.x);
        Harness.press(Harness.LEFT, 3);
        Harness.press(Harness.UP);
        assertEquals(0x6400 - 3 * 256, cue.x);
        // Each step of drive is 256 units, so 3 left and 1 up moves the ball from 100 and 64
        // pixels to 97 and 63.
        assertEquals(0x4000 - 256, cue.y);
        Harness.press(Harness.FIRE);
        assertEquals(0, s.state);
    }

    @Test
    public void aimSpinAndMarksFollowTheKeys() throws Exception
    {
        GameScreen s = Harness.newGame();
        Sprite cue = (Sprite) Harness.balls(s).elementAt(0);
        int aim = cue.direction;
        Harness.press(Harness.UP);
        Harness.press(Harness.RIGHT);
        // steer turns by 1 or 8 steps, so a net +7 is one fine step back and one coarse step
        // forward.
        assertEquals(aim + 7, cue.direction);
        Harness.tap(Harness.LEFT);
        Harness.frames(1);
        // The coarse step back makes aim + 7 - 8 = aim - 1; a tap released before its frame still
        // turns the aim.
        assertEquals(aim - 1, cue.direction);

        Harness.press(Harness.STAR);
        assertEquals(4, s.state);
        // STAR opens spin setting, state 4; five UP presses stop at the row limit of 3.
        Harness.press(Harness.UP, 5);
        Harness.press(Harness.LEFT);
        assertEquals(3, cue.row);
        assertEquals(-1, cue.lane);
        Harness.press(Harness.FIRE);
        assertEquals(0, s.state);

        // POUND flips marksShown each time it is pressed.
        Harness.press(Harness.POUND);
        assertEquals(Boolean.TRUE, Harness.field(s, "marksShown"));
        Harness.press(Harness.POUND);
        assertEquals(Boolean.FALSE, Harness.field(s, "marksShown"));

        Harness.press(Harness.FIRE);
        // FIRE moves from aiming to state 1, and BACK returns from it to aiming.
        assertEquals(1, s.state);
        Harness.press(Harness.BACK);
        assertEquals(0, s.state);
    }
}
