/*
 * Runs a MIDP rune-reading app on a 128×128 canvas. A worker thread, started in the constructor,
 * ticks about every 100 ms: it runs the logic for the current screen number and then asks
 * GameCanvas to repaint, while key and command callbacks move between screens through
 * changeScreen. The tick, paintScreen, handleInput, handleSoftKey and changeScreen all synchronize
 * on this object and share the img slot array, the font selector, the scroll box fields and the
 * animation counters. Screens 7, 9, 13 and 14 do their work once, 200 ms after changeScreen resets
 * loaded and timeScreen, then move on. Text is drawn from bitmap font strips: wrapParts splits it,
 * createImage renders each line into an image, and showImage scrolls those images inside a framed
 * box. A reading picks one or three runes at random, builds their picture through
 * GameCanvas.buildRuneImage and shows the matching text from TextResources.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Holds the screen number in state and drives it from three sides: the worker in run, the key
 * handlers called by GameCanvas, and paintScreen. All of them take this object's monitor, so a
 * screen change never lands in the middle of a tick or a paint.
 */
public class GameMIDlet
        extends MIDlet
        implements Runnable, CommandListener {

    /**
     * Animation frame counter. tickMenu wraps it at 40, tickOneRune and tick_ wrap it at 37, and
     * the start frames of blinks, sparks, lights, flickers and pulses are compared against it.
     */
    public int animFrame;
    /**
     * Blink state: blinking turns the effect on, blinkStep is its frame, and blinkRising tells
     * whether the step is climbing toward 4 or falling back to 0 (tickMenu, tick_).
     */
    public boolean blinkRising;
    public boolean blinking;
    public int blinkStep;
    /**
     * Set on screen 11 after its delayed setup. Until then soft key 4 is ignored there and the
     * on-screen button is not drawn.
     */
    public boolean ready;
    /**
     * Frame 0..4 and running flag for each of the ten sparks on screen 11. tickOneRune and tick_
     * advance them, paintScreen reads them, and changeScreen(11) clears the flags.
     */
    public static final int[] sparkFrames = new int[10];
    public static final boolean[] sparkOn = new boolean[10];
    /**
     * Frame 0..15 and running flag for each of the seven one-pixel light lines on the one-rune
     * screen; the frame indexes GameCanvas.colors.
     */
    public static final int[] lightFrames = new int[7];
    public static final boolean[] lightOn = new boolean[7];
    /**
     * flickerStep 0..4 picks a 33-px frame of img[18] on screen 11; pulseStep 0..18 indexes
     * GameCanvas.waveOffsets.
     */
    public boolean flickerOn;
    public int flickerStep;
    public boolean pulseOn;
    public int pulseStep;
    /**
     * Three rune slots filled by initNewGame. kindIds[i] is 0 or 1 and chooses
     * TextResources.runeNamesA or runeNamesB; itemIds[i] is 0..19. Mode 0 uses only slot 0.
     */
    public int[] kindIds;
    public int[] itemIds;
    /**
     * Pre-rendered lines of the selected rune's text, built by loadLines and shown by showImage on
     * screen 12.
     */
    private Image[] linesB;
    /**
     * Current frame 0..7 of each of the four background rows, rerolled at random in tickMenu and
     * used by paintBackground.
     */
    public static final int[] rowOffsetIds = new int[4];
    /**
     * img slots of the four background rows, the two m_sstar strips; each strip holds eight
     * stacked frames.
     */
    public static final int[] rowImageIds = {33, 33, 32, 33};
    /**
     * One-shot guard. changeScreen clears it on entering a loading screen, and run sets it once
     * that screen's work is done, so the work runs only once.
     */
    private boolean loaded;
    /**
     * Time of the last screen entry that needs a delay. run compares it with 200 ms, or with 3000
     * ms on the splash.
     */
    private long timeScreen;
    /**
     * First moment the canvas was seen shown on the splash; resource loading waits 300 ms from it.
     */
    private long timeE;
    /**
     * Image slots, 34 of them, created in changeScreen(0). Each index is fixed by its load call,
     * and screens null the slots they no longer need so the memory can be reclaimed.
     */
    private Image[] img;
    /**
     * Rendered lines for screens 10 and 15, the instructions and the closing text.
     */
    private Image[] linesC;
    /**
     * Rendered lines of info screen 2, built once on the splash.
     */
    private Image[] linesA;
    /**
     * x position of every glyph in the big, small and latin font strips, built by createOffs;
     * showText reads the table that matches this.font.
     */
    private short[] bigFontOffsets;
    private short[] smallFontOffsets;
    private short[] latinFontOffsets;
    /**
     * Main menu cursor 0..4, wrapping in handleInput.
     */
    private int menuIndex;
    /**
     * Choice on screen 4: 0 one rune, 1 three runes, 2 back to the menu. It stays set for the
     * whole reading and picks the layout on screens 11 and 12.
     */
    private int mode;
    /**
     * Cursor 0..1 on screen 6: 0 starts another reading, 1 goes back to the menu.
     */
    private int confirmIndex;
    /**
     * Slot 0..2 whose name and text screen 12 shows in three-rune mode.
     */
    private int selectedRune;
    /**
     * Counts menu ticks; a selector glow may be drawn only after it passes 10.
     */
    private int glowTimer;
    /**
     * Pressed look of the on-screen button: soft key 2 sets it and soft key 4 clears it.
     */
    private boolean buttonPressed;
    /**
     * Music setting, saved as one byte by saveSettings and read back on the splash.
     */
    private boolean bMusic;
    /**
     * Shared generator, seeded from the clock on the splash; randomInt draws from it.
     */
    private static Random rand;
    // font in use: 0 big, 1 small, 2 big latin
    private int font;
    /**
     * Vertical offset of the text in the scroll box: 0 at the top, negative when scrolled down.
     */
    private int scrollY;
    /**
     * Scroll box rectangle, set by changeScreen for each text screen.
     */
    private int boxX;
    private int boxY;
    private int boxW;
    private int boxH;
    /**
     * Scroll step per tick: +3 while up is held, -3 while down is held, 0 otherwise.
     */
    private int pageH;
    /**
     * Height of the laid-out lines as measured by the last showImage; the scroll limit in run
     * reads it.
     */
    private int contentH;
    /**
     * Keeps startApp from resetting to the splash when the app resumes.
     */
    private boolean started;
    private Display d_;
    /**
     * The worker. run loops while it is the current thread, so shutdown ends the loop by nulling
     * it.
     */
    private Thread t_;
    /**
     * Current screen number. It is -1 until startApp calls changeScreen(0), and run has no case
     * for -1.
     */
    private int state;
    /**
     * True while changeScreen runs; run then skips both the tick and the repaint.
     */
    private boolean switching;
    /**
     * Milliseconds the last pass of run took.
     */
    private int timeDiff;
    private GameCanvas canvas;
    /**
     * Ten-step frame cycle for flashes and sparks. -1 hides the effect and 0..4 pick a frame from
     * a five-frame strip, so each effect plays forward and then back.
     */
    private int[] offs_ = {-1, 0, 1, 2, 3, 4, 3, 2, 1, 0};
    /**
     * Position, phase offset in ms and relocated flag of each of the ten sparks drawn by
     * paintSpark, reset by initSparks.
     */
    private int[] pictX;
    private int[] pictY;
    private int[] pictOff;
    private boolean[] pictBol;
    /**
     * Milliseconds per step of offs_; a full cycle is 10 × 250 = 2500 ms.
     */
    private int flashPeriod = 250;
    private int sparkPeriod = 250;
    private boolean splashAlt = true;
    /**
     * False only while screen 12 waits for the worker to build its picture.
     */
    private boolean resultBuilt = true;

    /**
     * Starts the worker at once. While state is -1 it only requests repaints, until startApp shows
     * the canvas.
     */
    public GameMIDlet() {
        this.state = -1;
        this.d_ = Display.getDisplay(this);
        this.canvas = new GameCanvas(this);
        this.t_ = new Thread(this);
        this.t_.start();
    }

    /**
     * Runs only on the first start: it shows the canvas and enters the splash, which also creates
     * the img array.
     */
    public final void startApp() {
        if (!this.started) {
            this.started = true;
            this.d_.setCurrent(this.canvas);
            this.changeScreen(0);
        }
    }

    public final void pauseApp() {
    }

    public final void destroyApp(boolean unconditional) {
        this.shutdown();
    }

    /**
     * Stops music, calls canvas.tick() and nulls t_, so run leaves its loop after the current
     * pass.
     */
    private synchronized void shutdown() {
        this.canvas.stopMusic();
        this.canvas.tick();
        this.t_ = null;
        this.notifyDestroyed();
    }

    /**
     * Each pass runs the current screen's tick under the lock, repaints, and sleeps so that a pass
     * lasts about 100 ms. A 30 ms tick is followed by 70 ms of sleep; a tick over 100 ms gets no
     * sleep.
     */
    public final void run() {
        while (Thread.currentThread() == this.t_) {
            long timeA = System.currentTimeMillis();
            if (!this.switching) {
                // The tick builds texts in the current font, and painting switches the font
                // too, so the tick holds the lock that paintScreen takes. The repaint below waits
                // for a paint, so it stays outside.
                synchronized (this) {
                switch (this.state) {
                    case 0: {
                        if (this.canvas.isShown()) {
                            // timeE starts only once the canvas is visible, so the 300 ms wait is
                            // counted from when the splash can actually be seen.
                            if (this.timeE == 0L) {
                                this.timeE = System.currentTimeMillis();
                            }
                            if (!this.loaded && System.currentTimeMillis() - this.timeE >= 300L) {
                                this.loaded = true;
                                // The rune slot arrays are created here, before any reading can be
                                // chosen.
                                this.kindIds = new int[3];
                                this.itemIds = new int[3];
                                this.canvas.loadMusic();
                                this.bMusic = true;
                                byte[] data = null;
                                try {
                                    // Record 1 holds one byte, 1 meaning music on. If the store or
                                    // record is missing, bMusic keeps the true set above; errors
                                    // are ignored.
                                    RecordStore rs = RecordStore.openRecordStore("gamedata", true);
                                    if (rs.getNumRecords() > 0) {
                                        data = rs.getRecord(1);
                                    }
                                    rs.closeRecordStore();
                                }
                                catch (Exception re) {}
                                if (data != null) {
                                    this.bMusic = data[0] == 1;
                                }
                                // The sound label in the menu follows the stored setting.
                                TextResources.menuItems[1] = this.bMusic ? TextResources.soundOnLabel : TextResources.soundOffLabel;
                                rand = new Random(System.currentTimeMillis());
                                try {
                                    // A load that throws ends this block, leaves the remaining
                                    // slots null and the error is dropped.
                                    this.img[1] = this.loadImage("/splash.png");
                                    this.img[2] = this.loadImage("/btn.png");
                                    this.img[3] = this.loadImage("/font_big.png");
                                    this.img[4] = this.loadImage("/font_small.png");
                                    this.img[11] = this.loadImage("/font_big_eng.png");
                                    this.img[6] = this.loadImage("/sel.png");
                                    this.img[7] = this.loadImage("/sel_light.png");
                                    this.img[8] = this.loadImage("/info.png");
                                    this.img[9] = this.loadImage("/frm.png");
                                    this.img[5] = this.loadImage("/title.png");
                                    this.img[12] = this.loadImage("/rune_sel.png");
                                    this.img[14] = this.loadImage("/arrows.png");
                                    this.img[15] = this.loadImage("/scroller.png");
                                    this.img[17] = this.loadImage("/m_flash1.png");
                                    this.img[18] = this.loadImage("/m_flash2.png");
                                    this.img[32] = this.loadImage("/m_sstar1.png");
                                    this.img[33] = this.loadImage("/m_sstar2.png");
                                    this.img[26] = this.loadImage("/arrows_h.png");
                                    this.img[16] = this.loadImage("/m_star.png");
                                    // Images 19..24 and 27..31 load only without
                                    // GameCanvas.vibrationEnabled, so every draw of them checks
                                    // the same flag. With the flag set, the flash and star strips
                                    // (17, 18, 32, 33) are freed around screens 11 and 12 and
                                    // loaded again on screens 7 and 14.
                                    if (!GameCanvas.vibrationEnabled) {
                                        this.img[19] = this.loadImage("/m_light1.png");
                                        this.img[20] = this.loadImage("/m_light2.png");
                                        this.img[21] = this.loadImage("/m_light3.png");
                                        this.img[22] = this.loadImage("/m_light4.png");
                                        this.img[23] = this.loadImage("/m_light5.png");
                                        this.img[24] = this.loadImage("/m_head.png");
                                        this.img[25] = this.loadImage("/about.png");
                                        this.img[27] = this.loadImage("/m_slight1.png");
                                        this.img[28] = this.loadImage("/m_slight2.png");
                                        this.img[29] = this.loadImage("/m_slight3.png");
                                        this.img[30] = this.loadImage("/m_slight4.png");
                                        this.img[31] = this.loadImage("/m_slight5.png");
                                    }
                                }
                                catch (Exception e) {}
                                // The offset tables must exist before any text is measured or
                                // drawn. The first text is rendered just below, in the small font
                                // (font 1).
                                this.bigFontOffsets = this.createOffs(TextResources.glyphWidthsA);
                                this.smallFontOffsets = this.createOffs(TextResources.glyphWidthsB);
                                this.latinFontOffsets = this.createOffs(TextResources.glyphSpacing);
                                // this.font picks the font of wrapParts, createImage, showText and
                                // getStringWidth, so it is set before every call to them.
                                this.font = 1;
                                // 112 is the wrap width in pixels used for every text box.
                                String[] linesE = this.wrapParts("Четко сформулируйте вопрос, который больше всего интересует вас в данный момент.", 112);
                                this.linesA = new Image[linesE.length];
                                for (int i = 0; i < this.linesA.length; ++i) {
                                    this.linesA[i] = this.createImage(linesE[i], 13882350);
                                }
                            }
                        }
                        // The splash lasts 3000 ms from changeScreen(0), counted separately from
                        // the loading delay.
                        if (System.currentTimeMillis() - this.timeScreen >= 3000L) {
                            this.changeScreen(1);
                            break;
                        }
                        break;
                    }
                    case 1: 
                    case 4: 
                    case 6: {
                        // glowTimer only grows here; paintScreen resets it when it draws a glow.
                        ++this.glowTimer;
                        this.tickMenu();
                        break;
                    }
                    // resultBuilt is false only after changeScreen(12) with GameCanvas.vibrationEnabled
                    // set. The spread picture is then built here, on the worker thread, while the
                    // loading text is shown. Coming back from 13 skips the rebuild because img[10]
                    // was kept. Falls through to the scroll handling below.
                    case 12: {
                        if (!this.resultBuilt) {
                            if (this.img[10] == null) {
                                this.initNewGame();
                            }
                            this.resultBuilt = true;
                        }
                    }
                    case 2: 
                    case 10: 
                    case 15: {
                        // Scroll limits are checked before each step: going up stops once scrollY
                        // is 0, going down once the last line is above the box bottom. Example
                        // with contentH 120 and boxH 80: at scrollY -39 the test gives 1, so one
                        // more step reaches -42, where it gives -2 and scrolling stops. Steps of 3
                        // from 0 always land back exactly on 0 going up.
                        if (this.pageH != 0) {
                            if (this.pageH < 0 && this.scrollY + this.contentH - this.boxH < 0) {
                                this.pageH = 0;
                            }
                            if (this.pageH > 0 && this.scrollY >= 0) {
                                this.pageH = 0;
                            }
                            this.scrollY += this.pageH;
                        }
                        break;
                    }
                    case 7: {
                        // Loading step before the repeat screen 6. It brings back the menu
                        // backdrop and, with vibrationEnabled, the flash and star strips freed
                        // around screen 12.
                        if (!this.loaded && System.currentTimeMillis() - this.timeScreen >= 200L) {
                            this.loaded = true;
                            try {
                                this.img[1] = this.loadImage("/splash.png");
                                if (GameCanvas.vibrationEnabled) {
                                    try {
                                        this.img[17] = this.loadImage("/m_flash1.png");
                                        this.img[18] = this.loadImage("/m_flash2.png");
                                        this.img[32] = this.loadImage("/m_sstar1.png");
                                        this.img[33] = this.loadImage("/m_sstar2.png");
                                    }
                                    catch (IOException ioe) {
                                        ioe.printStackTrace();
                                    }
                                }
                            }
                            catch (Exception e) {}
                            this.changeScreen(6);
                        }
                        break;
                    }
                    case 9: {
                        // Builds the instruction text for the chosen mode and loads that mode's
                        // backdrop into img[13] for screens 10 and 11.
                        if (!this.loaded && System.currentTimeMillis() - this.timeScreen >= 200L) {
                            this.font = 1;
                            this.loaded = true;
                            // mode 0 is the one-rune mode and 1 the three-rune mode. The text, the
                            // backdrop and splashAlt follow that choice.
                            String oprEX2 = this.mode == 0 ? "Четко сформулируйте вопрос, который больше всего интересует вас в данный момент. Это может быть какая-то общая проблема, а может быть и отдельная ситуация. Не рекомендуется задавать вопрос о предметах, не связанных друг с другом в вашем эмоциональном восприятии." : "Необходимо ясно сформулировать тему гадания.~~Первая руна описывает сложившуюся ситуацию.~~Вторая - требуемое направление действий.~~Третья - ситуацию, которая последует.";
                            String[] linesD = this.wrapParts(oprEX2, 112);
                            this.linesC = new Image[linesD.length];
                            for (int i = 0; i < this.linesC.length; ++i) {
                                this.linesC[i] = this.createImage(linesD[i], 13882350);
                            }
                            try {
                                this.img[13] = this.loadImage(this.mode == 0 ? "/splash2.png" : "/splash3.png");
                                this.splashAlt = this.mode != 0;
                            }
                            catch (Exception e) {}
                            this.changeScreen(10);
                        }
                        break;
                    }
                    case 11: {
                        if (!this.loaded && System.currentTimeMillis() - this.timeScreen >= 200L) {
                            // Music starts only here, and only if enabled; handleSoftKey can only
                            // stop it.
                            if (this.bMusic) {
                                this.canvas.startMusic(0);
                            }
                            this.loaded = true;
                            this.ready = true;
                            // With vibrationEnabled the pick is left to screen 12, which runs
                            // after the backdrop has been freed.
                            if (!GameCanvas.vibrationEnabled) {
                                this.initNewGame();
                            }
                        }
                        // Mode 0 runs the richer one-rune animation, mode 1 the three-rune one.
                        if (this.ready) {
                            if (this.mode == 0) {
                                this.tickOneRune();
                                break;
                            }
                            this.tick_();
                            break;
                        }
                        break;
                    }
                    case 13: {
                        // Renders the text of the rune chosen with left or right on screen 12,
                        // then returns there.
                        if (!this.loaded && System.currentTimeMillis() - this.timeScreen >= 200L) {
                            this.loaded = true;
                            this.font = 1;
                            this.img[1] = null;
                            this.loadLines(this.selectedRune);
                            this.changeScreen(12);
                        }
                        break;
                    }
                    case 14: {
                        // Closing-text screen after a three-rune reading. It leads to 15, whose
                        // soft key goes to 7.
                        if (!this.loaded && System.currentTimeMillis() - this.timeScreen >= 200L) {
                            this.loaded = true;
                            this.font = 1;
                            String[] linesF = this.wrapParts("Гадание на рунах - это вопрос к судьбе, к богам, которые благоволят или наоборот чинят тебе препятствия. Не стоит задавать такие вопросы слишком часто. Руны лгут тому, кто недостоин их ответа. Поэтому очистите свое сердце от праздного любопытства и спрашивайте совета у рун лишь в особых случаях. И тогда они откроют вам правду.", 112);
                            this.linesC = new Image[linesF.length];
                            for (int i = 0; i < this.linesC.length; ++i) {
                                this.linesC[i] = this.createImage(linesF[i], 13882350);
                            }
                            if (GameCanvas.vibrationEnabled) {
                                try {
                                    this.img[17] = this.loadImage("/m_flash1.png");
                                    this.img[18] = this.loadImage("/m_flash2.png");
                                }
                                catch (IOException ioe) {
                                    ioe.printStackTrace();
                                }
                            }
                            this.changeScreen(15);
                        }
                        break;
                    }
                    case 16: {
                        // paintScreen draws img[25] only when it is non-null, and leaving screen
                        // 16 frees it again.
                        try {
                            this.img[25] = this.loadImage("/about.png");
                        }
                        catch (IOException ioe) {
                            ioe.printStackTrace();
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                }
                this.canvas.repaintNow();
            }
            this.timeDiff = (int) (System.currentTimeMillis() - timeA);
            if (this.timeDiff < 100) {
                try {
                    Thread.sleep(100 - this.timeDiff);
                }
                catch (Exception e) {}
            }
        }
    }

    /**
     * Fills the rune slots for this.mode, renders the first slot's text into linesB and builds the
     * composite picture img[10]. It runs on the worker, from screen 11 or from screen 12.
     */
    private void initNewGame() {
        this.loaded = true;
        this.font = 1;
        switch (this.mode) {
            case 0: {
                // 0..39 covers 20 items in two kinds. For example, 27 becomes item 7 with kind 1,
                // which the painter names from TextResources.runeNamesB.
                this.itemIds[0] = randomInt(40);
                this.kindIds[0] = 0;
                if (this.itemIds[0] >= 20) {
                    this.itemIds[0] = this.itemIds[0] - 20;
                    this.kindIds[0] = 1;
                    break;
                }
                break;
            }
            case 1: {
                // One coin flip picks the kind for all three slots, so a three-rune reading never
                // mixes kinds. Each slot is drawn separately, so items may repeat. Example: r is 1
                // and the draw is 5, giving 25, which becomes item 5 of kind 1.
                int r = randomInt(2);
                for (int i = 0; i < 3; ++i) {
                    this.itemIds[i] = (r == 0) ? randomInt(20) : 20 + randomInt(20);
                    this.kindIds[i] = 0;
                    if (this.itemIds[i] >= 20) {
                        this.itemIds[i] = this.itemIds[i] - 20;
                        this.kindIds[i] = 1;
                    }
                }
                break;
            }
        }
        // Shows the text of the first rune; screen 13 later swaps in the text of the selected rune.
        this.loadLines(0);
        // The last argument tells buildRuneImage whether to lay out three slots.
        this.img[10] = GameCanvas.buildRuneImage(this.kindIds, this.itemIds, this.mode == 1);
        this.ready = true;
    }

    private Image loadImage(String name) throws IOException {
        return Image.createImage(name);
    }

    /**
     * Menu animation tick. A blink rises 0..4 and falls back, restarted at frames 0 and 20 of a
     * 40-frame cycle, about 4 s at 100 ms per tick. Each of the four background rows jumps to a
     * random frame 0..7 with a 1-in-7 chance per tick.
     */
    private void tickMenu() {
        int i;
        if (this.blinking) {
            if (this.blinkRising) {
                if (this.blinkStep < 4) {
                    ++this.blinkStep;
                } else {
                    this.blinkRising = false;
                }
            } else if (this.blinkStep > 0) {
                --this.blinkStep;
            } else {
                this.blinking = false;
            }
        }
        // Restarting the blink also resets blinkStep here.
        if (this.animFrame == 0 || this.animFrame == 20) {
            this.blinking = true;
            this.blinkRising = true;
            this.blinkStep = 0;
        }
        for (i = 0; i < 4; ++i) {
            if (randomInt(7) == 0) {
                rowOffsetIds[i] = randomInt(8);
            }
        }
        ++this.animFrame;
        if (this.animFrame == 40) {
            this.animFrame = 0;
        }
    }

    /**
     * One-rune screen animation over a 37-frame cycle: a star blink, ten sparks, seven light
     * lines, a flicker and a pulse, each started at fixed frames.
     */
    private void tickOneRune() {
        // A blink starts at frame 20 or 30 only if none is running, and it runs 0..6 with no
        // falling phase.
        if ((this.animFrame == 20 || this.animFrame == 30) && !this.blinking) {
            this.blinking = true;
            this.blinkStep = 0;
        }
        int i;
        if (this.blinking) {
            // Here blinkStep runs 0..6 and indexes GameCanvas.starX and starY in paint.
            if (this.blinkStep < 6) {
                ++this.blinkStep;
            } else {
                this.blinking = false;
            }
        }
        for (i = 0; i < 10; ++i) {
            if (sparkOn[i]) {
                if (sparkFrames[i] < 4) {
                    ++sparkFrames[i];
                } else {
                    sparkOn[i] = false;
                }
            }
            // Spark i starts when animFrame equals GameCanvas.sparkStartFrames[i] and shows frames
            // 0..4. A spark already running is not restarted.
            if (this.animFrame != GameCanvas.sparkStartFrames[i] || sparkOn[i]) continue;
            sparkOn[i] = true;
            sparkFrames[i] = 0;
        }
        for (i = 0; i < 7; ++i) {
            if (lightOn[i]) {
                if (lightFrames[i] < 15) {
                    ++lightFrames[i];
                } else {
                    lightOn[i] = false;
                }
            }
            // Lights run 0..15, which is the index into GameCanvas.colors.
            if (this.animFrame != GameCanvas.lightStartFrames[i] || lightOn[i]) continue;
            lightOn[i] = true;
            lightFrames[i] = 0;
        }
        // The flicker climbs 0..4 while on, then decays one step per tick. It can restart at frame
        // 15 or 28 only after it is back at 0.
        if (this.flickerOn) {
            if (this.flickerStep < 4) {
                ++this.flickerStep;
            } else {
                this.flickerOn = false;
            }
        }
        if (!this.flickerOn && this.flickerStep > 0) {
            --this.flickerStep;
        }
        if ((this.animFrame == 15 || this.animFrame == 28) && !this.flickerOn && this.flickerStep == 0) {
            this.flickerOn = true;
        }
        if (this.pulseOn) {
            // The pulse advances on even frames only, up to 18, an index into
            // GameCanvas.waveOffsets, and then resets.
            if (this.pulseStep < 18) {
                if (this.animFrame % 2 == 0) {
                    ++this.pulseStep;
                }
            } else {
                this.pulseOn = false;
                this.pulseStep = 0;
            }
        } else {
            this.pulseOn = false;
            this.pulseStep = 0;
        }
        // Traced from frame 0, pulseStep is k at frame 2k and reaches 18 at frame 36. The tick at
        // the next frame 0 resets it and starts it again, so the pulse is still running at frame
        // 20.
        if ((this.animFrame == 0 || this.animFrame == 20) && !this.pulseOn) {
            this.pulseOn = true;
        }
        ++this.animFrame;
        if (this.animFrame == 37) {
            this.animFrame = 0;
        }
    }

    /**
     * Three-rune screen tick: the same sparks and flicker as tickOneRune, plus a blink that rises
     * 0..4 and falls back; blinkStep picks one of img[19..23].
     */
    private void tick_() {
        int i;
        if (this.blinking) {
            if (this.blinkRising) {
                if (this.blinkStep < 4) {
                    ++this.blinkStep;
                } else {
                    this.blinkRising = false;
                }
            } else if (this.blinkStep > 0) {
                --this.blinkStep;
            } else {
                this.blinking = false;
            }
        }
        // blinkStep is not reset here; a finished blink has already brought it back to 0.
        if (this.animFrame == 0 || this.animFrame == 20) {
            this.blinking = true;
            this.blinkRising = true;
        }
        for (i = 0; i < 10; ++i) {
            if (sparkOn[i]) {
                if (sparkFrames[i] < 4) {
                    ++sparkFrames[i];
                } else {
                    sparkOn[i] = false;
                }
            }
            if (this.animFrame != GameCanvas.sparkStartFrames[i] || sparkOn[i]) continue;
            sparkOn[i] = true;
            sparkFrames[i] = 0;
        }
        if (this.flickerOn) {
            if (this.flickerStep < 4) {
                ++this.flickerStep;
            } else {
                this.flickerOn = false;
            }
        }
        if (!this.flickerOn && this.flickerStep > 0) {
            --this.flickerStep;
        }
        if ((this.animFrame == 15 || this.animFrame == 28) && !this.flickerOn && this.flickerStep == 0) {
            this.flickerOn = true;
        }
        ++this.animFrame;
        if (this.animFrame == 37) {
            this.animFrame = 0;
        }
    }

    /**
     * Wraps and renders the text of rune slot text (0..2) in the current font, replacing linesB.
     */
    private void loadLines(int text) {
        String piceA = TextResources.loadText(this.kindIds[text], this.itemIds[text]);
        String[] linesD = this.wrapParts(piceA, 112);
        this.linesB = new Image[linesD.length];
        for (int i = 0; i < this.linesB.length; ++i) {
            this.linesB[i] = this.createImage(linesD[i], 13882350);
        }
    }

    /**
     * Soft keys from GameCanvas and OK commands arrive here; only codes 2 and 4 have cases.
     */
    public final synchronized int handleSoftKey(int keyCode) {
        switch (keyCode) {
            // Key 2 only sets the pressed look (buttonPressed). The action runs on key 4,
            // which also clears it.
            case 2: {
                this.buttonPressed = true;
                break;
            }
            case 4: {
                this.buttonPressed = false;
                switch (this.state) {
                    case 1: {
                        switch (this.menuIndex) {
                            case 0: {
                                this.changeScreen(4);
                                break;
                            }
                            case 1: {
                                // Turning music off stops it at once; turning it on waits for the
                                // next screen 11, where startMusic runs.
                                this.bMusic = !this.bMusic;
                                TextResources.menuItems[1] = this.bMusic ? TextResources.soundOnLabel : TextResources.soundOffLabel;
                                if (this.bMusic) break;
                                this.canvas.stopMusic();
                                break;
                            }
                            case 2: {
                                this.changeScreen(2);
                                break;
                            }
                            case 3: {
                                this.changeScreen(16);
                                break;
                            }
                            case 4: {
                                // The setting is saved before the app is destroyed.
                                this.saveSettings();
                                this.destroyApp(false);
                                this.notifyDestroyed();
                                break;
                            }
                        }
                        break;
                    }
                    case 2: {
                        this.changeScreen(1);
                        break;
                    }
                    case 4: {
                        // Mode 2 is the back entry and returns to the menu.
                        switch (this.mode) {
                            case 0: 
                            case 1: {
                                this.changeScreen(9);
                                break;
                            }
                            case 2: {
                                this.changeScreen(1);
                                break;
                            }
                        }
                        break;
                    }
                    case 6: {
                        switch (this.confirmIndex) {
                            // Another reading keeps the current mode and goes straight to its
                            // instructions.
                            case 0: {
                                this.changeScreen(9);
                                break;
                            }
                            case 1: {
                                this.changeScreen(1);
                            }
                        }
                        break;
                    }
                    case 10: {
                        this.changeScreen(11);
                        break;
                    }
                    case 11: {
                        // The key does nothing until the reveal is ready.
                        if (!this.ready) break;
                        this.changeScreen(12);
                        break;
                    }
                    case 12: {
                        if (!this.resultBuilt) break;
                        // Text images are dropped before the next loading screen. One-rune
                        // readings go to 7; three-rune readings first show the closing text on 14.
                        this.linesB = null;
                        this.linesC = null;
                        System.gc();
                        this.changeScreen(this.mode == 1 ? 14 : 7);
                        break;
                    }
                    case 15: {
                        this.linesC = null;
                        System.gc();
                        this.changeScreen(7);
                        break;
                    }
                    case 16: {
                        this.changeScreen(1);
                        break;
                    }
                }
                break;
            }
        }
        return 0;
    }

    /**
     * Direction keys. The parameter state is the key phase (0 press, 1 release), separate from
     * this.state, the screen. Game actions follow MIDP: 1 UP, 2 LEFT, 5 RIGHT, 6 DOWN.
     */
    public final synchronized void handleInput(int state, int keyCode) {
        int action = this.canvas.getGameAction(keyCode);
        // Digits 2, 4, 5, 6 and 8 get action 0, so they never navigate, even where the device maps
        // them to directions.
        if (keyCode == Canvas.KEY_NUM2 || keyCode == Canvas.KEY_NUM4 || keyCode == Canvas.KEY_NUM5 || keyCode == Canvas.KEY_NUM6 || keyCode == Canvas.KEY_NUM8) {
            action = 0;
        }
        switch (this.state) {
            case 1: {
                // State 0 is a press. Menus move on press and wrap around: menuIndex runs 0..4. In
                // MIDP, action 1 is UP and action 6 is DOWN.
                if (state != 0) break;
                if (action == 1) {
                    if (this.menuIndex == 0) {
                        this.menuIndex = 4;
                    } else {
                        --this.menuIndex;
                    }
                }
                if (action != 6) break;
                if (this.menuIndex == 4) {
                    this.menuIndex = 0;
                    break;
                }
                ++this.menuIndex;
                break;
            }
            // On the scroll screens a press sets pageH, and run applies it on every tick until the
            // key is released.
            case 2: 
            case 10: 
            case 12: 
            case 15: 
            case 16: {
                // Input is ignored until resultBuilt is set, that is, while screen 12 is still being
                // built.
                if (!this.resultBuilt) break;
                if (state == 0) {
                    if (action == 1) {
                        this.pageH = 3;
                    }
                    if (action == 6) {
                        this.pageH = -3;
                    }
                }
                // Releasing up or down stops scrolling. In the three-rune result, releasing left
                // or right (actions 2 and 5) cycles selectedRune over 0..2, resets the scroll, and
                // reloads that rune's text through screen 13.
                if (state == 1) {
                    if (action == 1) {
                        this.pageH = 0;
                    }
                    if (action == 6) {
                        this.pageH = 0;
                    }
                    if (this.state == 12 && this.mode == 1) {
                        if (action == 2) {
                            this.scrollY = 0;
                            if (this.selectedRune == 0) {
                                this.selectedRune = 2;
                            } else {
                                --this.selectedRune;
                            }
                            this.changeScreen(13);
                        }
                        if (action == 5) {
                            this.scrollY = 0;
                            if (this.selectedRune == 2) {
                                this.selectedRune = 0;
                            } else {
                                ++this.selectedRune;
                            }
                            this.changeScreen(13);
                        }
                    }
                }
                break;
            }
            case 4: {
                // The mode cursor on screen 4 wraps over 0..2.
                if (state != 0) break;
                if (action == 1) {
                    if (this.mode == 0) {
                        this.mode = 2;
                    } else {
                        --this.mode;
                    }
                }
                if (action != 6) break;
                if (this.mode == 2) {
                    this.mode = 0;
                    break;
                }
                ++this.mode;
                break;
            }
            case 6: {
                // Two-entry cursor: moving either way from one entry reaches the other.
                if (state != 0) break;
                if (action == 1) {
                    if (this.confirmIndex == 0) {
                        this.confirmIndex = 1;
                    } else {
                        --this.confirmIndex;
                    }
                }
                if (action != 6) break;
                if (this.confirmIndex == 1) {
                    this.confirmIndex = 0;
                    break;
                }
                ++this.confirmIndex;
                break;
            }
        }
    }

    /**
     * Paints the current screen into the 128×128 area. Anchor 20 is TOP|LEFT and 3 is
     * HCENTER|VCENTER. Every text call sets this.font first, because showText and getStringWidth
     * read it.
     */
    public final synchronized void paintScreen(Graphics g) {
        switch (this.state) {
            case 0: {
                g.setColor(0xFFFFFF);
                g.fillRect(0, 0, 128, 128);
                // Centres the preloader. Subtraction binds tighter than >>, so a 100-px wide image
                // gets x = (128 - 100) >> 1 = 14.
                g.drawImage(this.img[0], 128 - this.img[0].getWidth() >> 1, 128 - this.img[0].getHeight() >> 1, 20);
                break;
            }
            case 16: {
                g.setColor(13882350);
                g.fillRect(0, 0, 128, 128);
                if (!GameCanvas.vibrationEnabled) {
                    g.drawImage(this.img[8], 3, 3, 20);
                }
                this.font = 0;
                this.showText(g, "О ИГРЕ", 23, 5);
                if (this.img[25] != null) {
                    g.drawImage(this.img[25], 64, 64, 3);
                }
                g.setClip(4, 0, 7, 128);
                // img[2] is a strip of 7-px button frames; shifting by 7 shows the pressed frame
                // while buttonPressed is set.
                g.drawImage(this.img[2], 4 - (this.buttonPressed ? 7 : 0), 120, 20);
                g.setClip(0, 0, 128, 128);
                break;
            }
            case 13: {
                g.setColor(13882350);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(this.img[10], 0, 0, 20);
                int rune = this.selectedRune;
                // The rune name uses font 2; case 12 then switches to font 1 for the text.
                // showText depends on this.font, so it is set here.
                this.font = 2;
                String name = this.kindIds[rune] == 0 ? TextResources.runeNamesA[this.itemIds[rune]] : TextResources.runeNamesB[this.itemIds[rune]];
                g.drawImage(this.img[12], GameCanvas.slotX[rune] - 4, GameCanvas.slotY[rune] - 5, 20);
                this.showText(g, name, 128 - this.getStringWidth(name) >> 1, 43);
                this.showFrame(g, 0, 50, 128, 72);
                break;
            }
            case 12: {
                g.setColor(13882350);
                g.fillRect(0, 0, 128, 128);
                if (!this.resultBuilt) {
                    this.showCenterTx(g);
                    break;
                }
                g.drawImage(this.img[10], 0, 0, 20);
                // Mode 0 always shows slot 0; mode 1 shows the slot chosen with left and right.
                int rune = this.mode == 0 ? 0 : this.selectedRune;
                this.font = 2;
                String name = this.kindIds[rune] == 0 ? TextResources.runeNamesA[this.itemIds[rune]] : TextResources.runeNamesB[this.itemIds[rune]];
                if (this.mode == 0) {
                    this.showText(g, name, 50, 15);
                    this.showFrame(g, 0, 42, 128, 80);
                } else {
                    g.drawImage(this.img[12], GameCanvas.slotX[rune] - 4, GameCanvas.slotY[rune] - 5, 20);
                    // Both arrows come from img[26]. The left clip shows its first 11 px at x 3;
                    // the right clip shows pixels 11..21 by drawing the image at 99 into the
                    // window from 110 to 120.
                    g.setClip(3, 0, 11, 128);
                    g.drawImage(this.img[26], 3, 42, 20);
                    g.setClip(110, 0, 11, 128);
                    g.drawImage(this.img[26], 99, 42, 20);
                    g.setClip(0, 0, 128, 128);
                    this.showText(g, name, 128 - this.getStringWidth(name) >> 1, 43);
                    this.showFrame(g, 0, 50, 128, 72);
                }
                // The text lines use font 1, after the name used font 2.
                this.font = 1;
                this.showImage(g, this.linesB);
                g.setClip(4, 0, 7, 128);
                g.drawImage(this.img[2], 4 - (this.buttonPressed ? 7 : 0), 120, 20);
                g.setClip(0, 0, 128, 128);
                break;
            }
            case 15: 
            case 10: {
                g.setColor(13882350);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(this.img[8], 128 - this.img[8].getWidth() >> 1, 3, 20);
                this.font = 0;
                this.showFrame(g, 0, 18, 128, 96);
                this.font = 1;
                this.showImage(g, this.linesC);
                g.setClip(4, 0, 7, 128);
                g.drawImage(this.img[2], 4 - (this.buttonPressed ? 7 : 0), 120, 20);
                g.setClip(0, 0, 128, 128);
                break;
            }
            case 11: {
                // img[13] is the backdrop for the mode, loaded on screen 9.
                g.drawImage(this.img[13], 0, 0, 20);
                if (this.mode == 0) {
                    if (this.blinking) {
                        g.drawImage(this.img[16], GameCanvas.starX[this.blinkStep], GameCanvas.starY[this.blinkStep], 20);
                    }
                    if (!GameCanvas.vibrationEnabled) {
                        g.setClip(0, 15, 128, 33);
                        // img[24] holds 33-px frames stacked vertically, and the pulse step picks
                        // one through GameCanvas.waveOffsets.
                        final int wave = GameCanvas.waveOffsets[this.pulseStep];
                        // Example: with a wave offset of 2 the strip is drawn at y 15 - 66 = -51,
                        // so its third frame fills the clip rows 15..47.
                        g.drawImage(this.img[24], 68, 15 - wave * 33, 20);
                        g.setClip(0, 0, 128, 128);
                        for (int i = 0; i < 10; ++i) {
                            if (sparkOn[i]) {
                                g.setClip(GameCanvas.sparkX[i], 0, 9, 128);
                                // Spark strips hold 9-px frames: frame 3 is drawn at sparkX - 27
                                // so it falls inside the 9-px clip.
                                g.drawImage(this.img[17], GameCanvas.sparkX[i] - sparkFrames[i] * 9, GameCanvas.sparkY[i], 20);
                            }
                        }
                        g.setClip(0, 0, 128, 128);
                        for (int i = 0; i < 7; ++i) {
                            // An idle light line is painted black (0); a running one takes the
                            // colour for its frame.
                            g.setColor(lightOn[i] ? GameCanvas.colors[lightFrames[i]] : 0);
                            g.fillRect(GameCanvas.lightX[i], GameCanvas.lightY[i], GameCanvas.lightWidths[i], 1);
                        }
                        g.setClip(137, 0, 33, 128);
                        // flickerStep picks a 33-px frame of img[18] with the same clip-and-shift
                        // technique.
                        g.drawImage(this.img[18], 137 - this.flickerStep * 33, 13, 20);
                        g.setClip(0, 0, 128, 128);
                    }
                } else {
                    if (!GameCanvas.vibrationEnabled && this.blinking) {
                        // blinkStep 0..4 picks one of the images in slots 19..23, each drawn at
                        // its own position.
                        g.drawImage(this.img[19 + this.blinkStep], GameCanvas.lightImageX[this.blinkStep], GameCanvas.lightImageY[this.blinkStep], 20);
                    }
                    for (int i = 0; i < 10; ++i) {
                        if (sparkOn[i]) {
                            g.setClip(GameCanvas.sparkX[i], 0, 9, 128);
                            g.drawImage(this.img[17], GameCanvas.sparkX[i] - sparkFrames[i] * 9, GameCanvas.sparkY[i], 20);
                        }
                    }
                    g.setClip(143, 0, 33, 128);
                    g.drawImage(this.img[18], 143 - this.flickerStep * 33, 15, 20);
                    g.setClip(0, 0, 128, 128);
                    this.paintFlashes(g, System.currentTimeMillis());
                }
                // The button appears only once the reveal is ready to accept the key.
                if (!this.ready) {
                    break;
                }
                g.setClip(4, 0, 7, 128);
                g.drawImage(this.img[2], 4 - (this.buttonPressed ? 7 : 0), 120, 20);
                g.setClip(0, 0, 128, 128);
                break;
            }
            case 6: {
                g.drawImage(this.img[1], 0, 0, 20);
                this.paintBackground(g);
                for (int i = 0; i < 2; ++i) {
                    this.font = 0;
                    this.showText(g, TextResources.confirmItems[i], GameCanvas.confirmX[i], GameCanvas.confirmY[i]);
                    if (i == this.confirmIndex) {
                        g.drawImage(this.img[6], GameCanvas.confirmX[i] - this.img[6].getWidth() - 3, GameCanvas.confirmY[i] + 2, 20);
                        // After more than 10 ticks, about a second, each paint has a 1-in-5 chance
                        // to draw the glow over the selector and restart the count.
                        if (this.glowTimer > 10 && randomInt(5) == 0) {
                            this.glowTimer = 0;
                            g.drawImage(this.img[7], GameCanvas.confirmX[i] - this.img[6].getWidth() - 3 - 2, GameCanvas.confirmY[i] + 2 - 3, 20);
                        }
                    }
                }
                g.setClip(4, 0, 7, 128);
                g.drawImage(this.img[2], 4 - (this.buttonPressed ? 7 : 0), 120, 20);
                g.setClip(0, 0, 128, 128);
                break;
            }
            case 4: {
                g.drawImage(this.img[1], 0, 0, 20);
                g.drawImage(this.img[5], GameCanvas.titleX, GameCanvas.titleY, 20);
                this.paintBackground(g);
                for (int i = 0; i < 3; ++i) {
                    this.font = 0;
                    this.showText(g, TextResources.countLabels[i], GameCanvas.countX[i], GameCanvas.countY[i]);
                    // Here the cursor is this.mode itself.
                    if (i == this.mode) {
                        g.drawImage(this.img[6], GameCanvas.countX[i] - this.img[6].getWidth() - 3, GameCanvas.countY[i] + 2, 20);
                        if (this.glowTimer > 10 && randomInt(5) == 0) {
                            this.glowTimer = 0;
                            g.drawImage(this.img[7], GameCanvas.countX[i] - this.img[6].getWidth() - 3 - 2, GameCanvas.countY[i] + 2 - 3, 20);
                        }
                    }
                }
                g.setClip(4, 0, 7, 128);
                g.drawImage(this.img[2], 4 - (this.buttonPressed ? 7 : 0), 120, 20);
                g.setClip(0, 0, 128, 128);
                break;
            }
            case 7: 
            case 9: 
            case 14: {
                g.setColor(13882350);
                g.fillRect(0, 0, 128, 128);
                this.showCenterTx(g);
                break;
            }
            case 1: {
                g.drawImage(this.img[1], 0, 0, 20);
                this.paintBackground(g);
                g.drawImage(this.img[5], GameCanvas.titleX, GameCanvas.titleY, 20);
                for (int i = 0; i < 5; ++i) {
                    this.font = 0;
                    this.showText(g, TextResources.menuItems[i], GameCanvas.menuX[i], GameCanvas.menuY[i]);
                    if (i == this.menuIndex) {
                        g.drawImage(this.img[6], GameCanvas.menuX[i] - this.img[6].getWidth() - 3, GameCanvas.menuY[i] + 2, 20);
                        if (this.glowTimer > 10 && randomInt(5) == 0) {
                            this.glowTimer = 0;
                            g.drawImage(this.img[7], GameCanvas.menuX[i] - this.img[6].getWidth() - 3 - 2, GameCanvas.menuY[i] + 2 - 3, 20);
                        }
                    }
                }
                g.setClip(4, 0, 7, 128);
                g.drawImage(this.img[2], 4 - (this.buttonPressed ? 7 : 0), 120, 20);
                g.setClip(0, 0, 128, 128);
                break;
            }
            case 2: {
                g.setColor(13882350);
                g.fillRect(0, 0, 128, 128);
                g.drawImage(this.img[8], 3, 3, 20);
                this.font = 0;
                this.showText(g, "ИНФОРМАЦИЯ", 23, 5);
                this.showFrame(g, 0, 18, 128, 96);
                this.font = 1;
                this.showImage(g, this.linesA);
                g.setClip(4, 0, 7, 128);
                g.drawImage(this.img[2], 4 - (this.buttonPressed ? 7 : 0), 120, 20);
                g.setClip(0, 0, 128, 128);
                break;
            }
        }
    }

    /**
     * Uses font 0 and leaves this.font at 0, so a caller that draws more text sets the font again.
     */
    private void showCenterTx(Graphics g) {
        this.font = 0;
        this.showText(g, TextResources.waitLabel, (128 - this.getStringWidth(TextResources.waitLabel)) / 2, 64);
    }

    /**
     * Menu backdrop effects. paintFlash and paintSpark draw only on screens 6 and 11, so on
     * screens 1 and 4 this adds just the blink and the four rows.
     */
    private void paintBackground(Graphics g) {
        this.paintFlashes(g, System.currentTimeMillis());
        if (!GameCanvas.vibrationEnabled && this.blinking) {
            g.drawImage(this.img[27 + this.blinkStep], GameCanvas.smallLightX[this.blinkStep], GameCanvas.smallLightY[this.blinkStep], 20);
        }
        for (int i = 0; i < 4; ++i) {
            // Each row image holds eight frames stacked vertically, and frmw is one frame's
            // height. Example: a 64-px high strip gives 8-px frames, and frame 3 is drawn 24 px
            // higher so it fills the row's clip.
            final int frmw = this.img[rowImageIds[i]].getHeight() / 8;
            g.setClip(0, GameCanvas.yOffsets[i], 128, frmw);
            g.drawImage(this.img[rowImageIds[i]], GameCanvas.xOffsets[i], GameCanvas.yOffsets[i] - rowOffsetIds[i] * frmw, 20);
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * dt is the current time in ms. The second flash is shifted by 250 × 10 / 2 = 1250 ms, five
     * steps of offs_. Pairing step i with step i + 5 gives -1/4, 0/3, 1/2, 2/1 and 3/0, so the two
     * flashes never show the same frame at the same time.
     */
    private void paintFlashes(Graphics g, long dt) {
        this.paintFlash(g, 37, 24, dt);
        this.paintFlash(g, 55, 49, dt + this.flashPeriod * offs_.length / 2);
        for (int i = 0; i < 10; ++i) {
            this.paintSpark(g, i, dt);
        }
    }

    /**
     * Draws an 8-px border from the tile sheet img[9] by clipping to one 8×8 cell and shifting the
     * sheet. The sheet is read at x 0 for top-left, 8 for top-right, 16 for bottom-left, 24 for
     * bottom-right, 32 for the vertical edge and 40 for the horizontal edge. It then fills the
     * inside from 4 px in, covering the inner half of the border tiles.
     */
    private void showFrame(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, 8, 8);
        g.drawImage(this.img[9], x, y, 20);
        g.setClip(x + w - 8, y, 8, 8);
        g.drawImage(this.img[9], x + w - 16, y, 20);
        g.setClip(x, y + h - 8, 8, 8);
        g.drawImage(this.img[9], x - 16, y + h - 8, 20);
        g.setClip(x + w - 8, y + h - 8, 8, 8);
        g.drawImage(this.img[9], x + w - 32, y + h - 8, 20);
        // Edges are tiled every 8 px between the corners; for w 128 that is 14 tiles, at i 8..112.
        for (int i = 8; i < w - 8; i += 8) {
            g.setClip(x + i, 0, 8, 128);
            g.drawImage(this.img[9], x + i - 40, y, 20);
            g.drawImage(this.img[9], x + i - 40, y + h - 8, 20);
        }
        for (int i = 8; i < h - 8; i += 8) {
            g.setClip(x, 0, 8, 128);
            g.drawImage(this.img[9], x - 32, y + i, 20);
            g.setClip(x + w - 8, 0, 8, 128);
            g.drawImage(this.img[9], x + w - 40, y + i, 20);
        }
        g.setClip(0, 0, 128, 128);
        g.setColor(13882350);
        g.fillRect(x + 4, y + 4, w - 8 - 1, h - 8 - 1);
    }

    /**
     * Draws the rendered lines into the box with 1 px between them, starting 1 px below the top
     * and shifted by scrollY; only lines that overlap the box are drawn. Example: three 10-px
     * lines start at y 1, 12 and 23, giving contentH 34.
     */
    private void showImage(Graphics g, Image[] lins) {
        g.setColor(13882350);
        g.fillRect(this.boxX, this.boxY, this.boxW, this.boxH);
        g.setClip(this.boxX, this.boxY, this.boxW, this.boxH);
        int y = 1;
        for (int i = 0; i < lins.length; ++i) {
            int lineY = this.boxY + y + this.scrollY;
            if (lineY + lins[i].getHeight() > this.boxY && lineY < this.boxY + this.boxH) {
                g.drawImage(lins[i], this.boxX + 1, lineY, 20);
            }
            y += lins[i].getHeight() + 1;
        }
        this.contentH = y;
        g.setClip(0, 0, 128, 128);
        // The arrows show only when the text is taller than the box. The upper part of img[14]
        // (rows 0..10) shows when scrolled down; the lower part (rows 11..21) shows when more text
        // lies below.
        if (this.contentH > this.boxH) {
            g.drawImage(this.img[15], 155, 122, 20);
            if (this.scrollY < 0) {
                g.setClip(0, 75, 128, 11);
                g.drawImage(this.img[14], 112, 75, 20);
            }
            if (this.scrollY + this.contentH - this.boxH >= 0) {
                g.setClip(0, 96, 128, 11);
                g.drawImage(this.img[14], 112, 85, 20);
            }
            g.setClip(0, 0, 128, 128);
        }
    }

    /**
     * Plays the five-frame strip img[18] at one step per flashPeriod. Example: dt 1000 gives step
     * 4, and offs_[4] is 3, so the fourth frame is shown by shifting the strip left by 3 frame
     * widths; step 0 hides it.
     */
    private void paintFlash(Graphics g, int x, int y, long dt) {
        if (this.state != 6 && this.state != 11) {
            return;
        }
        final int frame = (int) (dt / this.flashPeriod % offs_.length);
        final int frmW = this.img[18].getWidth() / 5;
        final int frmH = this.img[18].getHeight();
        if (offs_[frame] >= 0) {
            g.setClip(x, y, frmW, frmH);
            g.drawImage(this.img[18], x - frmW * offs_[frame], y, 20);
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Works like paintFlash but each spark has its own phase, pictOff. A spark is moved to a new
     * random spot once per hidden step, and pictBol records that the move has been done.
     */
    private void paintSpark(Graphics g, int i, long dt) {
        if (this.state != 6 && this.state != 11) {
            return;
        }
        final int x = pictX[i];
        final int y = pictY[i];
        final int frame = (int) ((dt + pictOff[i]) / this.sparkPeriod % offs_.length);
        final int frmW = this.img[17].getWidth() / 5;
        final int frmH = this.img[17].getHeight();
        if (offs_[frame] >= 0) {
            g.setClip(x, y, frmW, frmH);
            g.drawImage(this.img[17], x - frmW * offs_[frame], y, 20);
            pictBol[i] = false;
        } else if (!pictBol[i]) {
            // the spark is off: move it to a new random spot
            pictX[i] = 30 + randomInt(64);
            // New positions fall in x 30..93 and y 36..89.
            pictY[i] = 36 + randomInt(54);
            pictBol[i] = true;
        }
        g.setClip(0, 0, 128, 128);
    }

    /**
     * Enters screen n: first the setup for the new screen, then the cleanup for the old one (l).
     * Cleanup can therefore depend on the destination, as when going from 12 to 13 keeps img[10].
     * run also calls it while the worker holds the lock, which Java's reentrant monitors allow.
     */
    public final synchronized void changeScreen(int n) {
        this.switching = true;
        int l = this.state;
        this.state = n;
        switch (this.state) {
            case 0: {
                // Two blank-labelled commands give the device an OK and a BACK route into
                // commandAction.
                if (GameCanvas.useCommands) {
                    this.canvas.addCommand(new Command(" ", Command.OK, 0));
                    this.canvas.addCommand(new Command(" ", Command.BACK, 0));
                    this.canvas.setCommandListener(this);
                }
                this.canvas.setActionsEnabled(true);
                // The image array is created here, so nothing may touch img before startApp's
                // changeScreen(0).
                this.img = new Image[34];
                this.timeScreen = System.currentTimeMillis();
                try {
                    this.img[0] = this.loadImage("/preloader.png");
                    break;
                }
                catch (Exception e) {
                    break;
                }
            }
            case 1: {
                this.splashAlt = false;
                // The preloader is no longer needed once the menu shows.
                this.img[0] = null;
                break;
            }
            case 2: 
            case 16: {
                // The info and about screens share a 104×80 box at (8, 26), scrolled to the top.
                this.scrollY = 0;
                this.boxX = 8;
                this.boxY = 26;
                this.boxW = 104;
                this.boxH = 80;
                break;
            }
            case 4: 
            case 6: {
                // Menu screens restart their animation and scatter the sparks again.
                this.animFrame = 0;
                this.blinking = false;
                this.splashAlt = true;
                this.initSparks();
                break;
            }
            case 7: {
                this.loaded = false;
                this.timeScreen = System.currentTimeMillis();
                // The rune text is dropped; screen 7 reloads only the menu backdrop.
                this.linesB = null;
                break;
            }
            case 9: {
                // Falls through to 13 and 14, which only rearm the delayed load.
                this.img[1] = null;
            }
            case 13: 
            case 14: {
                this.loaded = false;
                this.timeScreen = System.currentTimeMillis();
                break;
            }
            case 10: 
            case 15: {
                if (n == 10) {
                    // Only screen 10 frees the menu backdrop.
                    this.img[1] = null;
                }
                this.scrollY = 0;
                this.boxX = 8;
                this.boxY = 26;
                this.boxW = 104;
                this.boxH = 80;
                break;
            }
            case 11: {
                // The reveal starts from a clean animation state at frame 0, and ready stays false
                // until run has done the screen's delayed setup.
                for (int i = 0; i < 10; ++i) {
                    sparkOn[i] = false;
                }
                for (int i = 0; i < 7; ++i) {
                    lightOn[i] = false;
                }
                this.blinking = (this.blinkRising = false);
                this.blinkStep = 0;
                this.pulseOn = false;
                this.pulseStep = 0;
                this.flickerOn = false;
                this.flickerStep = 0;
                this.animFrame = 0;
                this.initSparks();
                if (GameCanvas.vibrationEnabled) {
                    // With vibrationEnabled the menu star strips are freed for the reveal; screen
                    // 7 loads them again.
                    this.img[32] = null;
                    this.img[33] = null;
                }
                this.selectedRune = 0;
                this.linesC = null;
                System.gc();
                this.ready = false;
                this.timeScreen = System.currentTimeMillis();
                this.loaded = false;
                break;
            }
            case 12: {
                // On these devices the backdrop is freed first and the result is built later by
                // the worker (resultBuilt false). With music enabled the loading text is painted now,
                // so it shows before the wait; not when coming from 13, where nothing is built and
                // the worker holds this lock, so a paint waited for here could never run.
                if (GameCanvas.vibrationEnabled) {
                    this.img[13] = null;
                    this.resultBuilt = false;
                    if (GameCanvas.musicEnabled && l != 13) {
                        this.canvas.repaintNow();
                    }
                }
                this.canvas.stopMusic();
                this.scrollY = 0;
                this.boxX = 8;
                this.boxW = 104;
                if (this.mode == 0) {
                    // The mode 0 box sits at y 50 and is 64 high. The mode 1 box is 8 px lower and
                    // shorter, which leaves room for the name and arrows above it.
                    this.boxY = 50;
                    this.boxH = 64;
                    break;
                }
                this.boxY = 58;
                this.boxH = 56;
                break;
            }
        }
        switch (l) {
            case 16: {
                // The about picture is freed on leaving screen 16.
                this.img[25] = null;
                break;
            }
            case 12: {
                // Leaving for 13 keeps the picture, because 13 paints it and then returns to 12.
                if (n != 13) {
                    this.img[10] = null;
                }
                if (GameCanvas.vibrationEnabled) {
                    this.img[32] = null;
                    this.img[33] = null;
                    this.img[17] = null;
                    this.img[18] = null;
                }
                this.img[13] = null;
                this.linesB = null;
                break;
            }
            case 11: {
                // The backdrop is freed when the reveal ends.
                this.img[13] = null;
                break;
            }
        }
        this.switching = false;
    }

    /**
     * Creates fresh arrays, so sparks from an earlier screen leave no trace. Phases are 0..999 ms
     * and positions are x 30..93, y 36..89. pictBol starts true, so a spark is not moved during
     * its first hidden step.
     */
    private void initSparks() {
        this.pictOff = new int[10];
        this.pictX = new int[10];
        this.pictY = new int[10];
        this.pictBol = new boolean[10];
        for (int i = 0; i < 10; ++i) {
            this.pictOff[i] = randomInt(1000);
            this.pictX[i] = 30 + randomInt(64);
            this.pictY[i] = 36 + randomInt(54);
            this.pictBol[i] = true;
        }
    }

    /**
     * Draws t with the bitmap font chosen by this.font. For each character it clips to the glyph's
     * width, draws the whole strip shifted left by the glyph's offset, and advances by that width;
     * a space adds 5 px and draws nothing. The caller's clip is saved first and restored at the
     * end, because each glyph resets it.
     */
    public final void showText(Graphics g, String t, int x, int y) {
        final int clip_x = g.getClipX();
        final int clip_y = g.getClipY();
        final int clip_width = g.getClipWidth();
        final int clip_height = g.getClipHeight();
        Image img_ = null;
        byte[] widths = null;
        short[] offs = null;
        int m = 0;
        switch (this.font) {
            case 0: {
                img_ = this.img[3];
                widths = TextResources.glyphWidthsA;
                offs = this.bigFontOffsets;
                m = 5;
                break;
            }
            case 1: {
                img_ = this.img[4];
                widths = TextResources.glyphWidthsB;
                offs = this.smallFontOffsets;
                m = 5;
                break;
            }
            case 2: {
                img_ = this.img[11];
                widths = TextResources.glyphSpacing;
                offs = this.latinFontOffsets;
                m = 5;
                break;
            }
        }
        int h;
        int lastUpperGlyph = 0;
        // the small font image may hold its glyphs in two rows
        if (GameCanvas.twoRowSmallFont && this.font == 1) {
            lastUpperGlyph = TextResources.mapCode(this.font, TextResources.lastCyrillic);
            h = img_.getHeight() / 2;
        } else {
            h = img_.getHeight();
        }
        final char[] ar = t.toCharArray();
        int arlen = ar.length;
        int dx = x;
        for (int k = 0; k < arlen; ++k) {
            char ch = ar[k];
            if (ch != ' ') {
                int glyph = TextResources.mapCode(this.font, ch);
                int shiftY;
                int offset = offs[glyph];
                // In a two-row strip the glyphs after lastUpperGlyph lie in the lower row. Their
                // offset is rebased on the first lower glyph and the strip is moved up by one row.
                // Example: if the lower row starts at offset 300, a glyph at 320 is drawn from 20
                // px into that row.
                if (GameCanvas.twoRowSmallFont && this.font == 1 && glyph > lastUpperGlyph) {
                    shiftY = h;
                    offset = offs[glyph] - offs[lastUpperGlyph + 1];
                } else {
                    shiftY = 0;
                }
                g.setClip(dx, y, widths[glyph], h);
                // MIDP treats anchor 0 as TOP|LEFT.
                g.drawImage(img_, dx - offset, y - shiftY, 0);
                dx += widths[glyph];
                continue;
            }
            dx += m;
        }
        g.setClip(clip_x, clip_y, clip_width, clip_height);
    }

    /**
     * Turns glyph widths into each glyph's x position in the strip as a running sum: widths {4, 6,
     * 5} give {0, 4, 10}.
     */
    public final short[] createOffs(byte[] widths) {
        short[] offs = new short[widths.length];
        int pos = 0;
        for (int i = 0; i < widths.length; ++i) {
            offs[i] = (short) pos;
            pos += widths[i];
        }
        return offs;
    }

    /**
     * Returns 0..n-1. The remainder of nextInt may be negative, and Math.abs folds it into range;
     * n of 0 gives 0. Example: -17 % 5 is -2, which is returned as 2.
     */
    public static final int randomInt(int n) {
        return (n == 0) ? 0 : Math.abs(rand.nextInt() % n);
    }

    // splits text into lines no wider than maxWidth; '~' forces a line break
    public final String[] wrapParts(String text, int maxWidth) {
        // The widths and the space width follow this.font, so the caller sets the font first.
        byte[] widths = null;
        int m = 0;
        switch (this.font) {
            case 0: {
                widths = TextResources.glyphWidthsA;
                m = 5;
                break;
            }
            case 1: {
                widths = TextResources.glyphWidthsB;
                m = 5;
                break;
            }
            case 2: {
                widths = TextResources.glyphSpacing;
                m = 5;
                break;
            }
        }
        // Up to 1000 lines are collected here and copied into an exact-size array at the end.
        String[] linesBN = new String[1000];
        int linesCnt = 0;
        int pos = 0;
        int startLineChar = 0;
        int len_ = text.length();
        boolean escape = false;
        do {
            int curson_shir = 0;
            int nK;
            // Grows the line one character at a time. It stops at the last character, at a '~', or
            // when the current width plus the next character reaches maxWidth. Example with
            // maxWidth 112: at 108 px with a 5-px next character it stops, since 113 ≥ 112.
            while (true) {
                nK = pos == len_ - 1 ? 0 : this.charWidth(text, pos + 1, widths, m);
                curson_shir += this.charWidth(text, pos, widths, m);
                if (pos == len_ - 1 || curson_shir + nK >= maxWidth || text.charAt(pos) == '~') {
                    break;
                }
                ++pos;
            }
            // At the last character the rest of the text becomes the final line and the loop ends.
            if (pos == len_ - 1) {
                linesBN[linesCnt++] = text.substring(startLineChar);
                escape = true;
            }
            if (curson_shir + nK >= maxWidth) {
                int nK2;
                // On overflow it searches back for a space. If one lies after the line start, the
                // line ends there and the next line starts after it; otherwise the word is cut at
                // pos, which begins the next line.
                for (nK2 = pos; nK2 >= 0 && text.charAt(nK2) != ' '; --nK2) {
                }
                if (nK2 > startLineChar) {
                    pos = nK2;
                }
                linesBN[linesCnt++] = text.substring(startLineChar, pos);
                startLineChar = nK2 > startLineChar ? nK2 + 1 : pos;
            }
            // A '~' ends the line without being kept. '~~' therefore yields an empty line, which
            // createImage renders 1 px wide as a blank gap.
            if (text.charAt(pos) == '~') {
                linesBN[linesCnt++] = text.substring(startLineChar, pos);
                startLineChar = ++pos;
            }
        } while (!escape);
        String[] lbrs = new String[linesCnt];
        for (int i = 0; i < lbrs.length; ++i) {
            lbrs[i] = linesBN[i];
        }
        return lbrs;
    }

    /**
     * Width of one character in the current font; wrapParts and getStringWidth pass the table and
     * the 5-px space width that match this.font.
     */
    private int charWidth(String s_, int offset, byte[] widths, int spaceWidth) {
        char ch1 = '\0';
        try {
            ch1 = s_.charAt(offset);
            int index = TextResources.mapCode(this.font, ch1);
            int price3 = ch1 == ' ' ? spaceWidth : widths[index];
        }
        catch (Exception e) {
            System.out.println(new StringBuffer().append("ch1 = ").append(ch1).toString());
        }
        char ch2 = s_.charAt(offset);
        // A space uses the fixed width; other characters are looked up through TextResources.mapCode
        // for the current font.
        return ch2 == ' ' ? spaceWidth : widths[TextResources.mapCode(this.font, ch2)];
    }

    /**
     * Renders s_ into a new image one font row tall and as wide as the text, at least 1 px. The
     * image is filled with color_ and then the glyphs are drawn on it. Callers pass the screen
     * fill colour, so the lines blend into the text box. A null string gives null.
     */
    public final Image createImage(String s_, int color_) {
        int h = 0;
        switch (this.font) {
            case 0: {
                h = this.img[3].getHeight();
                break;
            }
            case 1: {
                h = GameCanvas.twoRowSmallFont ? this.img[4].getHeight() / 2 : this.img[4].getHeight();
                break;
            }
            case 2: {
                h = this.img[11].getHeight();
                break;
            }
        }
        if (s_ == null) {
            return null;
        }
        int tw_ = this.getStringWidth(s_);
        if (tw_ == 0) {
            tw_ = 1;
        }
        Image img_ = Image.createImage(tw_, h);
        Graphics g = img_.getGraphics();
        g.setColor(color_);
        g.fillRect(0, 0, tw_, h);
        this.showText(g, s_, 0, 0);
        return img_;
    }

    /**
     * Sums charWidth over the text: "ab c" measures width(a) + width(b) + 5 + width(c).
     */
    public final int getStringWidth(String text) {
        byte[] widths = null;
        int m = 0;
        switch (this.font) {
            case 0: {
                widths = TextResources.glyphWidthsA;
                m = 5;
                break;
            }
            case 1: {
                widths = TextResources.glyphWidthsB;
                m = 5;
                break;
            }
            case 2: {
                widths = TextResources.glyphSpacing;
                m = 5;
                break;
            }
        }
        int curson_shir = 0;
        int len_ = text.length();
        for (int nK = 0; nK < len_; ++nK) {
            curson_shir += this.charWidth(text, nK, widths, m);
        }
        return curson_shir;
    }

    /**
     * Stores the music flag as the single byte of record 1. setRecord throws
     * InvalidRecordIDException while the store has no record 1; addRecord then creates one, and in
     * a new store RMS gives the first record ID 1.
     */
    public final void saveSettings() {
        try {
            byte[] b = new byte[1];
            int n = 0;
            b[n] = (byte) (this.bMusic ? 1 : 0);
            RecordStore rs = RecordStore.openRecordStore("gamedata", true);
            try {
                rs.setRecord(1, b, 0, b.length);
            }
            catch (InvalidRecordIDException ire) {
                rs.addRecord(b, 0, b.length);
            }
            rs.closeRecordStore();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void commandAction(Command command, Displayable disp) {
        // Command.OK and Command.BACK are the two types added in
        // changeScreen(0). OK runs the action of soft key 4. handleSoftKey always returns 0, and
        // the outer call with 0 matches no case.
        if (command.getCommandType() == Command.OK) {
            this.handleSoftKey(this.handleSoftKey(4));
        }
        // handleSoftKey has no case for code 5, so a BACK command changes no state.
        if (command.getCommandType() == Command.BACK) {
            this.handleSoftKey(this.handleSoftKey(5));
        }
    }
}
