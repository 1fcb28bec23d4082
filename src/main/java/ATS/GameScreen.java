/*
 * Runs one table of a ball-and-pocket game in a 128 by 160 area. It builds the balls from a
 * 67-byte save array and moves play through aiming, power, spin, rolling and placement states.
 * Wall bounces and ball-to-ball impulses are resolved in fixed-point integer math with a 512-step
 * turn, and each finished shot is scored into lives and level. It paints the table, balls, HUD and
 * a timed message queue. handleKey, updateState (or update during the tutorial) and paint are the
 * entry points; changeState and advanceTurn carry a shot from firing to scoring, and saveTable
 * writes the array to a record store.
 */
package ATS;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Positions are integers stored as high byte * 256 + low byte, so slot bytes 100,0 mean 25600.
 * Angles run 0 to 511 for a full turn, with + 256 reversing a heading. The constructor assigns the
 * static Sprite.screen, so it always refers to the newest GameScreen.
 */
public class GameScreen {

    /**
     * Counts paint calls. Bit 0 blinks the ball being placed, and the low three bits phase the aim
     * guide. Firing a shot and leaving the gauge with '*' or back reset it.
     */
    private int frameCounter = 0;
    /**
     * Whether '#' has marked the balls other than the player's.
     */
    private boolean marksShown = false;
    /**
     * The ball the keys steer, built from slot 0 and kept at index 0 of sprites. It is null from
     * the moment updateState removes it until changeState places a new one.
     */
    private Sprite player = null;
    /**
     * Every ball on the table, in slot order from the constructor; a replacement player is
     * inserted at index 0. Index 1 is the ball that findDirection aims at when a turn starts, and
     * the ball whose first contact is allowed on odd levels.
     */
    private Vector sprites = new Vector();
    /**
     * Balls other than the player removed during the current shot. It picks which message
     * updateState shows and is added to lives after a shot without a foul on odd levels.
     */
    private int pottedCount = 0;
    /**
     * Mirrors saveData[64] and is a byte so it can be stored there directly; paintHud draws five
     * pixels of bar per life.
     */
    private byte lives = 10;
    /**
     * Set when the first contact is with a ball other than index 1, when the player is removed, or
     * when a shot touched nothing; advanceTurn takes a life for it and clears it.
     */
    private boolean fouled = false;
    /**
     * Gauge width in pixels. It sweeps between 0 and 64 while state is 1, and its value at FIRE
     * sets the shot power.
     */
    private int gauge = 0;
    /**
     * Always +2 or -2; it flips at the ends of the gauge range so the bar sweeps back and forth.
     */
    private int gaugeStep = 2;
    /**
     * 0 steers the aim, 1 runs the power gauge, 2 drives a newly placed ball, 3 waits for the
     * balls to stop, 4 moves the spin point with the arrow keys, and 5 waits for a key after a
     * round has ended.
     */
    public int state = 0;
    /**
     * -1 means none. Otherwise changeState jumps straight to this state instead of taking its
     * usual step. updateState sets it to 2 when the player is removed, and the '*' key uses it to
     * enter the spin state and to come back.
     */
    private int nextState = -1;
    private int tableOffset = 0;
    /**
     * A rolling ball whose power falls below stopPower stops; the aim guide is aimLength pixels.
     */
    public int stopPower = 0;
    public int aimLength = 0;
    /**
     * Counts calls to paintMessages since the head message was first shown; at 0 the message is
     * drawn. updateState in state 5 and update pin it to 1.
     */
    private int timer = 0;
    /**
     * Queue of message texts. Only the head is drawn, and paintMessages drops it after a time that
     * shrinks as the queue grows.
     */
    private Vector messages = new Vector();
    /**
     * Supplies saveData, strings, images, menu state and the needsRedraw flag that paint consumes
     * and clears.
     */
    public GameCanvas model = null;
    /**
     * Set at the first ball contact of a shot on odd levels below 20, so only that contact is
     * judged. changeState clears it when the next shot is fired.
     */
    private boolean warned = false;
    /**
     * The six pockets tested by isInPocket lie in the gaps that clampToBounds leaves in the
     * walls: x 0x300 and 0x7c00 lie beyond the corner wall ends, and 0x4000 lies in the middle
     * gap.
     */
    private int[] pocketX = {0x300, 0x4000, 0x7c00, 0x300, 0x4000, 0x7c00};
    /**
     * Pocket centres sit beyond the cushions. The top row lies at 0x2000 or 0x1d00, above the top
     * cushion at 9728, and the bottom row at 0x5f00 or 0x6200, below the bottom cushion at 23040.
     */
    private int[] pocketY = {0x2000, 0x1d00, 0x2000, 0x5f00, 0x6200, 0x5f00};
    /**
     * 0 is normal play. nextStage counts this up through the tutorial, and saveTable writes
     * nothing while it is non-zero.
     */
    private int tutorialStep = 0;
    /**
     * Tutorial animation counter, reset to 0 with wobbleStep 1 by each nextStage. update swings it
     * between limits that depend on the step.
     */
    private int wobble = 0;
    private int wobbleStep = 1;
    /**
     * Copied from saveData[65] when not in the tutorial. Odd and even values below 20 follow
     * different rules, and values of 20 and up follow a third set.
     */
    private int level;
    /**
     * True only for a freshly laid-out table. The first shot fired on an odd level below 20
     * consumes it to add 300 power and shift the player's y at random.
     */
    private boolean needsBoost = false;
    /**
     * From level 20 up, records whether the last round ended with one ball left; the state-5 key
     * handler reads it to decide whether the level advances.
     */
    private boolean lastRoundSurvived = false;

