/*
 * Canvas that passes painting, key events and visibility changes to the GameMIDlet, which holds
 * the game logic. It also keeps shared layout tables and option flags as statics, owns one MIDI
 * Player, and builds rune images from PNG resources. Key presses and releases become either
 * soft-key codes or handleInput calls, and the paused flag changes how the fire key is routed.
 * loadMusic has to run before startMusic or stopMusic; otherwise player is null and the exception
 * that follows is swallowed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class RuneCanvas extends Canvas {
    public static boolean soundEnabled = true;
    public static boolean showHints = false;
    public static boolean inputLocked = false;
    public static boolean debugMode = false;

    /**
     * Nineteen offsets that rise from 4 to 8, fall to 0 and climb back to 4, so stepping an index
     * through the table gives a smooth bob.
     */
    public static final int[] waveOffsets = { 4, 5, 6, 7, 8, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 1, 2, 3, 4 };
    /**
     * Seven parallel entries per rune, one for each of runeCount's seven runes; the same index
     * must be used across these four arrays.
     */
    public static final int[] runeWidths = { 17, 17, 25, 25, 35, 35, 20 };
    public static final int[] runeXs = { 27, 32, 135, 139, 127, 134, 96 };
    public static final int[] runeYs = { 52, 52, 52, 52, 99, 99, 158 };
    public static final int[] runeFrames = { 2, 2, 2, 2, 3, 3, 3 };
    /**
     * Sixteen colors that rise in equal steps to their peak at index 8 and then fall back
     * symmetrically, so cycling the index pulses the color.
     */
    public static final int[] flashColors = { 0, 2228224, 4456448, 6684672, 8912896, 11141120, 13369344, 15597568, 16711680, 15597568, 13369344, 11141120, 8912896, 6684672, 4456448, 2228224 };
    public static final byte[] glyphWidths = { 6, 6, 6, 6, 5, 5, 6, 6, 3, 4, 6, 5, 9, 7, 6, 6, 6, 6, 6, 6, 6, 6, 10, 6, 7, 4 };
    public static final byte[] glyphWidthsWide = { 8, 6, 6, 6, 6, 5, 7, 6, 2, 5, 7, 6, 8, 6, 7, 6, 7, 6, 6, 6, 6, 8, 9, 7, 7, 7, 5, 5, 5, 5, 5, 4, 5, 5, 2, 3, 5, 2, 8, 5, 5, 5, 5, 3, 5, 4, 5, 6, 8, 6, 6, 6, 2, 2, 2, 2, 3, 4, 4, 2 };
    public static final byte[] glyphAdvancesMain = { 6, 6, 6, 5, 7, 5, 9, 6, 7, 7, 6, 7, 8, 6, 6, 6, 6, 6, 5, 5, 9, 6, 7, 6, 9, 10, 7, 9, 6, 6, 9, 6, 3, 2 };
    public static final byte[] glyphAdvancesExtended = { 6, 5, 5, 5, 7, 5, 10, 5, 6, 6, 5, 6, 8, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 5, 6, 7, 6, 7, 5, 5, 7, 5, 5, 5, 4, 4, 5, 5, 6, 4, 5, 5, 4, 5, 6, 5, 5, 5, 5, 5, 4, 6, 6, 5, 6, 5, 6, 7, 5, 5, 4, 5, 6, 5, 2, 2, 2, 2, 4, 3, 3, 2 };
    public static final byte[] glyphAdvancesSecondary = { 6, 6, 6, 6, 5, 5, 6, 6, 3, 4, 6, 5, 9, 7, 6, 6, 6, 6, 6, 6, 6, 6, 10, 6, 7, 4 };

    public static final int[] stepYs = { 17, 22, 27, 32, 37, 42, 47, 52, 57, 62, 67 };
    public static final int[] stepXs = { 149, 134, 119, 104, 89, 74, 59, 44, 29, 14, -1 };
    public static final int[] layerX = { 10, 110, 105, 15 };
    public static final int[] layerY = { 10, 7, 135, 140 };
    public static final int[] layerDepths = { 5, 8, 13, 16 };

    public static int runeCount = 7;
    public static int runeRows = 2;

    public static final int[] slotWidths = { 35, 35, 35, 35, 35 };
    public static final int[] slotXs = { 33, 53, 73, 93, 113 },
            pairWidths = { 15, 15 },
            pairYs = { 10, 30 },
            columnWidths = { 35, 35, 35 },
            columnXs = { 33, 53, 73 },
            imageXs = { 4, 47, 91 },
            imageYs = { 4, 4, 4 };

    public static final int[] lineX = { 154, 13, 128, 14, 8, 165, 5, 110, 165, 8 },
            lineY = { 87, 94, 21, 9, 44, 17, 74, 5, 18, 89 },
            lineSpeeds = { 5, 7, 9, 10, 15, 11, 20, 23, 25, 30 },
            flickerX = { 5, 8, 41, 80, 99 },
            flickerY = { 51, 33, 12, 20, 51 },
            flickerDelays = { 6, 15, 43, 90, 108 },
            flickerAlpha = { 40, 20, 4, 17, 53 };

    private final GameMIDlet midlet;
    /**
     * Set only through setPaused; while true, the fire key is sent to the midlet as a soft key
     * instead of as input.
     */
    private boolean paused;
    private Player player;

    public RuneCanvas(GameMIDlet game) {
        midlet = game;
    }

    protected final void paint(Graphics g) {
        // Skips drawing while the canvas is not on screen.
        if (isShown()) {
            midlet.paintScreen(g);
        }
    }

    protected final void keyPressed(int key) {
        // Game action 8 is Canvas.FIRE; when paused, pressing it acts like key -1 and sends soft
        // key 2.
        if (paused && getGameAction(key) == 8) {
            midlet.handleSoftKey(2);
        } else {
            // Codes 0 and 1 mean hide and show, and 2 to 5 mean soft keys. Every other key goes to
            // handleInput with 0 for press and 1 for release.
            switch (key) {
                case -4:
                    midlet.handleSoftKey(3);
                    break;
                case -1:
                    midlet.handleSoftKey(2);
                    break;
                default:
                    midlet.handleInput(0, key);
            }
        }
    }

    protected final void keyReleased(int key) {
        // The paused fire release mirrors keyPressed and sends soft key 4, the same code as
        // releasing key -1.
        if (paused && getGameAction(key) == 8) {
            midlet.handleSoftKey(4);
        } else {
            switch (key) {
                case -4:
                    midlet.handleSoftKey(5);
                    break;
                case -1:
                    midlet.handleSoftKey(4);
                    break;
                default:
                    midlet.handleInput(1, key);
            }
        }
    }

    protected final void hideNotify() {
        midlet.handleSoftKey(0);
    }

    protected final void showNotify() {
        midlet.handleSoftKey(1);
    }

    public final void refresh() {
        // serviceRepaints blocks until the queued paint has run, so the frame is drawn before
        // refresh returns.
        repaint();
        serviceRepaints();
    }

    public final void release() {
    }

    public final void setPaused(boolean pause) {
        paused = pause;
    }

    public final void startMusic(int track) {
        try {
            // Starts the single player made by loadMusic whatever track is passed.
            player.start();
        } catch (Exception ex) {
        }
    }

    public final void stopMusic() {
        try {
            player.stop();
        } catch (Exception ex) {
        }
    }

    public final void loadMusic() {
        try {
            // Loads theme.mid as MIDI; if this fails, player keeps its earlier value.
            player = Manager.createPlayer(getClass().getResourceAsStream("/theme.mid"), "audio/midi");
        } catch (Exception ex) {
        }
    }

    public static final Image buildRuneImage(int[] frames, int[] xs, boolean background) {
        Image out = null;
        try {
            // The background image sets the output size, so a failed load returns null.
            Image bg = Image.createImage("/rune_bg" + (background ? 1 : 0) + ".png");
            out = Image.createImage(bg.getWidth(), bg.getHeight());
            Graphics g = out.getGraphics();
            // The fill goes down before the background so any transparent pixels in it show this
            // color.
            g.setColor(13882350);
            g.fillRect(0, 0, out.getWidth(), out.getHeight());
            // Anchor 20 is TOP|LEFT.
            g.drawImage(bg, 0, 0, 20);
            if (background) {
                // Background mode reads the first three entries of frames and xs and places each
                // rune at the matching imageXs/imageYs slot; otherwise only index 0 is drawn, at
                // (18,4).
                for (int i = 0; i < 3; i++)
                    drawRune(g, frames[i], xs[i], imageXs[i], imageYs[i]);
            } else {
                drawRune(g, frames[0], xs[0], 18, 4);
            }
        } catch (Exception ex) {
        }
        return out;
    }

    // Draws one 35px-wide cell of a rune strip image, clipped to that cell
    public static final void drawRune(Graphics g, int frame, int bank, int x, int y) {
        try {
            Image image = Image.createImage("/runes" + frame + ".png");
            g.setClip(x, 0, 35, 176);
            // Shifting the strip left by 35*bank puts cell bank at x; for example bank 2 at x 47
            // draws the strip from -23, so strip pixels 70 to 104 land in the clip window at 47 to
            // 81.
            g.drawImage(image, x - 35 * bank, y, 20);
        } catch (Exception ex) {
        }
    }
}
