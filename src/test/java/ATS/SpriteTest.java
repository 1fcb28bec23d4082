/*
 * Runs Sprite's physics on a bare table that table() builds around the given balls. The tests
 * cover friction and one cushion, a pocket, the edge limits of drive, and the four corner jaws.
 * They also cover a fast contact, follow, draw and side spin, and the ranges that moveSpin and
 * steer keep.
 */
package ATS;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class SpriteTest
{
    /** A level 2 table (Ken's settings) holding only the given balls. */
    private static GameScreen table(Sprite[] balls) throws Exception
    {
        // menu() starts the game; building a GameScreen then sets Sprite.screen, which every roll,
        // drive and steer reads, so table must run before any ball moves.
        GameCanvas c = Harness.menu();
        c.saveData[65] = 2;
        c.saveData[66] = 0;
        GameScreen s = new GameScreen(c, false, false);
        Vector v = Harness.balls(s);
        v.removeAllElements();
        for (int i = 0; i < balls.length; i++)
        {
            v.addElement(balls[i]);
        }
        return s;
    }

    private static int roll(Sprite b)
    {
        int frames = 0;
        int r;
        while ((r = b.roll()) == 1)
        {
            frames++;
        }
        // Returns the frames the ball spent rolling, or -1 once it drops into a pocket.
        return r == -1 ? -1 : frames;
    }

    /** Frames of motion for all the balls, as a shot runs them, until they rest. */
    private static void rollAll(Sprite[] balls)
    {
        // One pass calls roll on each ball in turn, as a shot does, and the passes repeat while
        // any roll returns nonzero.
        int moving = 1;
        while (moving != 0)
        {
            moving = 0;
            for (int i = 0; i < balls.length; i++)
            {
                moving |= balls[i].roll();
            }
        }
    }

    @Test
    public void aFullShotRollsALittleMoreThanTheTableAndStops() throws Exception
    {
        Sprite b = new Sprite(20 << 8, 64 << 8, 1);
        table(new Sprite[] {b});
        b.power = 2500;
        // Friction takes 100 from the power each frame, so 2500 stops within 25 rolling frames,
        // well below the bound of 40.
        assertTrue(roll(b) < 40);
        assertEquals(0, b.power);
        assertEquals(1, b.bounce);
        assertEquals(256, b.heading);
        // Heading 0 runs along +x; after one cushion it is 256, along -x. The distance is measured
        // out to x = 30464 and back to where the ball stopped.
        int travelled = (30464 - (20 << 8)) + (30464 - b.x);
        assertTrue(travelled > 28160 && travelled < 28160 * 5 / 4);
    }

    @Test
    public void aBallDropsIntoAPocketAndStaysOnTheTableElsewhere() throws Exception
    {
        Sprite b = new Sprite(64 << 8, 50 << 8, 1);
        table(new Sprite[] {b});
        b.power = 1500;
        b.heading = 384;
        // Rolling up (384) from 64 and 50 pixels, the ball reaches the top middle pocket and roll
        // returns -1.
        assertEquals(-1, roll(b));

        b = new Sprite(40 << 8, 64 << 8, 1);
        table(new Sprite[] {b});
        for (int i = 0; i < 200; i++)
        {
            b.drive(3);
        }
        // 200 drive steps left are stopped by clampToBounds at 2304 units (9 pixels); the steps
        // down are stopped at 23040 (90 pixels).
        assertEquals(2304, b.x);
        b.x = 40 << 8;
        for (int i = 0; i < 200; i++)
        {
            b.drive(2);
        }
        assertEquals(23040, b.y);
    }

    @Test
    public void eachCornerJawSendsABallAwayFromIt() throws Exception
    {
        // a ball stepping into the jaw of each corner pocket, mirrored from the bottom left one
        int[][] cases = {
            {1580, 22768, 300, 84},
            {32768 - 1580, 22768, 256 - 300 + 512, 256 - 84},
            {1580, 32768 - 22768, 512 - 300, 512 - 84},
            {32768 - 1580, 32768 - 22768, 300 - 256, 84 + 256},
        };
        for (int i = 0; i < cases.length; i++)
        {
            Sprite b = new Sprite(cases[i][0], cases[i][1], 1);
            GameScreen s = table(new Sprite[] {b});
            b.heading = cases[i][2];
            // A jaw hit reports true, like a cushion hit, which counts as a bounce in roll.
            assertTrue(s.clampToBounds(b));
            assertEquals(cases[i][3], b.heading);
        }
    }

    @Test
    public void aFastBallCannotPassThroughAnother() throws Exception
    {
        Sprite cue = new Sprite(100 << 8, 64 << 8, 0);
        // The balls are 5 pixels (1280 units) apart. The first 512-unit step leaves 768, which is
        // inside the contact distance of 1024, so contact comes before the cue ball can pass.
        Sprite ball = new Sprite(95 << 8, 64 << 8, 1);
        table(new Sprite[] {cue, ball});
        cue.direction = 256;
        cue.steer(5);
        cue.power = 2500;
        cue.roll();
        assertEquals(1, cue.contacts);
        assertTrue(ball.power > 2000);
        // Once it has touched, the cue ball stops stepping for the frame, so it is still on the
        // far side while the ball carries off most of the 2500 power.
        assertTrue(cue.x > ball.x);
    }

    @Test
    public void followAndDrawActAtTheFirstContactAndSideSpinAtTheFirstCushion() throws Exception
    {
        int[] rows = {3, -3};
        for (int i = 0; i < 2; i++)
        {
            Sprite cue = new Sprite(60 << 8, 64 << 8, 0);
            Sprite ball = new Sprite(50 << 8, 64 << 8, 1);
            table(new Sprite[] {cue, ball});
            cue.direction = 256;
            cue.steer(5);
            // At the first contact, row adds oldPower * row >> 3 along the old line; for example,
            // 1500 * 3 >> 3 = 562 on for follow, or minus that much for draw.
            cue.row = rows[i];
            cue.power = 1500;
            rollAll(new Sprite[] {cue, ball});
            // follow carries the cue ball on over the spot the ball left; draw brings it back from
            // the contact
            if (rows[i] > 0)
            {
                assertTrue(cue.x < 50 << 8);
            }
            else
            {
                assertTrue(cue.x > (50 << 8) + 1024);
            }
        }

        Sprite cue = new Sprite(60 << 8, 64 << 8, 0);
        table(new Sprite[] {cue});
        cue.heading = 0;
        cue.lane = 3;
        cue.power = 2000;
        roll(cue);
        // The cushion reverses heading 0 to 256, then the first bounce adds lane * 8 = 24.
        assertEquals(256 + 24, cue.heading);
    }

    @Test
    public void theSpinPointAndAimStayInTheirRanges() throws Exception
    {
        Sprite cue = new Sprite(60 << 8, 64 << 8, 0);
        table(new Sprite[] {cue});
        for (int i = 0; i < 5; i++)
        {
            cue.moveSpin(1);
            cue.moveSpin(3);
        }
        // Five presses from 0 stop at the limits 3 and -3; seven more pass the six steps needed
        // and stop at the opposite limits.
        assertEquals(3, cue.row);
        assertEquals(-3, cue.lane);
        for (int i = 0; i < 7; i++)
        {
            cue.moveSpin(2);
            cue.moveSpin(4);
        }
        assertEquals(-3, cue.row);
        assertEquals(3, cue.lane);

        cue.steer(1);
        // wrapAngle keeps the aim in 0..511, so 0 - 1 becomes 511 and 511 + 8 becomes 7.
        assertEquals(511, cue.direction);
        cue.steer(4);
        assertEquals(7, cue.direction);
    }
}