    /**
     * resume false loads the built-in layout for the level, and true reuses the balls already
     * held in saveData. tutorial runs the nextStage steps instead of either.
     */
    public GameScreen(GameCanvas canvas, boolean resume, boolean tutorial) {
        // The tuning values come from saveData[66]. Any value other than 0, 1 or 2 leaves
        // stopPower and aimLength at 0.
        model = canvas;
        Sprite.screen = this;
        model.needsRedraw = true;

        if (model.saveData[66] == 1) {
            tableOffset = 2560;
            stopPower = 280;
            aimLength = 16;
        } else if (model.saveData[66] == 2) {
            tableOffset = 2304;
            stopPower = 310;
            aimLength = 18;
        } else if (model.saveData[66] == 0) {
            tableOffset = 2816;
            stopPower = 250;
            aimLength = 14;
        }
        // The tutorial path skips level loading and saveTable entirely; nextStage builds its own
        // two balls.
        if (tutorial) {
            nextStage();
            return;
        }

        level = model.saveData[65];


        // A new game overwrites bytes 0..63 with the level's layout. i counts the bytes written,
        // so i / 4 balls are placed and the remaining slots are blanked below.
        if (!resume) {

            // each ball takes four bytes: x high, x low, y high, y low
            needsBoost = true;
            int i = 0;

            switch (level) {

                // Every layout starts at slot 0, which becomes the player. Bytes 100,0,64,0 decode
                // to (25600, 16384), the same spot where nextStage and changeState put a new
                // player.
                case 1:
                    model.saveData[i++] = 100;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 42;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 62;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 66;
                    model.saveData[i++] = 00;
                    // Only this layout writes lives; every other level keeps saveData[64] as it
                    // was.
                    model.saveData[64] = 10;
                    break;

                case 2:
                    model.saveData[i++] = 100;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 10;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 89;
                    model.saveData[i++] = 00;
                    break;

                case 3:
                    model.saveData[i++] = 100;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 42;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 62;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 66;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 34;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;
                    break;

                case 4:
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 62;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 66;
                    model.saveData[i++] = 00;
                    break;

                case 5:
                    model.saveData[i++] = 100;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 42;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 34;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 60;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 34;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 68;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 62;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 66;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 34;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;
                    break;

                case 6:
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 74;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 54;
                    model.saveData[i++] = 00;
                    break;

                case 7:
                    model.saveData[i++] = 100;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 42;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 34;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 60;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 34;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 68;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 26;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 62;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 66;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 30;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 62;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 30;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 66;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 34;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;
                    break;

                case 8:
                    model.saveData[i++] = 80;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 40;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 42;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 13;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 40;
                    model.saveData[i++] = 00;
                    break;

                case 9:
                    model.saveData[i++] = 100;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 42;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 30;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 58;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 30;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 70;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 62;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 66;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 34;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 60;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 34;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 34;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 68;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 30;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 62;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 30;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 66;
                    model.saveData[i++] = 00;
                    break;

                // Levels 10 and 26 through 30 share this three-ball layout.
                case 10:
                    model.saveData[i++] = 24;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 17;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 51;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 17;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 77;
                    model.saveData[i++] = 00;
                    break;

                case 11:
                    model.saveData[i++] = 100;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 42;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 26;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 56;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 26;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 72;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 62;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 66;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 34;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 60;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 34;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 68;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 30;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 58;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 30;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 70;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 26;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 60;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 26;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 26;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 68;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 34;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 30;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 62;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 30;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 66;
                    model.saveData[i++] = 00;
                    break;

                // Level 21 repeats level 2's layout, and levels 22, 23 and 25 repeat those of 4, 6
                // and 8.
                case 21:
                    model.saveData[i++] = 100;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 10;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 89;
                    model.saveData[i++] = 00;
                    break;

                case 22:
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 62;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 38;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 66;
                    model.saveData[i++] = 00;
                    break;

                case 23:
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 74;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 54;
                    model.saveData[i++] = 00;
                    break;

                case 24:
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 90;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 66;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 28;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 83;
                    // A low y byte of 64 puts this ball off the whole-byte grid: y = 83 * 256 + 64
                    // = 21312.
                    model.saveData[i++] = 64;
                    break;

                case 25:
                    model.saveData[i++] = 80;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 40;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 42;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 13;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 40;
                    model.saveData[i++] = 00;
                    break;

                case 26:
                    model.saveData[i++] = 24;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 17;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 51;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 17;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 77;
                    model.saveData[i++] = 00;
                    break;

                case 27:
                    model.saveData[i++] = 24;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 17;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 51;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 17;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 77;
                    model.saveData[i++] = 00;
                    break;

                case 28:
                    model.saveData[i++] = 24;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 17;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 51;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 17;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 77;
                    model.saveData[i++] = 00;
                    break;

                case 29:
                    model.saveData[i++] = 24;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 17;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 51;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 17;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 77;
                    model.saveData[i++] = 00;
                    break;

                case 30:
                    model.saveData[i++] = 24;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 64;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 17;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 51;
                    model.saveData[i++] = 00;

                    model.saveData[i++] = 17;
                    model.saveData[i++] = 00;
                    model.saveData[i++] = 77;
                    model.saveData[i++] = 00;
                    break;
            }

            // Bytes the layout did not write get -1. A first byte of -1 marks a slot as empty when
            // the balls are rebuilt below.
            for (; i < 64; ++i) {
                model.saveData[i] = -1;
            }
        }

        // Read in both paths. On resume it holds whatever saveTable(true) or the state-5 key
        // handler last stored.
        lives = model.saveData[64];
        // Each level queues an intro message without clearing the queue, so it waits behind
        // earlier ones. Some levels share a string index, such as 10 and 25.
        switch (level) {
            case 1:
                showMessage(model.getString(16), false);
                break;
            case 2:
                showMessage(model.getString(18), false);
                break;
            case 3:
                showMessage(model.getString(20), false);
                break;
            case 4:
                showMessage(model.getString(22), false);
                break;
            case 21:
                showMessage(model.getString(18), false);
                break;
            case 5:
                showMessage(model.getString(23), false);
                break;
            case 6:
                showMessage(model.getString(25), false);
                break;
            case 22:
                showMessage(model.getString(22), false);
                break;
            case 7:
                showMessage(model.getString(26), false);
                break;
            case 8:
                showMessage(model.getString(28), false);
                break;
            case 25:
                showMessage(model.getString(31), false);
                break;
            case 9:
                showMessage(model.getString(29), false);
                break;
            case 10:
                showMessage(model.getString(31), false);
                break;
            case 26:
                showMessage(model.getString(34), false);
                break;
            case 27:
                showMessage(model.getString(35), false);
                break;
            case 28:
                showMessage(model.getString(36), false);
                break;
            case 29:
                showMessage(model.getString(37), false);
                break;
            case 30:
                showMessage(model.getString(38), false);
                break;
            case 11:
                showMessage(model.getString(32), false);
                break;
            case 23:
                showMessage(model.getString(25), false);
                break;
            case 24:
                showMessage(model.getString(28), false);
                break;
            default:
                break;
        }

        // Below 20, odd and even levels get different rule messages. From 20 up, the tuning is
        // forced to the setting-2 values whatever saveData[66] held.
        if (level < 20) {
            if (level % 2 == 1) {
                showMessage(model.getString(44), false);
                showMessage(model.getString(45), false);
            } else {
                showMessage(model.getString(46), false);
                showMessage(model.getString(47), false);
            }
        } else {
            showMessage(model.getString(47), false);
            tableOffset = 2304;
            stopPower = 310;
            aimLength = 18;
        }

        // Rebuilds the balls from the 16 four-byte slots and skips any slot whose first byte is
        // -1. Low bytes are stored signed, so 256 is added to negatives: a stored -56 reads as
        // 200, matching the (byte)(x & 255) in saveTable.
        for (int z = 0; z < 16; ++z) {

            if (model.saveData[z * 4] != -1) {
                int x = (model.saveData[z * 4] << 8);
                int b = model.saveData[(z * 4) + 1];
                if (b < 0) {
                    b = 256 + b;
                }
                x += b;
                int y = (model.saveData[(z * 4) + 2] << 8);
                b = model.saveData[(z * 4) + 3];
                if (b < 0) {
                    b = 256 + b;
                }
                y += b;

                // The slot number goes to each Sprite as its third argument, and saveTable writes
                // each sprite back at s.id * 4.
                if (z == 0) {
                    player = new Sprite(x, y, z);
                    sprites.addElement(player);
                } else {
                    sprites.addElement(new Sprite(x, y, z));
                }
            }
        }

        // Slot 0 holds a ball in every layout here, so index 1 is the first other filled slot, and
        // the opening aim points at it.
        player.direction =
                findDirection((Sprite) sprites.elementAt(1),
                player.x, player.y);
        // Persists the new or reloaded table at once, without rebuilding the slots from the
        // sprites.
        saveTable(false);
    }

