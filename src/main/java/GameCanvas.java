/*
 * Canvas that hands its painting and input to the owning GameMIDlet, plays a MIDI theme and builds
 * rune pictures off-screen, next to public static tables of screen positions, animation start
 * frames and UI strings. paint forwards to paintScreen only while the canvas is shown. Key presses
 * and releases go to handleInput with 0 or 1, except that FIRE, once actions are enabled, becomes
 * handleSoftKey 2 or 4. Hiding and showing become handleSoftKey 0 and 1. loadMusic must run before
 * startMusic or stopMusic can do anything, and buildRuneImage loads a background and one rune
 * sheet, then calls drawRune for each slot.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class GameCanvas extends Canvas {

    private final GameMIDlet midlet;

    /**
     * When true, the FIRE game action is sent as a soft-key event instead of raw input; it starts
     * false and only setActionsEnabled changes it.
     */
    private boolean actionsEnabled;

    public static boolean musicEnabled = true;

    public static boolean vibrationEnabled = true;

    public static boolean useCommands = true;

    public static char titleLetter = 'Я';

    /**
     * Stays null until loadMusic succeeds; start and stop calls made before that throw, and the
     * exception is swallowed.
     */
    private Player player;

    public static boolean twoRowSmallFont = true;

    /**
     * xOffsets, yOffsets and sizes are parallel tables of four entries each, read by the same
     * index.
     */
    public static final int[] xOffsets =
            {
                    17, 4, 55, 101
            };
    public static final int[] yOffsets =
            {
                    39, 52, 29, 45
            };
    public static final int[] sizes =
            {
                    5, 8, 13, 16
            };
    /**
     * Nineteen steps that rise from 4 to 8, fall to 0 and climb back to 4, so stepping through
     * them cyclically gives a smooth back-and-forth wave with no jump at the wrap.
     */
    public static final int[] waveOffsets =
            {
                    4, 5, 6, 7, 8, 8, 7, 6, 5, 4, 3, 2, 1, 0, 0, 1, 2, 3, 4
            };

    /**
     * lightStartFrames, lightX, lightY and lightWidths are parallel, seven entries each.
     */
    public static final int[] lightStartFrames = {17, 17, 25, 25, 35, 35, 20};

    public static final int[] lightX = {27, 32, 135, 139, 127, 134, 96};

    public static final int[] lightY = {52, 52, 52, 52, 99, 99, 158};

    public static final int[] lightWidths = {2, 2, 2, 2, 3, 3, 3};

    /**
     * Sixteen colors that start at 0, rise to a peak at index 8 and fall back in mirror order, so
     * a cycling index fades in and out.
     */
    public static final int[] colors =
            {
                    0, 2228224, 4456448, 6684672, 8912896, 11141120, 13369344, 15597568, 16711680, 15597568, 13369344, 11141120, 8912896, 6684672, 4456448, 2228224
            };

    /**
     * sparkX, sparkY and sparkStartFrames are parallel, ten entries each; starX and starY hold
     * eight points, and the lightImage and smallLight pairs hold five each.
     */
    public static final int[] sparkX =
            {
                    154, 13, 128, 14, 8, 165, 5, 110, 165, 8
            };

    public static final int[] sparkY =
            {
                    87, 94, 21, 9, 44, 17, 74, 5, 18, 89
            };

    public static final int[] sparkStartFrames =
            {
                    5, 7, 9, 10, 15, 11, 20, 23, 25, 30
            };

    public static final int[] starX =
            {
                    27, 32, 37, 42, 47, 52, 57, 62
            };

    public static final int[] starY =
            {
                    81, 68, 55, 46, 33, 24, 11, 2
            };

    public static final int[] lightImageX =
            {
                    5, 27, 65, 114, 144
            };

    public static final int[] lightImageY =
            {
                    64, 18, 12, 26, 71
            };

    public static final int[] smallLightX =
            {
                    15, 25, 63, 116, 137
            };

    public static final int[] smallLightY =
            {
                    58, 40, 29, 41, 63
            };

    public static int titleX = 7;

    public static int titleY = 7;

    /**
     * Twenty names per array, with many names repeated at neighbouring indices.
     */
    public static final String[] runeNamesA =
            {
                    "FEHU", "FEHU", "URUZ", "URUZ", "THURISAZ", "THURISAZ", "ANSUZ", "ANSUZ", "RAIDHO", "RAIDHO", "KENAZ", "KENAZ", "GIFU", "WUNJO", "WUNJO", "HAGALL", "NIED", "NIED", "ISA", "JERA"
            };

    public static final String[] runeNamesB = {"EIHWAZ", "PERDHRO", "PERDHRO", "ALGIZ", "ALGIZ", "SIGEL", "TIR", "TIR", "BEORC", "BEORC", "EHWAZ", "EHWAZ", "MANNAZ", "MANNAZ", "LAGUZ", "LAGUZ", "ING", "DAEG", "OTHEL", "OTHEL"};

    public static final int[] slotX =
            {
                    15, 50, 87
            };

    public static final int[] slotY =
            {
                    5, 5, 5
            };

    /**
     * 34 widths. glyphWidthsB below has 72, enough for every index that mapCode returns for
     * 'А'..'Я' (0–31) and for its punctuation (64–71).
     */
    public static final byte[] glyphWidthsA =
            {
                    4, 4, 4, 4, 5, 4, 6, 4, 5, 5, 4, 5, 6, 4, 4, 4, 4, 4, 5, 4, 6, 5, 5, 4, 6, 6, 5, 6, 4, 4, 6, 4, 2, 1
            };

    public static final byte[] glyphWidthsB =
            {
                    6, 5, 5, 5, 7, 5, 10, 5, 6, 6, 5, 6, 8, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 5, 6, 7, 6, 7, 5, 5, 7, 5, 5, 5, 4, 4, 5, 5, 6, 4, 5, 5, 4, 5, 6, 5, 5, 5, 5, 5, 4, 6, 6, 5, 6, 5, 6, 7, 5, 5, 4, 5, 6, 5, 2, 2, 2, 2, 4, 3, 3, 2
            };

    /**
     * 26 entries, matching the 0–25 range that mapCode's encoding 2 yields for 'A'..'Z';
     * glyphSpacing holds identical values in a separate array.
     */
    public static final byte[] glyphKerning =
            {
                    4, 4, 4, 4, 3, 3, 4, 4, 2, 4, 4, 3, 6, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 4, 4, 3
            };

    public static final byte[] glyphAdvances =
            {
                    8, 6, 6, 6, 6, 5, 7, 6, 2, 5, 7, 6, 8, 6, 7, 6, 7, 6, 6, 6, 6, 8, 9, 7, 7, 7, 5, 5, 5, 5, 5, 4, 5, 5, 2, 3, 5, 2, 8, 5, 5, 5, 5, 3, 5, 4, 5, 6, 8, 6, 6, 6, 2, 2, 2, 2, 3, 4, 4, 2
            };

    public static final byte[] glyphSpacing =
            {
                    4, 4, 4, 4, 3, 3, 4, 4, 2, 4, 4, 3, 6, 4, 4, 4, 4, 4, 4, 4, 4, 4, 6, 4, 4, 3
            };

    /**
     * menuX and menuY give one position per menuItems entry, and the second item is an empty
     * string; the confirm and count tables pair up the same way, with two and three entries.
     */
    public static final int[] menuX =
            {
                    40, 40, 40, 40, 40
            };

    public static final int[] menuY =
            {
                    21, 42, 63, 84, 105
            };

    public static String[] menuItems = {"НАЧАТЬ ГАДАНИЕ", "", "ИНФО", "О ИГРЕ", "ВЫХОД"};

    public static final int[] confirmX =
            {
                    30, 30
            };

    public static final int[] confirmY =
            {
                    10, 30
            };

    public static String[] confirmItems = {"ПРОДОЛЖАТЬ ГАДАНИЕ", "ЗАВЕРШИТЬ ГАДАНИЕ"};

    public static final int[] countX =
            {
                    48, 48, 48
            };

    public static final int[] countY =
            {
                    50, 65, 80
            };

    public static String[] countLabels = {"ОДИН", "ТРИ РУНЫ", "НАЗАД"};

    public static String soundOnLabel = "ЗВУКа ВКЛб";

    public static String soundOffLabel = "ЗВУКа ВЫКЛб";

    /**
     * Delegating only while shown keeps the MIDlet from drawing for an off-screen canvas.
     */
    protected final void paint(Graphics graphics) {
        if (this.isShown()) {
            this.midlet.paintScreen(graphics);
        }

    }

    protected final void keyPressed(int keyCode) {
        // With actionsEnabled set, FIRE is reported as soft key 2 and its release as 4. Every
        // other key, and FIRE while disabled, reaches handleInput, with 0 marking a press.
        if (this.actionsEnabled && this.getGameAction(keyCode) == FIRE) {
            this.midlet.handleSoftKey(2);
        } else {
            // The switch holds only a default branch, so every key code takes the same path.
            switch (keyCode) {
                default:
                    this.midlet.handleInput(0, keyCode);
            }
        }

    }

    /**
     * Mirrors keyPressed, with 1 marking a release.
     */
    protected final void keyReleased(int keyCode) {
        if (this.actionsEnabled && this.getGameAction(keyCode) == FIRE) {
            this.midlet.handleSoftKey(4);
        } else {
            switch (keyCode) {
                default:
                    this.midlet.handleInput(1, keyCode);
            }
        }

    }

    protected final void hideNotify() {
        // Visibility changes reach the MIDlet as soft-key events 0 (hidden) and 1 (shown).
        this.midlet.handleSoftKey(0);
    }

    protected final void showNotify() {
        this.midlet.handleSoftKey(1);
    }

    public GameCanvas(GameMIDlet midlet) {
        this.midlet = midlet;
    }

    public final void repaintNow() {
        this.repaint();
        // serviceRepaints blocks until the pending paint has run, so the screen is updated by the
        // time this returns.
        this.serviceRepaints();
    }

    public final void tick() {
    }

    public final void setActionsEnabled(boolean enabled) {
        this.actionsEnabled = enabled;
    }

    public final void startMusic(int track) {
        try {
            // Starts whatever player loadMusic created; any failure, including having no player
            // yet, is ignored silently.
            this.player.start();
        } catch (Exception e) {
        }

    }

    public final void stopMusic() {
        try {
            this.player.stop();
        } catch (Exception e) {
        }

    }

    public final void loadMusic() {
        try {

            // A failure here leaves player null and prints the stack trace.
            this.player = Manager.createPlayer(this.getClass().getResourceAsStream("/theme.mid"), "audio/midi");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a mutable image the size of "/rune_bg0.png" or "/rune_bg1.png" (threeRunes picks 1),
     * or null if the background fails to load; later failures leave a partly drawn image.
     */
    public static final Image buildRuneImage(int[] runeIds, int[] runeOffsets, boolean threeRunes) {
        Image image = null;
        try {
            Image image2 = Image.createImage(new StringBuffer().append("/rune_bg").append(threeRunes ? 1 : 0).append(".png").toString());
            image = Image.createImage(image2.getWidth(), image2.getHeight());
            Graphics graphics = image.getGraphics();
            // Filling first puts a solid color under any transparent pixels of the background.
            graphics.setColor(13882350);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            graphics.drawImage(image2, 0, 0, 20);
            // Dropping the background reference and calling gc before loading the rune sheet keeps
            // the two large images from being held at once.
            image2 = null;
            System.gc();
            // The sheet file is chosen by runeIds[0] alone and is shared by every slot drawn
            // below.
            image2 = Image.createImage(new StringBuffer().append("/runes").append(runeIds[0]).append(".png").toString());
            if (threeRunes) {
                for (int i = 0; i < 3; ++i) {
                    // Slot positions come from slotX and slotY; the single-rune branch uses (15,
                    // 5), the same spot as slot 0.
                    drawRune(graphics, image2, runeIds[i], runeOffsets[i], slotX[i], slotY[i]);
                }
            } else {
                drawRune(graphics, image2, runeIds[0], runeOffsets[0], 15, 5);
            }
        } catch (Exception e) {
        }

        return image;
    }

    // Draws one 21x30 cell of the rune sheet (20 cells per row).
    public static final void drawRune(Graphics graphics, Image image, int id, int offsetIndex, int x, int y) {
        try {
            // The clip limits output to one cell and is left set for later drawing on this
            // Graphics.
            graphics.setClip(x, y, 21, 30);
            // Shifting the sheet left and up by the cell's column and row puts that cell at (x, y)
            // with a top-left anchor. For offsetIndex 23 that is column 3, row 1, so the sheet is
            // drawn at (x - 63, y - 30).
            graphics.drawImage(image, x - 21 * (offsetIndex % 20), y - 30 * (offsetIndex / 20), 20);
            System.gc();
        } catch (Exception e) {
        }

    }
}
