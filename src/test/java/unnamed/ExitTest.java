package unnamed;

import junit.framework.TestCase;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** The more-games prompt and the exit notice; yes on exit requests the link and ends the MIDlet. */
public class ExitTest extends TestCase implements MessageListener {
    private String said = "";

    public void showMessage(int level, String title, String text, Throwable throwable) {
        said += text;
    }

    public void testMoreGamesGoesBackAndExitYesRequestsTheLinkAndQuits() throws Exception {
        Message.addListener(this);
        MenuTest.openItem(2);
        assertTrue(GameHost.waitScreen(57, 3000));
        GameHost.press(GameHost.SOFT_RIGHT);
        assertTrue(GameHost.waitScreen(28, 3000));

        MenuTest.openItem(6);
        assertTrue(GameHost.waitScreen(15, 3000));
        GameHost.press(GameHost.FIRE);
        assertTrue("no (the cursor's start) goes back", GameHost.waitScreen(28, 3000));

        MenuTest.openItem(6);
        assertTrue(GameHost.waitScreen(15, 3000));
        GameHost.yes();
        assertTrue(GameHost.waitScreen(58, 3000));
        GameHost.press(GameHost.SOFT_LEFT);
        Thread.sleep(1000);
        assertFalse(GameHost.b("running"));
        assertTrue(said, said.indexOf("http://") >= 0);
        // The host has taken the MIDlet down: its launcher is current again.
        assertNotSame(GameHost.midlet(), org.microemu.MIDletBridge.getCurrentMIDlet());
    }
}
