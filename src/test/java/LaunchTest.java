/*
 * Launches the MIDlet and checks that it rests on the main menu (state 1), with item 1 being the
 * very soundOnLabel object.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class LaunchTest {

    @Test
    public void launchReachesTheMainMenuWithTheSoundLabel() throws Exception {
        Phone.launch();
        assertEquals(1, Phone.state());
        String[] menu = (String[]) Phone.getStatic("TextResources", "menuItems");
        assertSame(Phone.getStatic("TextResources", "soundOnLabel"), menu[1]);
    }
}
