/*
 * Checks the first run. The logo screen, screenState 4, holds for introTimer frames with no menu
 * background loaded; one frame later the images are loaded and the four-language list opens. Fire
 * on English builds the five-entry main menu. A second test checks that pauseApp and startApp stop
 * and restart the frame thread.
 */
package ATS;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest
{
    @Test
    public void logoStaysUntilItsTimerEndsThenTheLanguageListOpensOnAFirstRun() throws Exception
    {
        GameCanvas c = Harness.start();
        assertEquals(4, c.screenState);
        assertTrue(c.introTimer > 0);
        // Exactly introTimer frames still show the logo; the next one moves on.
        Harness.frames(c.introTimer);
        assertEquals(4, c.screenState);
        assertNull(c.menuBackground);

        Harness.frames(1);
        assertEquals(0, c.screenState);
        assertNotNull(c.tableImage);
        assertNotNull(c.ballsImage);
        assertEquals(4, c.menuItems.size());
        assertEquals("English", c.menuItems.elementAt(0));

        Harness.press(Harness.FIRE);
        assertEquals("New Game\0", c.menuItems.elementAt(0));
        assertEquals("Exit\0", c.menuItems.elementAt(4));
    }

    @Test
    public void pauseStopsTheFrameThreadAndStartRunsItAgain() throws Exception
    {
        Harness.start();
        // Harness.start stopped the frame thread, so startApp must bring it back before the check.
        Main.instance.startApp();
        assertTrue(Harness.frameThreadIs(true));
        Harness.stop();
        assertTrue(Harness.frameThreadIs(false));
    }
}
