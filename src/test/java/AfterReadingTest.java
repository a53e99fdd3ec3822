/*
 * Runs a three-rune reading to the after-reading menu (state 6) and checks that its first item
 * restarts the instructions (state 10) with mode still 1, while its second item returns to the
 * main menu.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AfterReadingTest {

    @Test
    public void continueCastsAgainInTheSameModeAndFinishAndBackReturnToTheMenu() throws Exception {
        Phone.launch();
        Phone.startReading(1);
        readThreeRunes();
        Phone.choose("confirmIndex", 0);
        Phone.waitForState(10);
        assertEquals(Integer.valueOf(1), Phone.get("mode"));
        readThreeRunes();
        Phone.choose("confirmIndex", 1);
        Phone.waitForState(1);
        Phone.choose("menuIndex", 0);
        Phone.waitForState(4);
        // Mode menu item 2, after the two reading modes, leads back to the main menu.
        Phone.choose("mode", 2);
        Phone.waitForState(1);
    }

    /** From the instructions through the result and the closing advice to the after-reading menu. */
    private static void readThreeRunes() throws Exception {
        Phone.castToResult();
        Phone.press(Phone.FIRE);
        Phone.waitForState(15);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6);
    }
}