    /**
     * Writes bytes 0..66 of saveData as the only record of "TSPTableInfo". With saveGame true it
     * first rebuilds lives and the ball slots from the live sprites, so balls removed since the
     * last save come back as empty slots. It does nothing while tutorialStep is non-zero.
     */
    public void saveTable(boolean saveGame) {
        if (tutorialStep == 0) {
            if (saveGame) {
                model.saveData[64] = lives;
                for (int z = 0; z < 64; ++z) {
                    model.saveData[z] = -1;
                }

                for (int z = 0; z < sprites.size(); ++z) {

                    Sprite s = (Sprite) sprites.elementAt(z);
                    // The byte cast keeps the low eight bits. x = 25800 writes a high byte of 100
                    // and a low byte of 200, stored as -56, which the constructor turns back into
                    // 200.
                    model.saveData[s.id * 4] = (byte) (s.x >> 8);
                    model.saveData[(s.id * 4) + 1] = (byte) (s.x & 255);

                    model.saveData[(s.id * 4) + 2] =
                            (byte) (s.y >> 8);
                    model.saveData[(s.id * 4) + 3] =
                            (byte) (s.y & 255);
                }

            }

            try {
                // Deleting first means the store holds only the new record. The exception raised
                // when no store exists yet is ignored.
                RecordStore.deleteRecordStore("TSPTableInfo");
            } catch (Exception e1) {
            }

            // Errors while writing are swallowed, and play continues on the in-memory saveData. A
            // failed add still closes the store.
            RecordStore store = null;
            try {
                store = RecordStore.openRecordStore("TSPTableInfo", true);
                // The 67 bytes are the 16 ball slots, lives at 64, the level at 65 and the tuning
                // setting at 66.
                store.addRecord(model.saveData, 0, 67);
                store.closeRecordStore();
            } catch (Exception e) {
                try {
                    store.closeRecordStore();
                } catch (Exception e2) {
                }
            }

        }
    }

    /**
     * True when the ball is within 1536 units of any of the six pockets. The squares are compared
     * (1536 squared is 2359296) so that no root is needed.
     */
    public boolean isInPocket(Sprite s) {
        for (int z = 0; z < 6; ++z) {
            int x = pocketX[z] - s.x;
            int y = pocketY[z] - s.y;

            // A ball at (0x600, 0x2000) is 768 from the first pocket. 768 squared is 589824, under
            // the limit, so the ball counts as in.
            if (((x * x) + (y * y)) < 2359296) {
                return true;
            }
        }
        return false;
    }

    /**
     * Pushes a ball that has crossed a cushion back onto it, reflects its heading, and returns
     * whether it did. Top and bottom cushions span x 3072..14848 and 17920..29696, leaving gaps
     * for the pockets; beyond each cushion end the edge is a 45-degree jaw. Left and right
     * cushions span y 10496..22272 in the same way. A heading equal to wallAngle comes out as
     * wallAngle + 256, reversed.
     */
    public boolean clampToBounds(Sprite s) {
        int wallAngle = 256;
        boolean didBounce = false;

        if ((s.x >= 3072 && s.x <= 14848)
                || (s.x >= 17920 && s.x <= 29696)) {
            if (s.y < 9728) {
                s.y = 9728;
                wallAngle = 0x180;
                didBounce = true;
            }
            if (s.y > 23040) {
                s.y = 23040;
                wallAngle = 0x80;
                didBounce = true;
            }
        } else if (s.x < 3072) {
            int diff = 3072 - s.x;

            if (s.y < 9728) {
                int diff2 = 9728 - s.y;

                if (diff < diff2) {
                    s.x = 3072 - diff2;
                    wallAngle = 0x1c0;
                    didBounce = true;
                }
            }
            if (s.y > 23040) {
                int diff2 = s.y - 23040;

                if (diff < diff2) {
                    s.x = 3072 - diff2;
                    wallAngle = 0x40;
                    didBounce = true;
                }
            }
        } else if (s.x > 29696) {
            int diff = s.x - 29696;

            if (s.y < 9728) {
                int diff2 = 9728 - s.y;

                if (diff < diff2) {
                    s.x = 29696 + diff2;
                    wallAngle = 0x140;
                    didBounce = true;
                }
            }
            if (s.y > 23040) {
                int diff2 = s.y - 23040;

                if (diff < diff2) {
                    s.x = 29696 + diff2;
                    wallAngle = 0xc0;
                    didBounce = true;
                }
            }
        } else if (s.x < 16384) {
            int diff = s.x - 14848;

            if (s.y < 9728) {
                int diff2 = 9728 - s.y;

                if (diff < diff2) {
                    s.x = 14848 + diff2;
                    wallAngle = 0x140;
                    didBounce = true;
                }
            }
            if (s.y > 23040) {
                int diff2 = s.y - 23040;

                if (diff < diff2) {
                    s.x = 14848 + diff2;
                    wallAngle = 0xc0;
                    didBounce = true;
                }
            }
        } else {
            int diff = 17920 - s.x;

            if (s.y < 9728) {
                int diff2 = 9728 - s.y;

                if (diff < diff2) {
                    s.x = 17920 - diff2;
                    wallAngle = 0x1c0;
                    didBounce = true;
                }
            }
            if (s.y > 23040) {
                int diff2 = s.y - 23040;

                if (diff < diff2) {
                    s.x = 17920 - diff2;
                    wallAngle = 0x40;
                    didBounce = true;
                }
            }
        }

        // This second pass handles the left and right walls in the same way, with x and y swapped.
        // If both passes hit, only the later wallAngle is used for the reflection.
        if (s.y >= 10496 && s.y <= 22272) {
            if (s.x < 2304) {
                s.x = 2304;
                wallAngle = 0x100;
                didBounce = true;
            }
            if (s.x > 30464) {
                s.x = 30464;
                wallAngle = 0;
                didBounce = true;
            }
        } else if (s.y < 10496) {
            int diff = 10496 - s.y;

            if (s.x < 2304) {
                int diff2 = 2304 - s.x;

                if (diff < diff2) {
                    s.y = 10496 - diff2;
                    wallAngle = 0xc0;
                    didBounce = true;
                }
            }
            if (s.x > 30464) {
                int diff2 = s.x - 30464;

                if (diff < diff2) {
                    s.y = 10496 - diff2;
                    wallAngle = 0x40;
                    didBounce = true;
                }
            }
        } else {
            int diff = s.y - 22272;

            if (s.x < 2304) {
                int diff2 = 2304 - s.x;

                if (diff < diff2) {
                    s.y = 22272 + diff2;
                    wallAngle = 0x40;
                    didBounce = true;
                }
            }
            if (s.x > 30464) {
                int diff2 = s.x - 30464;

                if (diff < diff2) {
                    s.y = 22272 + diff2;
                    wallAngle = 0xc0;
                    didBounce = true;
                }
            }
        }

        // With wallAngle 0, heading 64 becomes 0 - 64 - 256 = -320, which wraps to 192, and
        // heading 0 becomes 256.
        if (didBounce) {
            // mirror the heading about the wall's normal
            s.heading = wrapAngle((wallAngle - s.heading)
                    + wallAngle - 256);
        }
        return didBounce;
    }

