import java.io.DataInputStream;

public class RuneData {
    public static char lastLetter = (char) 1071;
    public static char firstLetter = (char) 1040;
    public static String[] spreadNames = { "ОДИН", "ТРИ РУНЫ", "НАЗАД" };
    public static String soundOnLabel = "ЗВУКа ВКЛб";
    public static String soundOffLabel = "ЗВУКа ВЫКЛб";
    public static String waitMessage = "ПОДОЖДИТЕ";
    public static String[] menuItems = { "НАЧАТЬ ГАДАНИЕ", "", "ИНФО", "О ИГРЕ", "ВЫХОД" };
    public static String[] readingMenuItems = { "ПРОДОЛЖАТЬ ГАДАНИЕ", "ЗАВЕРШИТЬ ГАДАНИЕ" };

    public static final String[] runeNamesFirst = { "FEHU", "FEHU", "URUZ", "URUZ", "THURISAZ", "THURISAZ", "ANSUZ", "ANSUZ", "RAIDHO", "RAIDHO", "KENAZ", "KENAZ", "GIFU", "WUNJO", "WUNJO", "HAGALL", "NIED", "NIED", "ISA", "JERA" };
    public static final String[] runeNamesSecond = { "EIHWAZ", "PERDHRO", "PERDHRO", "ALGIZ", "ALGIZ", "SIGEL", "TIR", "TIR", "BEORC", "BEORC", "EHWAZ", "EHWAZ", "MANNAZ", "MANNAZ", "LAGUZ", "LAGUZ", "ING", "DAEG", "OTHEL", "OTHEL" };
    public static final byte[] glyphAdvancesMain = RuneCanvas.glyphAdvancesMain;
    public static final byte[] glyphAdvancesExtended = RuneCanvas.glyphAdvancesExtended;
    public static final byte[] glyphAdvancesSecondary = RuneCanvas.glyphAdvancesSecondary;

    public static final String readDescription(int cardIndex, int entryIndex) {
        String out = null;
        try {
            String path = "/desc" + cardIndex + ".dat";
            DataInputStream in = new DataInputStream(path.getClass().getResourceAsStream(path));
            // skip the length-prefixed entries before the requested one
            for (int i = 0; i < entryIndex; i++) {
                short len = in.readShort();
                for (int j = 0; j < len; j++) {
                    in.readByte();
                }
            }

            short length = in.readShort();
            StringBuffer buf = new StringBuffer(length);
            for (int i = 0; i < length; i++) {
                buf.append(decodeChar(in.readByte()));
            }
            out = buf.toString();
            in.close();
        } catch (Exception ex) {
        }
        return out;
    }

    // Maps an encoded byte from a description file to its character
    public static final char decodeChar(int value) {
        int mapped = 0;
        switch (value) {
            case 32:
                mapped = 32;
                break;
            case 97:
                mapped = 44;
                break;
            case 98:
                mapped = 46;
                break;
            case 99:
                mapped = 59;
                break;
            case 100:
                mapped = 58;
                break;
            case 101:
                mapped = 45;
                break;
            case 102:
                mapped = 40;
                break;
            case 103:
                mapped = 41;
                break;
            case 104:
                mapped = 96;
                break;
            case 105:
                mapped = 126;
                break;
            default:
                mapped = value - 33 + 1040;
                break;
        }
        return (char) mapped;
    }

    // Maps a character to its index in the bitmap font for the given style
    public static final int toGlyphIndex(int style, int charCode) {
        char glyph = '\u0000';
        if (charCode < firstLetter) {
            if (style == 2) {
                glyph = (char) (charCode - 65);
            } else {
                switch (charCode) {
                    case 40:
                        glyph = 69;
                        break;
                    case 41:
                        glyph = 70;
                        break;
                    case 44:
                        glyph = 64;
                        break;
                    case 45:
                        glyph = 68;
                        break;
                    case 46:
                        glyph = 65;
                        break;
                    case 58:
                        glyph = 67;
                        break;
                    case 59:
                        glyph = 66;
                        break;
                    case 96:
                        glyph = 71;
                        break;
                }
            }
        } else {
            glyph = (char) (charCode - firstLetter);
        }
        return glyph;
    }
}
