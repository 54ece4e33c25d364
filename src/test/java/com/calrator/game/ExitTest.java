package com.calrator.game;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** The last job: it ends the MIDlet, so the suite runs it last. */
public class ExitTest {

    @Test
    public void job14ExitEndsTheMidlet() throws Exception {
        GameMidlet midlet = Host.start();
        Host.item(6);
        MIDletBridge.getMIDletAccess(midlet).getDisplayAccess().keyPressed(Host.SELECT);
        for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null; i++) {
            Thread.sleep(20);
        }
        assertNull(MIDletBridge.getMIDletContext(midlet));
        assertNull(Host.music());
    }
}
