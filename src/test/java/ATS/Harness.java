package ATS;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Starts the MIDlet in MicroEmulator's headless host, in this JVM, with record stores in memory,
 * then stops its frame thread so that a test paints each frame itself.
 */
class Harness
{
    static final int UP = 1, LEFT = 2, RIGHT = 5, DOWN = 6, FIRE = 8, BACK = 9, STAR = 42, POUND = 35;

    static GameCanvas canvas;
    static Graphics g;

    static GameCanvas start() throws Exception
    {
        if (canvas == null)
        {
            org.microemu.app.Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "ATS.Main"});
            for (int i = 0; i < 100 && canvas == null; i++)
            {
                Thread.sleep(50);
                if (Main.instance != null)
                {
                    canvas = Main.instance.gameCanvas;
                }
            }
            frameThreadIs(true);
            stop();
            g = Image.createImage(128, 160).getGraphics();
        }
        return canvas;
    }

    /** Pauses the MIDlet, waits until its frame thread has ended, then until no repaint is pending. */
    static void stop() throws Exception
    {
        Main.instance.pauseApp();
        frameThreadIs(false);
        canvas.serviceRepaints();
    }

    /** Waits, 10 s at the most, until the frame thread runs (past its start) or has ended; says whether it did. */
    static boolean frameThreadIs(boolean running) throws Exception
    {
        for (int i = 0; i < 200 && !frameThreadIsNow(running); i++)
        {
            Thread.sleep(50);
        }
        return frameThreadIsNow(running);
    }

    private static boolean frameThreadIsNow(boolean running)
    {
        return frameThreadRuns() == running && canvas.stopped != running;
    }

    private static boolean frameThreadRuns()
    {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
        {
            for (StackTraceElement e : stack)
            {
                if (e.getClassName().equals("ATS.GameCanvas") && e.getMethodName().equals("run"))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** Starts the game and brings it to the main menu: in English on a first run, or back from a level or story page. */
    static GameCanvas menu() throws Exception
    {
        start();
        if (canvas.screenState == 2)
        {
            scene().state = 0;
            press(BACK);
            frames(1);
        }
        if (canvas.screenState == 5)
        {
            canvas.saveData[65] = 0;
            press(BACK);
        }
        if (canvas.screenState == 4)
        {
            frames(canvas.introTimer + 1);
        }
        if (canvas.menuItems.contains("English"))
        {
            press(FIRE);
        }
        return canvas;
    }

    static void frames(int n)
    {
        for (int i = 0; i < n; i++)
        {
            canvas.paint(g);
        }
    }

    /** Presses the key of a game action (BACK: the right soft key; STAR, POUND: their keys), paints one frame and lets go. */
    static void press(int action)
    {
        hold(action, 1);
    }

    /** Presses the key of a game action, paints this many frames while it is down, and lets go. */
    static void hold(int action, int frameCount)
    {
        int code = action;
        if (action == BACK)
        {
            code = -7;
        }
        else if (action < 10)
        {
            code = canvas.getKeyCode(action);
        }
        canvas.keyPressed(code);
        frames(frameCount);
        canvas.keyReleased(code);
    }

    /** Presses and lets go of the key of a game action before the next frame, then paints that frame. */
    static void tap(int action)
    {
        hold(action, 0);
        frames(1);
    }

    static void press(int action, int times)
    {
        for (int i = 0; i < times; i++)
        {
            press(action);
        }
    }

    /** Chooses the main menu entry with this string number. */
    static void choose(int stringIndex)
    {
        for (int i = 0; i < 6 && !canvas.menuItems.elementAt(canvas.menuIndex).equals(canvas.getString(stringIndex)); i++)
        {
            press(DOWN);
        }
        press(FIRE);
    }

    /** A new game from the menu: character select and story page 1, then level 1 loads. */
    static GameScreen newGame() throws Exception
    {
        menu();
        choose(0);
        press(FIRE);
        return load();
    }

    /** Fire on a story page or the Continue entry, then the frame that builds its table. */
    static GameScreen load() throws Exception
    {
        press(FIRE);
        frames(1);
        return scene();
    }

    static Vector balls(GameScreen s) throws Exception
    {
        return (Vector) field(s, "sprites");
    }

    static GameScreen scene() throws Exception
    {
        return (GameScreen) field(canvas, "gameScene");
    }

    /** Fire for the gauge, gaugeFrames frames, fire to shoot, then frames until the balls stop. */
    static void shoot(int gaugeFrames) throws Exception
    {
        GameScreen s = scene();
        press(FIRE);
        frames(gaugeFrames);
        press(FIRE);
        for (int i = 0; i < 1000 && s.state == 3; i++)
        {
            frames(1);
        }
    }

    static Object field(Object o, String name) throws Exception
    {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }
}