    /**
     * Tests s1 against every other ball within 1024 and exchanges motion with each one touched,
     * returning whether any was. Headings are unwrapped to within half a turn of each other before
     * the offset is taken, and offsets are clamped to a quarter turn. The part of each ball's
     * power that points along the line between the two balls passes to the other, and the rest
     * goes sideways. s2 is updated inside the loop, s1 only once at the end.
     */
    public boolean collideSprites(Sprite s1) {
        boolean contact = false;
        // power and rdx/rdy accumulate s1's outcome across all contacts. The shares below are
        // taken from s1.power, which does not change until the loop ends.
        int power = s1.power;
        int heading = s1.heading;

        // A heading h gives an x step from sineTable[h + 128] and a y step from sineTable[h], each
        // multiplied by power and shifted down 8 bits.
        int rdx = Sprite.sineTable[wrapAngle(heading + 128)] * power >> 8;
        int rdy = Sprite.sineTable[wrapAngle(heading)] * power >> 8;

        for (int z = 0; z < sprites.size(); ++z) {

            Sprite s2 = (Sprite) sprites.elementAt(z);
            if (s2 != s1) {
                int dx = s2.x - s1.x;
                int dy = s2.y - s1.y;
                // sqrt(1048576) = 1024

                if ((dx * dx) + (dy * dy) < 1048576) {

                    // Only odd levels below 20 judge the first contact of a shot. Touching index 1
                    // first shows one message; touching any other ball first is a foul.
                    if (level < 20 && (level & 1) == 1 && !warned) {
                        warned = true;
                        if (z == 1) {
                            showMessage(model.getString(48), true);
                        } else {
                            fouled = true;
                            showMessage(model.getString(49), true);
                        }
                    }

                    contact = true;

                    // split each ball's momentum into the part along the line of impact
                    // and the part that glances off
                    int impactAngle = wrapAngle(atan2Approx(dy, dx));
                    // If the two angles differ by more than half a turn, 512 is added to the
                    // smaller so the offset is taken the short way round. Heading 500 and impact
                    // 10 become 500 and 522, giving an offset of -22.
                    int ownHeading = heading;
                    if (impactAngle > ownHeading + 256) {
                        ownHeading += 512;
                    }
                    if (ownHeading > impactAngle + 256) {
                        impactAngle += 512;
                    }
                    int offset = ownHeading - impactAngle;
                    if (offset > 128) {
                        offset = 128;
                    }
                    if (offset < -128) {
                        offset = -128;
                    }
                    // directness is 128 for a head-on hit and 0 at a quarter turn or more off.
                    // With power 1000 and offset 64, 500 passes to s2 along the impact line and
                    // 500 is kept.
                    int directness = 128 - Math.abs(offset);

                    int passedOn = s1.power * directness >> 7;
                    int kept = power - passedOn;

                    int pushX = Sprite.sineTable[wrapAngle(impactAngle + 128)] * passedOn >> 8;
                    int pushY = Sprite.sineTable[wrapAngle(impactAngle)] * passedOn >> 8;

                    int signedDirectness = directness;
                    if (offset < 0) {
                        signedDirectness = -directness;
                    }

                    // While |offset| is within a quarter turn, the sideways share leaves along
                    // ownHeading ± directness. That works out to impact + 128 for a positive
                    // offset and impact - 128 for a negative one, square to the line of impact. It
                    // is added on top of s1's incoming rdx/rdy.
                    int deflected = s1.power * (128 - directness) >> 7;
                    int reflectX = rdx
                            + (Sprite.sineTable[wrapAngle(ownHeading + signedDirectness + 128)]
                            * deflected >> 8);
                    int reflectY = rdy
                            + (Sprite.sineTable[wrapAngle(ownHeading + signedDirectness)]
                            * deflected >> 8);

                    // The same split is done from s2's side using the reverse of the impact angle;
                    // passedBack is the share of s2's own power that goes to s1.
                    int reverseAngle = wrapAngle(impactAngle + 256);
                    int otherHeading = s2.heading;
                    if (reverseAngle > otherHeading + 256) {
                        otherHeading += 512;
                    }
                    if (otherHeading > reverseAngle + 256) {
                        reverseAngle += 512;
                    }
                    int otherOffset = otherHeading - reverseAngle;
                    if (otherOffset > 128) {
                        otherOffset = 128;
                    }
                    if (otherOffset < -128) {
                        otherOffset = -128;
                    }
                    int otherDirectness = 128 - Math.abs(otherOffset);

                    int passedBack = s2.power * otherDirectness >> 7;
                    // s1's final speed is the scalar sum kept + passedBack, while its direction
                    // comes from the vector sum built in rdx/rdy.
                    power = kept + passedBack;
                    rdx = reflectX + (Sprite.sineTable[wrapAngle(reverseAngle + 128)]
                            * passedBack >> 8);
                    rdy = reflectY + (Sprite.sineTable[wrapAngle(reverseAngle)]
                            * passedBack >> 8);

                    int otherSigned = otherDirectness;
                    if (otherOffset < 0) {
                        otherSigned = -otherDirectness;
                    }

                    int otherDeflected = s2.power * (128 - otherDirectness) >> 7;
                    int otherX = pushX
                            + (Sprite.sineTable[wrapAngle(otherHeading + otherSigned + 128)]
                            * otherDeflected >> 8);
                    int otherY = pushY
                            + (Sprite.sineTable[wrapAngle(otherHeading + otherSigned)]
                            * otherDeflected >> 8);

                    // s2's new motion is the push from s1 plus its own sideways share, and its
                    // power is the length of that vector. Head-on into a still ball, s1 ends with
                    // power 0 and s2 takes the whole push.
                    s2.power = isqrt(otherX * otherX + otherY * otherY);
                    s2.heading = wrapAngle(atan2Approx(otherY, otherX));
                }
            }
        }
        // Several contacts in one call can take more than the running power holds, because each
        // share is taken from s1.power, so the total is floored at 0.
        if (contact) {
            if (power < 0) {
                power = 0;
            }
            s1.power = power;
            s1.heading = wrapAngle(atan2Approx(rdy, rdx));
        }
        return contact;
    }

