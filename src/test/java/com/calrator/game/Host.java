package com.calrator.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.reflect.Field;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.device.ui.CommandUI;

import unnamed.GameWorld;

/**
 * Runs the game in its host, MicroEmulator, once for the whole suite, and hands it keys and
 * commands the way the handset does: keys as events on the display's event thread, soft-key
 * commands from another thread, as the emulator's window calls them.
 */
public final class Host {

    public static final int SELECT = -5;

    public static GameMidlet midlet;

    /** The states seen while the MIDlet started, in order. */
    public static final StringBuffer startStates = new StringBuffer();

    public static synchronized GameMidlet start() throws Exception {
        if (midlet == null) {
            Headless.main(new String[] { "--rms", "memory", "--appclassloader", "system",
                    "com.calrator.game.GameMidlet", "--propertiesjad",
                    "target/classes/META-INF/MANIFEST.MF" });
            for (int i = 0; i < 2000; i++) {
                GameMidlet started = GameMidlet.instance;
                byte state = started == null ? -1 : GameMidlet.getState(started);
                if (state >= 0 && !startStates.toString().endsWith(" " + state)) {
                    startStates.append(" " + state);
                }
                if (state == 3) {
                    midlet = started;
                    break;
                }
                Thread.sleep(5);
            }
            assertTrue(startStates.toString(), midlet != null);
        }
        return midlet;
    }

    public static byte state() {
        return GameMidlet.getState(midlet);
    }

    /** Waits until the game reaches the state, or fails after 20 s. */
    public static void waitFor(int state) throws InterruptedException {
        for (int i = 0; i < 1000 && state() != state; i++) {
            Thread.sleep(20);
        }
        if (state() != state) {
            fail("state " + state() + ", not " + state);
        }
    }

    /** Checks the condition every 20 ms until it holds, or fails after 60 s. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 3000; i++) {
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("still not so in state " + state());
    }

    /** Runs the job on the display's event thread and waits until it is done. */
    public static void onEventThread(Runnable job) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                job.run();
            } finally {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** Presses and releases a key as the handset's keypad does, and waits until it is handled. */
    public static void key(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        onEventThread(() -> { });
    }

    /** Presses the key of a game action such as Canvas.LEFT. */
    public static void press(int gameAction) throws InterruptedException {
        key(midlet.canvas.getKeyCode(gameAction));
    }

    /**
     * Chooses the command with this label on the screen shown, as its soft key does: from the
     * window's thread, not the event thread. Fails if the command has not returned within 20 s.
     */
    public static void command(String label) throws InterruptedException {
        Vector commands = display().getCurrentUI().getCommandsUI();
        for (int i = 0; i < commands.size(); i++) {
            Command command = ((CommandUI) commands.elementAt(i)).getCommand();
            if (command.getLabel().equals(label)) {
                Thread softKey = new Thread(() -> display().commandAction(command, display().getCurrent()));
                softKey.start();
                softKey.join(20000);
                assertTrue("command " + label + " still running in state " + state(), !softKey.isAlive());
                return;
            }
        }
        fail("no command " + label + " in state " + state());
    }

    /** On the main menu, steps right to the item. */
    public static void item(int item) throws InterruptedException {
        for (int i = 0; i < 7 && GameMidlet.getMenuIndex(midlet) != item; i++) {
            press(Canvas.RIGHT);
        }
        assertEquals(item, GameMidlet.getMenuIndex(midlet));
    }

    /** From the main menu, selects the item. */
    public static void menu(int item) throws InterruptedException {
        item(item);
        key(SELECT);
    }

    /** From the main menu, chooses the angel shown and the mission, and waits for its intro. */
    public static void intro(int mission) throws InterruptedException {
        menu(0);
        waitFor(19);
        key(SELECT);
        waitFor(11);
        for (int i = 0; i < 3 && midlet.levelIndex != mission; i++) {
            press(Canvas.RIGHT);
        }
        key(SELECT);
        waitFor(17);
    }

    /** From the main menu, plays the mission, skipping the intro. */
    public static GameWorld play(int mission) throws InterruptedException {
        intro(mission);
        key(SELECT);
        waitFor(9);
        GameWorld world = GameMidlet.getGame(midlet);
        until(() -> world.sprites != null);
        return world;
    }

    /** Brings the game back to the main menu through its own menus. */
    public static void toMenu() throws InterruptedException {
        for (int i = 0; i < 10 && state() != 3; i++) {
            switch (state()) {
            case 9:
                command("Pause");
                continue;
            case 12:
                GameMidlet.getPauseMenu(midlet).selectByOrder(2);
                break;
            case 15:
                GameMidlet.getQuitMenu(midlet).selectByOrder(0);
                break;
            case 16:
                GameMidlet.getGameOverMenu(midlet).selectByOrder(2);
                break;
            case 4:
            case 5:
                Thread.sleep(200);
                command("Done");
                continue;
            }
            key(SELECT);
            Thread.sleep(150);
        }
        waitFor(3);
    }

    /** The music player playing, or null. */
    public static Player music() throws Exception {
        Field current = GameMidlet.class.getDeclaredField("currentPlayer");
        current.setAccessible(true);
        Player player = (Player) current.get(null);
        return player != null && player.getState() == Player.STARTED ? player : null;
    }

    /** Record 1 of the game's record store of that name. */
    public static byte[] record(String name) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /** Deletes the saved high scores and loads the defaults. */
    public static void resetHighScores() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
            if (stores[i].equals("ca_sc")) {
                RecordStore.deleteRecordStore("ca_sc");
            }
        }
        midlet.loadHighScores();
    }

    private Host() {
    }
}
