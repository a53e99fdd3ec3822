import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class OneRuneReadingTest {

    @BeforeClass
    public static void launch() throws Exception {
        Phone.launch();
    }

    @Test
    public void oneRuneReadingShowsTheDrawnRunesDescription() throws Exception {
        Phone.startReading(0);
        Phone.castToResult();
        int kind = ((int[]) Phone.get("kindIds"))[0];
        int item = ((int[]) Phone.get("itemIds"))[0];
        assertNotNull(loadText(kind, item));
        assertTrue(((Object[]) Phone.get("linesB")).length > 0);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6);
    }

    @Test
    public void everyRuneHasADescriptionAndNoRecordFollowsTheLast() throws Exception {
        for (int kind = 0; kind < 2; kind++) {
            for (int item = 0; item < 20; item++) {
                String text = loadText(kind, item);
                assertNotNull(kind + "/" + item, text);
                assertTrue(kind + "/" + item, text.length() > 0);
            }
            assertNull(loadText(kind, 20));
        }
    }

    private static String loadText(int kind, int item) throws Exception {
        return (String) Phone.call(null, "TextResources", "loadText", new Class<?>[] {int.class, int.class},
                Integer.valueOf(kind), Integer.valueOf(item));
    }
}
