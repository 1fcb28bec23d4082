package ATS;

import javax.microedition.lcdui.Graphics;

/**
 * One ball on the table. x and y are in table units, 256 to a pixel, and angles use 512 steps per
 * full turn, 0 along +x and 128 along +y. id is the ball's save slot; the cue ball is id 0.
 */
public class Sprite {

    /**
     * The table the balls lie on, set by the GameScreen constructor.
     */
    public static GameScreen screen = null;
    /**
     * sineTable[i] is 256 sin(2 pi i / 512), rounded. The 128 entries past a full turn let
     * sineTable[i + 128] serve as the cosine for any i in 0..511.
     */
    public static int[] sineTable = new int[640];

    static {
        for (int i = 0; i < 640; ++i) {
            sineTable[i] = (int) Math.floor(Math.sin(Math.PI * i / 256) * 256 + 0.5);
        }
    }

    public int x;
    public int y;
    public int id;
    /**
     * Speed in table units a frame, 0 at rest.
     */
    public int power = 0;
    /**
     * Where the ball rolls.
     */
    public int heading = 0;
    /**
     * Where the cue ball is aimed.
     */
    public int direction = 0;
    /**
     * The spin point, each held to -3..3: lane to the side, row up (follow) or down (draw).
     */
    public int lane = 0;
    public int row = 0;
    /**
     * Contacts with other balls, and cushions met, during the current shot.
     */
    public int contacts = 0;
    public int bounce = 0;

    public Sprite(int x, int y, int id) {
        this.x = x;
        this.y = y;
        this.id = id;
    }

    /**
     * Aiming: 1 and 2 turn the aim one step, 3 and 4 a coarse step. 5 starts the shot along the
     * aim.
     */
    public void steer(int k) {
        switch (k) {
            case 1:
                direction = screen.wrapAngle(direction - 1);
                break;
            case 2:
                direction = screen.wrapAngle(direction + 1);
                break;
            case 3:
                direction = screen.wrapAngle(direction - 8);
                break;
            case 4:
                direction = screen.wrapAngle(direction + 8);
                break;
            case 5:
                heading = direction;
                contacts = 0;
                bounce = 0;
                break;
        }
    }

    /**
     * Moves the ball in hand one pixel up (1), down (2), left (3) or right (4), kept on the table.
     */
    public void drive(int k) {
        switch (k) {
            case 1:
                y -= 256;
                break;
            case 2:
                y += 256;
                break;
            case 3:
                x -= 256;
                break;
            case 4:
                x += 256;
                break;
        }
        screen.clampToBounds(this);
    }

    /**
     * Moves the spin point: 1 up, 2 down, 3 left, 4 right.
     */
    public void moveSpin(int k) {
        switch (k) {
            case 1:
                row = Math.min(row + 1, 3);
                break;
            case 2:
                row = Math.max(row - 1, -3);
                break;
            case 3:
                lane = Math.max(lane - 1, -3);
                break;
            case 4:
                lane = Math.min(lane + 1, 3);
                break;
        }
    }

    /**
     * One frame of motion. Returns 0 at rest, -1 when the ball has dropped into a pocket and 1
     * while it rolls. The ball moves in steps of at most 512, half the contact distance, so that it
     * cannot pass through another ball, and a contact ends its travel for the frame.
     */
    public int roll() {
        if (power == 0) {
            return 0;
        }
        int step;
        for (int done = 0; done < power; done += step) {
            step = Math.min(power - done, 512);
            x += sineTable[heading + 128] * step >> 8;
            y += sineTable[heading] * step >> 8;

            if (screen.clampToBounds(this)) {
                ++bounce;
                // side spin turns the cue ball at its first cushion
                if (id == 0 && bounce == 1) {
                    heading = screen.wrapAngle(heading + lane * 8);
                }
            }

            int oldPower = power;
            int oldHeading = heading;
            boolean contact = screen.collideSprites(this);
            if (contact) {
                ++contacts;
                // follow or draw pushes the cue ball on or back along its old line after its first
                // contact
                if (id == 0 && contacts == 1 && row != 0) {
                    int spin = oldPower * row >> 3;
                    int vx = (sineTable[heading + 128] * power >> 8)
                            + (sineTable[oldHeading + 128] * spin >> 8);
                    int vy = (sineTable[heading] * power >> 8)
                            + (sineTable[oldHeading] * spin >> 8);
                    power = GameScreen.isqrt(vx * vx + vy * vy);
                    heading = screen.wrapAngle(GameScreen.atan2Approx(vy, vx));
                }
            }

            if (screen.isInPocket(this)) {
                return -1;
            }
            // after a contact the ball waits for the next frame, so that the other ball, moved in
            // its own turn, first gets out of its way
            if (contact) {
                break;
            }
        }

        // friction
        power -= 100;
        if (power < screen.stopPower) {
            power = 0;
        }
        return 1;
    }

    /**
     * Draws the aim guide: dots every 4 pixels from the ball along direction, out to
     * screen.aimLength pixels. phase (0..7) shifts them outward so that they march.
     */
    public void paintAim(Graphics g, int phase) {
        g.setClip(0, 37, 128, 70);
        g.setColor(0xffffff);
        for (int d = 3 + (phase >> 1); d <= screen.aimLength; d += 4) {
            g.fillRect((x >> 8) + (sineTable[direction + 128] * d >> 8),
                    (y >> 8) + (sineTable[direction] * d >> 8), 1, 1);
        }
    }

    /**
     * Draws the ball centred on its pixel, cut from the 5x5 cells of ballsImage: the cue ball,
     * another ball, a marked ball.
     */
    public void paint(Graphics g, boolean marked) {
        int cell = 5;
        if (id == 0) {
            cell = 0;
        } else if (marked) {
            cell = 10;
        }
        int px = (x >> 8) - 2;
        int py = (y >> 8) - 2;
        g.setClip(px, py, 5, 5);
        g.drawImage(screen.model.ballsImage, px - cell, py, 0);
    }
}
