/*
 * Follows a new story game from the main menu through character select, where RIGHT and LEFT cycle
 * options[2] and store it, then story page 1 and back, to the first level's table. A second test
 * plays level 1 with a seeded random: one full shot, then missed shots until the lives run out and
 * Fire leads back to the menu.
 */
package ATS;

import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.Test;

public class StoryTest
{
    @Test
    public void characterSelectAndStoryLeadToTheFirstLevel() throws Exception
    {
        GameCanvas c = Harness.menu();
        Harness.choose(0);
        assertEquals(5, c.screenState);
        assertEquals(0, c.saveData[65]);
        Harness.press(Harness.RIGHT);
        assertEquals(2, c.options[2]);
        Harness.press(Harness.RIGHT);
        // options[2] wraps from 2 to 0, and LEFT wraps it back to 2; a new canvas reads 2, so each
        // change is stored.
        assertEquals(0, c.options[2]);
        Harness.press(Harness.LEFT);
        assertEquals(2, new GameCanvas().options[2]);

        Harness.press(Harness.BACK);
        assertEquals(0, c.screenState);
        Harness.choose(0);
        Harness.press(Harness.FIRE);
        assertEquals(1, c.saveData[65]);
        // Fire on the character page sets page 1 and copies options[2] into saveData[66].
        assertEquals(2, c.saveData[66]);
        Harness.press(Harness.BACK);
        // BACK from the story page resets the page to 0.
        assertEquals(0, c.saveData[65]);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        assertEquals(2, c.screenState);
        Harness.frames(1);

        GameScreen s = Harness.scene();
        assertEquals(1, Harness.field(s, "level"));
        assertEquals(4, Harness.balls(s).size());
        assertEquals((byte) 10, Harness.field(s, "lives"));
        assertEquals(0, s.state);
        assertEquals(18, s.aimLength);
    }

    @Test
    public void oddLevelShotsCostLivesUntilTheGameIsOver() throws Exception
    {
        Main.random = new java.util.Random(1);
        GameScreen s = Harness.newGame();
        GameCanvas c = Harness.canvas;
        Vector balls = Harness.balls(s);
        Sprite cue = (Sprite) balls.elementAt(0);

        // a full shot at the aimed ball: one life for the shot, one back for each ball potted
        Harness.shoot(31);
        assertEquals(0, s.state);
        int potted = 4 - balls.size();
        assertEquals((byte) (9 + potted), Harness.field(s, "lives"));
        for (int i = 0; i < balls.size(); i++)
        {
            assertEquals(0, ((Sprite) balls.elementAt(i)).power);
        }
        assertTrue(cue.x < 100 << 8);
        // saveData[0] holds the cue ball's x in pixels, so the table is stored after the shot.
        assertEquals(cue.x >> 8, c.saveData[0]);

        // shots that touch nothing cost a second life each
        int lives = 9 + potted;
        // Each miss costs 2, so an odd count ends at -1; for example 1 - 2 = -1, which is why the
        // check is floored there.
        while (lives > 0)
        {
            cue.direction = 384;
            Harness.shoot(0);
            lives -= 2;
            assertEquals((byte) Math.max(lives, -1), Harness.field(s, "lives"));
        }
        assertEquals(5, s.state);
        Harness.press(Harness.FIRE);
        // Fire after the final shot leads to screenState 3, and another Fire returns to the menu
        // with string 1 as entry 1.
        assertEquals(3, c.screenState);
        Harness.press(Harness.FIRE);
        assertEquals(0, c.screenState);
        assertEquals(c.getString(1), c.menuItems.elementAt(1));
    }
}