    /**
     * Brings any angle into 0..511: -320 becomes 192 and 700 becomes 188. Each pass moves it 512
     * closer, so values far out take several passes.
     */
    public int wrapAngle(int angle) {
        while (angle < 0 || angle >= 512) {

            if (angle < 0) {
                angle += 512;
            }
            if (angle >= 512) {
                angle -= 512;
            }
        }
        return angle;
    }

    /**
     * Returns the heading from (px, py) toward s by brute force. It takes the distance, then tries
     * all 512 headings and keeps the one whose sineTable step of that length lands nearest (dx,
     * dy) by summed absolute error. Ties keep the lower heading, and if s sits on the point every
     * error is 0, so heading 0 is returned. sineTable needs at least 640 entries for the i + 128
     * lookups.
     */
    public int findDirection(Sprite s, int px, int py) {
        int dx = s.x - px;
        int dy = s.y - py;

        // at first "length" is square. then we sqrt(length).
        int length = (dx * dx) + (dy * dy);

        length = isqrt(length);

        int leastDiff = 16777215;
        int bestDirection = 0;

        for (int i = 0; i < 512; ++i) {
            int dx2 = Sprite.sineTable[i + 128] * length >> 8;
            int dy2 = Sprite.sineTable[i] * length >> 8;

            int ax = Math.abs(dx - dx2);
            int ay = Math.abs(dy - dy2);

            if (ax + ay < leastDiff) {
                leastDiff = ax + ay;
                bestDirection = i;
            }
        }
        return bestDirection;
    }

    /**
     * Returns floor(sqrt(x)) for non-negative x, settling one result bit per pass from 32768 down.
     * Because bit is 1 << shift, trial equals (root + bit)² - root², and x holds what is left
     * after root² is taken off. Example, isqrt(10): bit 2 gives trial 4, so root is 2 and x is 6;
     * bit 1 gives trial 5, so root is 3 and x is 1; the result is 3. A negative x passes no test
     * and yields 0.
     */
    public static int isqrt(int x) {
        int root = 0;
        int bit = 32768;
        int shift = 15;

        do {
            int trial = ((root << 1) + bit) << shift;
            shift--;

            if (x >= trial) {
                root += bit;
                x -= trial;
            }
        } while ((bit >>= 1) != 0);
        return root;
    }

    /**
     * Approximates the angle of (x, y) in 512 steps, linear in (x - |y|) / (x + |y|) within each
     * half turn. y = 0 with x > 0 gives 0, x = 0 gives 128, and y = 0 with x < 0 gives 256. A
     * negative y negates the result, so values run from -256 to 256, and each caller here passes
     * them through wrapAngle.
     */
    public static int atan2Approx(int y, int x) {
        // The two nudges to y2 avoid a zero divisor when x and y are both 0, which then yields
        // 128. They also shift exact diagonals by one step: (10, 10) gives 67 instead of 64.
        int y2 = Math.abs(y);
        if (y2 + x == 0) {
            y2++;
        }

        if (y2 - x == 0) {
            y2++;
        }

        int ang;
        if (x >= 0) {
            ang = 64 - ((64 * (((x - y2) << 8) / (x + y2))) >> 8);
        } else {
            ang = 192 - ((64 * (((x + y2) << 8) / (y2 - x))) >> 8);
        }

        if (y < 0) {
            return -ang;
        }

        return ang;
    }

