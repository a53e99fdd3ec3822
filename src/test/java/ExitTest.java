/*
 * Turns sound off with main menu item 1, exits with item 4, and polls for up to five seconds until
 * the emulator drops the MIDlet. The "gamedata" store must then hold the sound choice, and a
 * relaunch in the same emulator must read it back as off.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {

    @Test
    public void exitSavesTheSoundChoiceAndTheNextLaunchReadsItBack() throws Exception {
        Phone.launch();
        Phone.choose("menuIndex", 1);
        Phone.choose("menuIndex", 4);
        long end = System.currentTimeMillis() + 5000;
        while (Phone.midlet() != null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertNull(Phone.midlet());
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore("gamedata", false);
        assertEquals(1, store.getNumRecords());
        // MIDP record ids start at 1, so this is the only record, and its single byte is zero.
        assertArrayEquals(new byte[] {0}, store.getRecord(1));
        store.closeRecordStore();

        Phone.relaunch();
        assertEquals(Boolean.FALSE, Phone.get("bMusic"));
        String[] menu = (String[]) Phone.getStatic("TextResources", "menuItems");
        assertSame(Phone.getStatic("TextResources", "soundOffLabel"), menu[1]);
    }
}
