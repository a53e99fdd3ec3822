import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class AfterReadingTest {

    @Test
    public void continueCastsAgainInTheSameModeAndFinishAndBackReturnToTheMenu() throws Exception {
        Phone.launch();
        Phone.startReading(1);
        readThreeRunes();
        Phone.choose("guiE", 0);
        Phone.waitForState(10);
        assertEquals(Integer.valueOf(1), Phone.get("guiA"));
        readThreeRunes();
        Phone.choose("guiE", 1);
        Phone.waitForState(1);
        Phone.choose("guiC", 0);
        Phone.waitForState(4);
        Phone.choose("guiA", 2);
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
