/*
 * Takes the canvas's Player before any reading and checks that it is STARTED while casting with
 * sound on and no longer started once the result screen appears. After the reading ends, main menu
 * item 1 switches the label to soundOffLabel, and casting then must not start that player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

    @Test
    public void musicPlaysWhileCastingWithSoundOnAndNotWithSoundOff() throws Exception {
        Phone.launch();
        Player player = (Player) Phone.field(Phone.get("canvas"), "player");
        Phone.startReading(0);
        Phone.cast();
        assertEquals(Player.STARTED, player.getState());
        Phone.press(Phone.FIRE);
        Phone.waitForState(12);
        assertNotEquals(Player.STARTED, player.getState());
        Phone.waitFor("resultBuilt", Boolean.TRUE);
        Phone.press(Phone.FIRE);
        Phone.waitForState(6);
        Phone.choose("confirmIndex", 1);
        Phone.waitForState(1);

        Phone.choose("menuIndex", 1);
        String[] menu = (String[]) Phone.getStatic("TextResources", "menuItems");
        assertSame(Phone.getStatic("TextResources", "soundOffLabel"), menu[1]);
        Phone.startReading(0);
        Phone.cast();
        assertNotEquals(Player.STARTED, player.getState());
    }
}