    /**
     * keyCode is a Canvas game action, or the key code of '#' or '*'; GAME_A is back. marksShown
     * is cleared before dispatch, so '#' toggles it and any other key turns it off.
     */
    public void handleKey(int keyCode) {

        boolean wasShown = marksShown;
        marksShown = false;
        // State 3 has no case, so while balls roll keys do nothing except turn the '#' marks off.
        switch (state) {
            // Aiming: arrows steer the player, FIRE starts the gauge, and '*' opens spin with a
            // return to aiming.
            case 0:
                switch (keyCode) {
                    case Canvas.KEY_POUND:

                        if (!wasShown) {
                            marksShown = true;
                        }
                        break;

                    case Canvas.UP:
                        player.steer(1);
                        break;

                    case Canvas.DOWN:
                        player.steer(2);
                        break;

                    case Canvas.FIRE:
                        changeState();
                        break;

                    // nextState is 4 for this changeState, then set to 0 so that FIRE in the spin
                    // state comes back to aiming rather than moving on.
                    case Canvas.KEY_STAR:
                        nextState = 4;
                        changeState();
                        nextState = 0;
                        break;

                    // Back hands control to the canvas menu built from strings 0 to 5; nothing is
                    // saved here.
                    case Canvas.GAME_A:
                        model.screenState = 0;
                        model.needsRedraw = true;
                        model.menuItems.removeAllElements();
                        model.menuItems.addElement(model.getString(0));
                        model.menuItems.addElement(model.getString(1));
                        model.menuItems.addElement(model.getString(2));
                        model.menuItems.addElement(model.getString(3));
                        model.menuItems.addElement(model.getString(4));
                        model.menuItems.addElement(model.getString(5));
                        model.menuIndex = 2;
                        model.pendingState = 4;
                        break;

                    case Canvas.LEFT:
                        player.steer(3);
                        break;

                    case Canvas.RIGHT:
                        player.steer(4);
                        break;
                }
                break;
            case 1:
                switch (keyCode) {
                    case Canvas.KEY_POUND:
                        if (!wasShown) {
                            marksShown = true;
                        }
                        break;

                    // '*' during the gauge opens spin, and the nextState of 1 brings play back to
                    // a gauge restarted from 0.
                    case Canvas.KEY_STAR:
                        nextState = 4;
                        changeState();
                        nextState = 1;
                        gauge = 0;
                        gaugeStep = 2;
                        frameCounter = 0;
                        model.needsRedraw = true;
                        break;

                    // steer(5) runs before changeState, which reads gauge into the shot power and
                    // moves to state 3.
                    case Canvas.FIRE:
                        player.steer(5);
                        changeState();
                        break;

                    // Back returns to aiming through the nextState path, with the gauge reset.
                    case Canvas.GAME_A:
                        nextState = 0;
                        gauge = 0;
                        gaugeStep = 2;
                        frameCounter = 0;
                        model.needsRedraw = true;
                        changeState();
                        break;
                }
                break;
            // Placement: arrows drive the new ball. FIRE, with no pending state, goes through
            // changeState to advanceTurn.
            case 2:
                switch (keyCode) {
                    case Canvas.KEY_POUND:

                        if (!wasShown) {
                            marksShown = true;
                        }
                        break;

                    case Canvas.UP:
                        player.drive(1);
                        break;

                    case Canvas.DOWN:
                        player.drive(2);
                        break;

                    case Canvas.FIRE:
                        changeState();
                        break;

                    case Canvas.LEFT:
                        player.drive(3);
                        break;

                    case Canvas.RIGHT:
                        player.drive(4);
                        break;
                }
                break;
            case 4:
                switch (keyCode) {
                    case Canvas.KEY_POUND:

                        if (!wasShown) {
                            marksShown = true;
                        }
                        break;

                    case Canvas.UP:
                        player.moveSpin(1);
                        model.needsRedraw = true;
                        break;

                    case Canvas.DOWN:
                        player.moveSpin(2);
                        model.needsRedraw = true;
                        break;

                    case Canvas.FIRE:
                        changeState();
                        model.needsRedraw = true;
                        break;

                    case Canvas.LEFT:
                        player.moveSpin(3);
                        model.needsRedraw = true;
                        break;

                    case Canvas.RIGHT:
                        player.moveSpin(4);
                        model.needsRedraw = true;
                        break;
                }
                break;

            case 5:
                // With lives at 0 or below the canvas moves to screen 3, and the table is written
                // with saveGame true.
                if (lives <= 0) {
                    model.screenState = 3;
                    model.needsRedraw = true;
                    saveTable(true);
                } else {
                    model.screenState = 5;
                    model.needsRedraw = true;
                    state = 0;

                    // Below 20 every finished round moves up a level; from 20 up a level is gained
                    // only after a round ended with one ball left. Reaching 12 or 27 calls
                    // saveTable(false), which writes the level and lives just set.
                    if (model.saveData[65] < 20) {
                        model.saveData[65]++;
                        model.saveData[64] = lives;
                        if (model.saveData[65] == 12) {
                            saveTable(false);
                        }
                    } else {
                        model.saveData[64] = lives;

                        if (lastRoundSurvived) {
                            model.saveData[65]++;
                        }
                        if (model.saveData[65] == 27) {
                            saveTable(false);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Draws one frame. With needsRedraw set it repaints the whole area, the head message and the
     * HUD. Otherwise it restores only the table band from y 37 to 106, or in state 1 just the HUD
     * and messages, leaving the balls as last drawn.
     */
    public void paint(Graphics g) {

        ++frameCounter;
        if (model.needsRedraw) {

            model.needsRedraw = false;
            g.setClip(0, 0, 128, 160);
            g.drawImage(model.tableImage, 0, 0, 0);

            // A full redraw covers the message box with the table image, so the head message is
            // drawn again here.
            if (messages.size() > 0) {
                model.drawText(g, (String) messages.elementAt(0), 4, 5, 118, 123);
            }

            paintHud(g);

        } else {
            // In state 1 only the gauge changes, so the balls are not redrawn.
            if (state == 1) {
                paintHud(g);
                paintMessages(g);
                return;
            }
            // Restoring this band erases the balls before they are drawn again at their new
            // places.
            g.setClip(0, 37, 128, 70);

            g.drawImage(model.tableImage, 0, 0, 0);
        }

        // Balls are insertion-sorted by x, largest first, and drawn in that order, so each ball
        // covers those to its right. Balls with equal x keep their vector order.
        Vector sortedSprites = new Vector();

        int z = 0;
        for (z = 0; z < sprites.size(); ++z) {

            Sprite s1 = (Sprite) sprites.elementAt(z);

            int pos = 0;
            for (pos = 0; pos < sortedSprites.size(); ++pos) {

                Sprite s2 = (Sprite) sortedSprites.elementAt(pos);
                if (s1.x > s2.x) {
                    break;
                }
            }

            sortedSprites.insertElementAt(s1, pos);
        }


        for (z = 0; z < sortedSprites.size(); ++z) {

            Sprite s = (Sprite) sortedSprites.elementAt(z);

            // The player blinks while being placed, drawn on even frames only, and is never drawn
            // marked.
            if (player == s) {
                if (state == 2) {
                    if ((frameCounter & 1) == 0) {
                        s.paint(g, false);
                    }
                } else {
                    s.paint(g, false);
                }
            } else {
                s.paint(g, marksShown);
            }
        }


        // The aim guide is drawn in states 0 and 1, but state 1 reaches this point only on a full
        // redraw.
        switch (state) {
            case 0:
            case 1:
                player.paintAim(g, frameCounter & 7);
                break;
        }

        paintMessages(g);
    }

    /**
     * Restores the HUD strip from the table image, then cuts pieces of uiImage into it with clip
     * rectangles. In state 1 it adds a gauge bar gauge pixels wide, in states 0 and 1 a 21 by 19
     * panel, and always a 4 by 4 spin marker and the lives bar.
     */
    private void paintHud(Graphics g) {
        g.setClip(4, 4, 120, 21);
        g.drawImage(model.tableImage, 0, 0, 0);

        switch (state) {
            // State 1 falls through, so the panel drawn for aiming also shows alongside the gauge.
            case 1:
                g.setClip(54, 8, gauge, 9);
                g.drawImage(model.uiImage, 33, 8, 0);
            // no break
            case 0:
                g.setClip(21, 5, 21, 19);
                g.drawImage(model.uiImage, 21, 5, 0);
                break;
        }

        // The marker moves 2 pixels right per lane and 2 pixels up per row from (11, 12). The
        // image is offset by (21, 9) from the clip, so the same 4 by 4 patch of uiImage shows
        // wherever the clip lies.
        g.setClip(11 + (player.lane * 2),
                12 - (player.row * 2), 4, 4);
        g.drawImage(model.uiImage, 11 + (player.lane * 2) - 21,
                12 - (player.row * 2) - 9, 0);

        // Five pixels per life: 10 lives show 50 pixels of the strip at uiImage row 19, drawn at
        // screen y 24.
        g.setClip(48, 24, lives * 5, 4);
        g.drawImage(model.uiImage, 48, 5, 0);

    }

    /**
     * Per-tick update. In state 3 it removes balls whose roll() is -1, and ends the shot through
     * changeState once every ball's power is 0.
     */
    public void updateState() {
        switch (state) {
            case 3:

                int totalPower = 0;
                for (int z = 0; z < sprites.size(); ++z) {

                    Sprite s = (Sprite) sprites.elementAt(z);
                    if (s.roll() == -1) {

                        model.playVibration();
                        // After a removal z steps back, so the ball that slid into this index is
                        // also rolled this tick.
                        sprites.removeElementAt(z);

                        // Losing the player queues placement: nextState 2 makes changeState bring
                        // in a new ball once everything stops, and the shot counts as a foul.
                        if (s == player) {
                            nextState = 2;
                            player = null;
                            fouled = true;
                            showMessage(model.getString(50), true);
                        } else {
                            ++pottedCount;
                            // The message follows the count within this shot: one for the first
                            // ball, another for the second, and a third for every ball after.
                            switch (pottedCount) {
                                case 1:
                                    showMessage(model.getString(51), true);
                                    break;
                                case 2:
                                    showMessage(model.getString(52), true);
                                    break;
                                default:
                                    showMessage(model.getString(53), true);
                                    break;
                            }
                        }
                        --z;
                    }
                }

                // Powers are summed after the removals, so a removed ball's power never keeps the
                // shot running.
                for (int z = 0; z < sprites.size(); ++z) {
                    totalPower += ((Sprite) sprites.elementAt(z)).power;
                }
                if (totalPower == 0) {
                    changeState();
                }
                break;
            // The gauge runs 2, 4 ... 64, then back down to 0 and up again, flipping direction at
            // 64 and at 0.
            case 1:
                gauge += gaugeStep;

                if (gauge > 63) {
                    gaugeStep = -2;
                }

                if (gauge < 1) {
                    gaugeStep = 2;
                }
                break;
            // Pinning timer at 1 keeps paintMessages below its discard time, so the round-end
            // message stays up until a key is pressed.
            case 5:
                timer = 1;
                break;
        }
    }

    /**
     * Scores a finished shot. Below 20 on even levels, each round is one shot, worth +2 lives if
     * only one ball is left. On odd levels a shot that touched nothing is a foul, and a foul
     * costs a second life (one was taken on firing). Otherwise each ball removed gives a life
     * back, so removing 2 balls nets +1. From 20 up each round is one shot, and a life is lost
     * unless only one ball is left.
     */
    void advanceTurn() {
        if (level < 20) {
            if (level % 2 == 0) {
                // Even levels below 20 end the round here whatever the count.
                if (sprites.size() == 1) {
                    lives += 2;
                    showMessage(model.getString(54), true);
                } else {
                    showMessage(model.getString(55), true);
                }
                state = 5;
                model.needsRedraw = true;
            } else {
                // warned is set by any contact on these levels, so reaching here with neither flag
                // set means the shot touched no ball.
                if (!fouled && !warned) {
                    fouled = true;
                    showMessage(model.getString(56), true);
                }
                // A foul costs one life and cancels the refund for removed balls. With 3 lives,
                // one spent on firing, and 2 balls removed without a foul, lives ends at 4.
                if (fouled) {
                    fouled = false;
                    --lives;
                } else if (pottedCount > 0) {
                    lives += pottedCount;
                }

                // The round ends when lives run out or when one ball is left. The out-of-lives
                // case is checked first, so it takes precedence.
                if (lives <= 0) {
                    state = 5;
                    model.needsRedraw = true;
                    showMessage(model.getString(57), true);
                    model.playMidi(3);
                    return;
                } else if (sprites.size() == 1) {
                    state = 5;
                    model.needsRedraw = true;
                    showMessage(model.getString(58), true);
                    model.playMidi(1);
                    return;
                }
                // The next shot is set up with the aim on index 1 again and the spin row and lane
                // back at 0. The table is saved with saveGame true so a resumed game starts from
                // this position.
                gauge = 0;
                gaugeStep = 2;
                model.needsRedraw = true;
                state = 0;
                player.direction =
                        findDirection((Sprite) sprites.elementAt(1),
                        player.x, player.y);
                player.contacts = 0;
                player.bounce = 0;
                player.row = 0;
                player.lane = 0;
                saveTable(true);
            }
        } else {
            state = 5;


            // lastRoundSurvived is the flag the state-5 key handler reads to decide whether the
            // level advances.
            if (sprites.size() == 1) {
                showMessage(model.getString(54), true);
                lastRoundSurvived = true;
            } else {
                showMessage(model.getString(55), true);
                lastRoundSurvived = false;
                --lives;

                if (lives <= 0) {
                    state = 5;
                    model.needsRedraw = true;
                    showMessage(model.getString(57), true);
                    return;
                }
            }
            model.needsRedraw = true;
        }
    }

    /**
     * Advances one step of the tutorial. tutorialStep only grows, so saveTable stays inactive from
     * the first call on. Step 1 lays out two balls, the middle steps set state to show each
     * control, and step 10 returns to the menu screen.
     */
    public void nextStage() {
        ++tutorialStep;
        wobble = 0;
        wobbleStep = 1;
        model.needsRedraw = true;

        switch (tutorialStep) {
            case 1:
                // Step 1 replaces any balls with a player and one target ball on the same y,
                // 0x3A00 apart.
                player = new Sprite(0x6400, 0x4000, 0);
                sprites.removeAllElements();
                sprites.addElement(player);
                sprites.addElement(new Sprite(0x2A00,
                        0x4000, 1));
                showMessage(model.getString(59), true);
                state = 0;
                break;

            case 2:
                showMessage(model.getString(60), true);
                break;

            case 3:
                state = 1;
                showMessage(model.getString(61), true);
                break;

            case 4:
                state = 4;
                showMessage(model.getString(62), true);
                break;

            case 5:
                // marksShown is forced on here and off again at step 7, so the other balls are
                // drawn marked for those steps.
                marksShown = true;
                showMessage(model.getString(63), true);
                break;

            case 6:
                showMessage(model.getString(64), true);
                break;

            case 7:
                marksShown = false;
                state = 2;
                showMessage(model.getString(65), true);
                break;

            case 8:
                state = 4;
                showMessage(model.getString(66), true);
                break;

            case 9:
                showMessage(model.getString(67), true);
                break;

            case 10:
                model.screenState = 0;
                model.needsRedraw = true;
                model.pendingState = 4;
                break;
        }
    }

    /**
     * Per-tick update for the tutorial. timer is pinned at 1 so each step's message stays up, and
     * wobble swings between limits to act out the control the step explains. Steps without a case
     * only pin the timer.
     */
    public void update() {
        timer = 1;
        switch (tutorialStep) {

            case 7:
                // Wobble runs from -11 to 11. The player is driven with code 1 while it rises and
                // code 2 while it falls.
                wobble = wobble + wobbleStep;
                if (wobble > 10) {
                    wobbleStep = -1;
                }

                if (wobble < -10) {
                    wobbleStep = 1;
                }

                if (wobbleStep == 1) {
                    player.drive(1);
                } else {
                    player.drive(2);
                }
                break;

            case 8:
                wobble = wobble + wobbleStep;
                if (wobble > 8) {
                    wobbleStep = -1;
                }

                if (wobble < 0) {
                    wobbleStep = 1;
                }

                // As wobble runs from -1 to 9, lives cycles between 11 and 1, animating the lives
                // bar.
                lives = (byte) (10 - wobble);
                model.needsRedraw = true;
                break;

            case 4:
                // Wobble runs from -3 to 3 while the spin point moves right with 4 and left with
                // 3.
                wobble = wobble + wobbleStep;
                if (wobble > 2) {
                    wobbleStep = -1;
                }

                if (wobble < -2) {
                    wobbleStep = 1;
                }

                if (wobbleStep == 1) {
                    player.moveSpin(4);
                } else {
                    player.moveSpin(3);
                }

                model.needsRedraw = true;
                break;

            case 3:
                gauge += gaugeStep;
                if (gauge > 63) {
                    gaugeStep = -2;
                }
                if (gauge < 1) {
                    gaugeStep = 2;
                }
                break;

            case 1:
            case 2:
                // Wobble runs from -1 to 33, so the aim sweeps headings 239 to 273.
                wobble = wobble + wobbleStep;
                if (wobble > 32) {
                    wobbleStep = -1;
                }

                if (wobble < 0) {
                    wobbleStep = 1;
                }

                player.direction = 240 + wobble;
                break;
        }
    }

    /**
     * Moves to the next state. A pending nextState takes precedence and is consumed; otherwise the
     * current state picks the step. Entering state 2 this way brings in the replacement player and
     * scores the finished shot before placement begins.
     */
    private void changeState() {
        if (nextState != -1) {
            state = nextState;
            nextState = -1;

            model.needsRedraw = true;
            if (state == 2) {
                player = new Sprite(0x6400, 0x4000, 0);
                sprites.insertElementAt(player, 0);
                // nudge the new ball randomly until it no longer overlaps another
                while (collideSprites(player)) {
                    switch (Math.abs(Main.random.nextInt()) % 4) {
                        case 0:
                            player.y -= 256;
                            break;
                        case 1:
                            player.y += 256;
                            break;
                        case 2:
                            player.x -= 256;
                            break;
                        case 3:
                            player.x += 256;
                            break;
                    }
                }
                advanceTurn();
                // advanceTurn leaves state 5 on even levels and from 20 up, so placement only
                // follows on odd levels below 20 while the round goes on. Otherwise the round-end
                // state is kept.
                if (state != 5) {
                    state = 2;
                }
            }
        } else {
            switch (state) {
                case 0:
                    state = 1;
                    pottedCount = 0;
                    showMessage(model.getString(68), true);
                    break;
                case 1:
                    state = 3;
                    // Power is gauge * 4 scaled by 2500 / 256: gauge 64 gives 2500 and gauge 32
                    // gives 1250.
                    player.power = gauge << 8 >> 6;
                    player.power = player.power * 2500 >> 8;
                    frameCounter = 0;
                    model.needsRedraw = true;

                    // The life taken here on firing is what advanceTurn later refunds per removed
                    // ball, or adds to with a second loss for a foul.
                    if (level < 20 && level % 2 == 1) {
                        --lives;
                        if (needsBoost) {
                            needsBoost = false;
                            player.power += 300;
                            player.y += (Math.abs(Main.random.nextInt()) % 100) - 50;
                        }
                    }

                    // Per-shot flags restart here, so contact judging and the removal count cover
                    // only this shot.
                    fouled = false;
                    warned = false;
                    pottedCount = 0;
                    break;
                case 2:
                case 3:
                    advanceTurn();
                    // If the round goes on, a follow-up message is queued without clearing, behind
                    // any result message.
                    if (state == 0) {
                        showMessage(model.getString(69), false);
                    }
                    break;
            }
        }
    }

    /**
     * Adds text to the queue. clearQueue drops every waiting message and sets timer to 0, which
     * makes paintMessages draw the new one; otherwise the text waits its turn.
     */
    private void showMessage(String text, boolean clearQueue) {
        if (clearQueue) {
            messages.removeAllElements();
            timer = 0;
        }
        messages.addElement(text);
    }

    /**
     * Shows the head message until timer passes 100 minus 20 per queued message, floored at 30.
     * That is 80 calls with one message, 60 with two, 40 with three and 30 from four up. On expiry
     * it drops the head and blanks the box, and the next call, with timer at 0, draws the
     * following message.
     */
    private void paintMessages(Graphics g) {
        if (messages.size() > 0) {
            // The box at y 118 lies below the band that paint restores each frame, so drawing the
            // text once at timer 0 is enough to keep it visible.
            if (timer == 0) {
                g.setColor(0);
                g.setClip(0, 0, 128, 160);
                g.fillRect(5, 118, 118, 28);
                model.drawText(g, (String) messages.elementAt(0), 4, 5, 118, 123);
            }
            ++timer;
            int discardTime = 100 - (messages.size() * 20);
            if (discardTime < 30) {
                discardTime = 30;
            }
            if (timer > discardTime) {
                messages.removeElementAt(0);
                timer = 0;
                g.setColor(0);
                g.setClip(0, 0, 128, 160);
                g.fillRect(5, 118, 118, 28);
            }
        }
    }
}
