/*
 * Drives the main menu with Harness key presses on the shared canvas: the cursor wraps at both
 * ends, two settings toggle with their labels changing, and the options are stored where a new
 * GameCanvas reads them back. The exit entry then clears the MIDlet's canvas and stops the frame
 * loop.
 */
package ATS;

import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest
{
    @Test
    public void settingsAreSavedAndTheExitEntryEndsTheApp() throws Exception
    {
        GameCanvas c = Harness.menu();
        assertEquals(0, c.menuIndex);
        // UP on the first entry wraps to the last.
        Harness.press(Harness.UP);
        assertEquals("Exit\0", c.menuItems.elementAt(c.menuIndex));
        Harness.press(Harness.DOWN);
        assertEquals(0, c.menuIndex);

        Harness.choose(3);
        assertEquals(c.getString(6), c.menuItems.elementAt(c.menuIndex));
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals(0, c.options[0]);
        assertEquals(c.getString(8), c.menuItems.elementAt(0));
        Harness.press(Harness.FIRE);
        assertEquals(1, c.options[0]);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        assertEquals(0, c.options[1]);
        assertEquals(c.getString(10), c.menuItems.elementAt(1));

        // A second canvas reads the options back, so each toggle was already stored.
        GameCanvas again = new GameCanvas();
        assertArrayEquals(new byte[] {1, 0, 1, 0}, again.options);
        assertEquals(c.getString(0), again.menuItems.elementAt(0));

        Harness.press(Harness.BACK);
        assertEquals(c.getString(3), c.menuItems.elementAt(c.menuIndex));
        // This change is made in memory only, so reading 2 back after exit shows the options were
        // written on the way out.
        c.options[2] = 2;
        Harness.choose(5);
        assertNull(Main.instance.gameCanvas);
        assertTrue(c.stopped);
        assertEquals(2, new GameCanvas().options[2]);
    }
}
