/*
 * Turns packed text resources into strings and maps characters to bitmap-font glyph indices,
 * besides holding Russian UI labels and rune names as public statics. loadText opens "/descN.dat",
 * skips the earlier entries and decodes each stored byte of the wanted one through decodeChar.
 * mapCode then turns the resulting characters into glyph positions. The three glyph tables are the
 * same array objects as in GameCanvas, so a change made through either class shows in both.
 */
import java.io.DataInputStream;

public class TextResources {

    /**
     * firstCyrillic ('А', 1040) and lastCyrillic bound the letter range; mapCode subtracts
     * firstCyrillic, so 'А' maps to 0.
     */
    public static char firstCyrillic = 'А';

    public static char lastCyrillic = 'Я';

    /**
     * These arrays are separate from GameCanvas's fields of the same names, though their contents
     * match.
     */
    public static String[] countLabels = {"ОДИН", "ТРИ РУНЫ", "НАЗАД"};

    public static String soundOnLabel = "ЗВУКа ВКЛб";

    public static String soundOffLabel = "ЗВУКа ВЫКЛб";

    public static String waitLabel = "ПОДОЖДИТЕ";

    public static String[] menuItems = {"НАЧАТЬ ГАДАНИЕ", "", "ИНФО", "О ИГРЕ", "ВЫХОД"};

    public static String[] confirmItems = {"ПРОДОЛЖАТЬ ГАДАНИЕ", "ЗАВЕРШИТЬ ГАДАНИЕ"};

    public static final String[] runeNamesA =
            {
                    "FEHU", "FEHU", "URUZ", "URUZ", "THURISAZ", "THURISAZ", "ANSUZ", "ANSUZ", "RAIDHO", "RAIDHO", "KENAZ", "KENAZ", "GIFU", "WUNJO", "WUNJO", "HAGALL", "NIED", "NIED", "ISA", "JERA"
            };

    public static final String[] runeNamesB = {"EIHWAZ", "PERDHRO", "PERDHRO", "ALGIZ", "ALGIZ", "SIGEL", "TIR", "TIR", "BEORC", "BEORC", "EHWAZ", "EHWAZ", "MANNAZ", "MANNAZ", "LAGUZ", "LAGUZ", "ING", "DAEG", "OTHEL", "OTHEL"};

    public static final byte[] glyphWidthsA = GameCanvas.glyphWidthsA;

    public static final byte[] glyphWidthsB = GameCanvas.glyphWidthsB;

    public static final byte[] glyphSpacing = GameCanvas.glyphSpacing;

    // Each /descN.dat holds length-prefixed encoded strings; skips to the requested entry.
    public static final String loadText(int textIndex, int actionIndex) {
        String text = null;
        try {
            String path = new StringBuffer().append("/desc").append(textIndex).append(".dat").toString();
            DataInputStream input = new DataInputStream(path.getClass().getResourceAsStream(path));
            short length;
            // Each entry is a big-endian short length followed by that many bytes, so this loop
            // consumes actionIndex whole entries; index 2 skips two.
            for (int i = 0; i < actionIndex; i++) {
                length = input.readShort();
                for (int j = 0; j < length; j++) {
                    input.readByte();
                }
            }
            // Any failure, such as a missing file or too few entries, ends in the catch and the
            // method returns null.
            length = input.readShort();
            StringBuffer buffer = new StringBuffer(length);
            for (int k = 0; k < length; k++) {
                buffer.append(decodeChar(input.readByte()));
            }

            text = buffer.toString();
            input.close();
        } catch (Exception e) {
        }

        return text;
    }

    // Maps a stored byte to punctuation or to a Cyrillic letter starting at U+0410.
    public static final char decodeChar(int code) {
        char decoded = 0;
        switch (code) {
            // 32 stays a space, and 97 through 105 become ',', '.', ';', ':', '-', '(', ')', '`'
            // and '~'.
            case 32:
                decoded = 32;
                break;
            case 97:
                decoded = 44;
                break;
            case 98:
                decoded = 46;
                break;
            case 99:
                decoded = 59;
                break;
            case 100:
                decoded = 58;
                break;
            case 101:
                decoded = 45;
                break;
            case 102:
                decoded = 40;
                break;
            case 103:
                decoded = 41;
                break;
            case 104:
                decoded = 96;
                break;
            case 105:
                decoded = 126;
                break;
            default:
                // Every other byte is a letter offset: 33 gives 1040 ('А') and 34 gives 'Б'.
                decoded = (char) (code - 33 + 1040);
                break;
        }

        return decoded;
    }

    // Converts a character to its glyph index in the bitmap font.
    public static final int mapCode(int encoding, int code) {
        char mapped = 0;
        // Codes below 'А' are Latin or punctuation. Encoding 2 maps 'A' (65) to 0 and 'Z' to 25.
        // Otherwise punctuation maps to glyph indices 64 ('@') through 71 ('G'), so ',' becomes 64
        // and '.' becomes 65. Unlisted codes, including space and '~', stay 0.
        if (code < firstCyrillic) {
            if (encoding == 2) {
                mapped = (char) (code - 65);
            } else {
                switch (code) {
                    case 40:
                        mapped = 'E';
                        break;
                    case 41:
                        mapped = 'F';
                        break;
                    case 44:
                        mapped = '@';
                        break;
                    case 45:
                        mapped = 'D';
                        break;
                    case 46:
                        mapped = 'A';
                        break;
                    case 58:
                        mapped = 'C';
                        break;
                    case 59:
                        mapped = 'B';
                        break;
                    case 96:
                        mapped = 'G';
                }
            }
        } else {
            // For example, 'Я' (1071) becomes 31.
            mapped = (char) (code - firstCyrillic);
        }

        return mapped;
    }

}
