/*
 * Launches once and covers the one-rune reading. The result screen must hold a description of the
 * drawn rune, and the static drawRune must copy a whole rune cell into a picture. loadText must
 * have non-empty text for items 0 to 19 of kinds 0 and 1, and nothing after them.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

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
        // Slot 0 holds the single drawn rune in this mode, and its text must load.
        int kind = ((int[]) Phone.get("kindIds"))[0];
        int item = ((int[]) Phone.get("itemIds"))[0];
        assertNotNull(loadText(kind, item));
        assertTrue(((Object[]) Phone.get("linesB")).length > 0);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6);
    }

    @Test
    public void theResultPictureHoldsTheWholeRuneCellAtItsSlot() throws Exception {
        // The cell is all one blue, so every pixel it draws shows as 0x0000AA, while any untouched
        // pixel keeps the white of a new mutable image.
        Image sheet = Image.createImage(21, 30);
        Graphics cell = sheet.getGraphics();
        cell.setColor(0x0000AA);
        cell.fillRect(0, 0, 21, 30);
        Image picture = Image.createImage(128, 40);
        // With 15 and 5 as the last two arguments, column 20 must be blue on exactly rows 5 to 34
        // (the full 30-pixel cell height from y 5) and white above and below.
        Phone.call(null, "GameCanvas", "drawRune",
                new Class<?>[] {Graphics.class, Image.class, int.class, int.class, int.class, int.class},
                picture.getGraphics(), sheet, Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(15),
                Integer.valueOf(5));
        int[] column = new int[40];
        picture.getRGB(column, 0, 1, 20, 0, 1, 40);
        for (int y = 0; y < 40; y++) {
            // Masking drops the alpha byte that getRGB returns with each pixel.
            assertEquals("row " + y, y >= 5 && y < 35 ? 0x0000AA : 0xFFFFFF, column[y] & 0xFFFFFF);
        }
    }

    @Test
    public void everyRuneHasADescriptionAndNoRecordFollowsTheLast() throws Exception {
        for (int kind = 0; kind < 2; kind++) {
            for (int item = 0; item < 20; item++) {
                String text = loadText(kind, item);
                assertNotNull(kind + "/" + item, text);
                assertTrue(kind + "/" + item, text.length() > 0);
            }
            // Item 20 must give null, so each kind has exactly 20 texts.
            assertNull(loadText(kind, 20));
        }
    }

    private static String loadText(int kind, int item) throws Exception {
        return (String) Phone.call(null, "TextResources", "loadText", new Class<?>[] {int.class, int.class},
                Integer.valueOf(kind), Integer.valueOf(item));
    }
}
