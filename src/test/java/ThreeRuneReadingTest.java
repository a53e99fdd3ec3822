/*
 * Runs a three-rune reading while another thread asks for a paint every millisecond, then moves
 * between the three runes with RIGHT and LEFT.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;

public class ThreeRuneReadingTest {

    @Test
    public void leftAndRightShowEachRuneThenTheAdviceAndTheAfterReadingMenu() throws Exception {
        Phone.launch();
        // Paints come at any time while the worker builds the texts of screens 9, 12, 13 and 14.
        Phone.repaintAlways();
        Phone.startReading(1);
        Phone.castToResult();
        assertEquals(0, ((Integer) Phone.get("selectedRune")).intValue());
        int[] keys = {Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.LEFT};
        // RIGHT from rune 2 wraps to 0, and LEFT from 0 wraps to 2; each move must rebuild the
        // result, so linesB must be a new array each time.
        int[] runes = {1, 2, 0, 2};
        for (int i = 0; i < keys.length; i++) {
            Object lines = Phone.get("linesB");
            Phone.press(keys[i]);
            Phone.waitFor("selectedRune", Integer.valueOf(runes[i]));
            Phone.waitForState(12);
            Phone.waitFor("resultBuilt", Boolean.TRUE);
            assertNotSame(lines, Phone.get("linesB"));
        }
        // FIRE leads to the closing advice (state 15), and a second FIRE leads to the
        // after-reading menu (state 6).
        Phone.press(Phone.FIRE);
        Phone.waitForState(15);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6);
    }
}
