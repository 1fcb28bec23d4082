/*
 * Picks each language in turn and checks that the menu is rebuilt in it and that a fresh
 * GameCanvas reads the same choice back from storage. The first pick comes from the first-run
 * list; later picks reach the list through settings.
 */
package ATS;

import static org.junit.Assert.*;

import org.junit.Test;

public class LanguageTest
{
    @Test
    public void eachLanguageReloadsTheStringsAndIsReadBackAfterARestart() throws Exception
    {
        GameCanvas c = Harness.start();
        Harness.frames(c.introTimer + 1);
        String[] newGame = {"New Game\0", "Nouvelle partie\0", "Nueva partida\0", "Neues Spiel\0"};
        // The order starts at 1 so that every pick differs from the one before it, and it ends on
        // English.
        int[] order = {1, 2, 3, 0};
        for (int i = 0; i < order.length; i++)
        {
            if (i > 0)
            {
                // Settings is menu string 3; UP then finds the entry of string 7, which opens the
                // language list again.
                Harness.choose(3);
                while (!c.menuItems.elementAt(c.menuIndex).equals(c.getString(7)))
                {
                    Harness.press(Harness.UP);
                }
                Harness.press(Harness.FIRE);
            }
            assertEquals("English", c.menuItems.elementAt(0));
            // The list opens with its cursor on the saved choice, options[3].
            assertEquals(c.options[3], c.menuIndex);
            while (c.menuIndex != order[i])
            {
                Harness.press(Harness.DOWN);
            }
            Harness.press(Harness.FIRE);

            assertEquals(order[i], c.options[3]);
            assertEquals(newGame[order[i]], c.menuItems.elementAt(0));
            // A new canvas proves that the choice was written to storage, not just held in memory.
            GameCanvas again = new GameCanvas();
            assertEquals(order[i], again.options[3]);
            assertEquals(newGame[order[i]], again.menuItems.elementAt(0));
            if (order[i] == 2)
            {
                // accented letters are single ISO-8859-1 bytes
                assertEquals("Música: Sí\0", again.getString(9));
            }
        }
    }
}
