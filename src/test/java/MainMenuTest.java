/*
 * Launches once for the whole class, so each test starts on the main menu and must leave it there,
 * whatever order JUnit runs them in. The tests cover wrap-around selection over five items, the
 * info (state 2) and about (state 16) screens and the way back from each, and wrapParts called
 * directly by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main menu and the screens it opens without a reading: info and about. */
public class MainMenuTest {

    @BeforeClass
    public static void launch() throws Exception {
        Phone.launch();
    }

    @Test
    public void upAndDownWrapAroundAndDigitKeysMoveNothing() throws Exception {
        // select only presses DOWN, so it reaches item 0 whatever selection an earlier test left.
        Phone.select("menuIndex", 0);
        // UP from item 0 wraps to the last item, 4, and DOWN from there wraps back to 0.
        Phone.press(Phone.UP);
        assertEquals(4, selection());
        Phone.press(Phone.DOWN);
        assertEquals(0, selection());
        // Phones often map these keypad digits to up, left, fire, right and down; here they must
        // change neither the selection nor the state.
        int[] digits = {'2', '4', '5', '6', '8'};
        for (int i = 0; i < digits.length; i++) {
            Phone.press(digits[i]);
            assertEquals(0, selection());
            assertEquals(1, Phone.state());
        }
    }

    @Test
    public void infoShowsTheInstructionTextAndOkReturns() throws Exception {
        Phone.choose("menuIndex", 2);
        Phone.waitForState(2);
        assertTrue(((Object[]) Phone.get("linesA")).length > 0);
        Phone.ok();
        Phone.waitForState(1);
    }

    @Test
    public void aboutShowsThePictureAndOkReturns() throws Exception {
        Phone.choose("menuIndex", 3);
        Phone.waitForState(16);
        // Gives the picture time to load after the state change; slot 25 of img must then be set.
        Thread.sleep(300);
        assertNotNull(((Object[]) Phone.get("img"))[25]);
        Phone.press(Phone.FIRE);
        Phone.waitForState(1);
    }

    @Test
    public void wrapPartsBreaksAtSpacesWithinTheWidthAndAtTildes() throws Exception {
        Object midlet = Phone.midlet();
        String text = "Гадание на рунах - это вопрос к судьбе, к богам, которые благоволят или наоборот чинят"
                + " тебе препятствия. Не стоит задавать такие вопросы слишком часто.";
        synchronized (midlet) {
            // The small font, as every text screen uses; painting changes the font under this lock.
            java.lang.reflect.Field font = midlet.getClass().getDeclaredField("font");
            font.setAccessible(true);
            font.setInt(midlet, 1);
            // Every line must measure at most 112 px, and joining the lines with single spaces
            // must give back the text, so breaks fall only at spaces and each drops just that
            // space.
            String[] lines = wrap(midlet, text, 112);
            assertTrue(lines.length > 1);
            StringBuffer joined = new StringBuffer();
            for (int i = 0; i < lines.length; i++) {
                int width = ((Integer) Phone.call(midlet, "GameMIDlet", "getStringWidth",
                        new Class<?>[] {String.class}, lines[i])).intValue();
                assertTrue(lines[i] + " is " + width + " px", width <= 112);
                joined.append(i == 0 ? "" : " ").append(lines[i]);
            }
            assertEquals(text, joined.toString());
            // Each tilde forces a break, so two tildes in a row give an empty line between the
            // sentences.
            assertArrayEquals(new String[] {"Первая руна.", "", "Вторая."}, wrap(midlet, "Первая руна.~~Вторая.", 112));
        }
    }

    private static String[] wrap(Object midlet, String text, int width) throws Exception {
        return (String[]) Phone.call(midlet, "GameMIDlet", "wrapParts", new Class<?>[] {String.class, int.class},
                text, Integer.valueOf(width));
    }

    private static int selection() throws Exception {
        return ((Integer) Phone.get("menuIndex")).intValue();
    }
}
