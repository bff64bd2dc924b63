import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.microemu.app.Headless;

/**
 * Starts the real MainMidlet in MicroEmulator's Headless phone, in this JVM, and drives it with the
 * canvas's own keys.
 */
final class Phone {
    static final int STAR = 42, HASH = 35, LEFT_SOFT = -6;

    interface Condition {
        boolean holds() throws Exception;
    }

    static GameCanvas canvas;

    /** Starts the game once per JVM and waits for the title screen. */
    static GameCanvas start() throws Exception
    {
        // The phone starts once per JVM, so every later test goes on from the state the one before
        // left.
        if(canvas == null)
        {
            // The profile has to be set before MicroEmulator starts.
            System.setProperty("microedition.profiles", "MIDP-2.0");
            // --usesystemclassloader loads the MIDlet with this JVM's class loader, so tests read
            // the same GameCanvas statics the game changes.
            Headless.main(new String[] { "--usesystemclassloader", "--propertiesjad", "app.jad", "MainMidlet" });
            await(() -> GameCanvas.midlet != null && GameCanvas.midlet.canvas != null && GameCanvas.midlet.canvas.screenId == 11);
            canvas = GameCanvas.midlet.canvas;
        }
        return canvas;
    }

    /** Starts the game if needed and brings it to the main menu, ready for keys. */
    static GameCanvas menu() throws Exception
    {
        start();
        // '5' leaves the title screen (11) and HASH the score screen (50).
        if(canvas.screenId == 11)
            press('5');
        else if(canvas.screenId == 50)
            press(HASH);
        await(() -> canvas.screenId == 12 && GameCanvas.inputEnabled);
        return canvas;
    }

    static void moveTo(String item) throws Exception
    {
        while(!canvas.menuItems[canvas.menuIndex].equals(item))
        {
            press('8');
            // Keys are ignored until the menu timer runs down, so each move waits for input again.
            await(() -> GameCanvas.inputEnabled);
        }
    }

    /** Moves the menu to the item and selects it. */
    static void choose(String item) throws Exception
    {
        moveTo(item);
        press('5');
    }

    /**
     * From the menu, starts an exhibition or a tournament as the character (1 to 5) and waits for
     * the end of the fight's intro.
     */
    static void fight(String mode, int character) throws Exception
    {
        menu();
        choose(mode);
        await(() -> canvas.screenId == 70 && GameCanvas.frameOffsetY == 0 && GameCanvas.inputEnabled);
        // selected counts from 0, so character 1 is 0; '6' moves to the next one.
        while(canvas.selected != character - 1)
            press('6');
        press(STAR);
        // A frameCounter above 110 marks the end of the fight's intro.
        await(() -> canvas.screenId == 90 && GameCanvas.frameCounter > 110);
    }

    /** Waits through the result of a round and the intro of the next one. */
    static void nextRound() throws Exception
    {
        // The counter restarts for the next round. Waiting for it to drop first keeps the old
        // round's count from passing the next wait.
        await(() -> GameCanvas.frameCounter < 110);
        await(() -> GameCanvas.frameCounter > 110 && !GameCanvas.roundOver);
    }

    /** Knocks the fighter out and waits until the round's result is scored. */
    static void knockOut(Fighter fighter) throws Exception
    {
        fighter.health = 0;
        await(() -> GameCanvas.roundOver && GameCanvas.endTimer > 0);
    }

    /**
     * Stops the fight's ticks (as a pause does, without the pause screen) so that a test can set
     * fighters up and call the canvas's own rules.
     */
    static void freeze() throws Exception
    {
        canvas.paused = true;
        // lets a tick already running finish
        Thread.sleep(100);
    }

    static void press(int key)
    {
        // Both press and release are sent, so each key counts as one full keystroke.
        canvas.keyPressed(key);
        canvas.keyReleased(key);
    }

    static int fire()
    {
        return canvas.getKeyCode(Canvas.FIRE);
    }

    static void await(Condition condition) throws Exception
    {
        // Polls every 10 ms and fails after 20 seconds.
        long end = System.currentTimeMillis() + 20000;
        while(!condition.holds())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting");
            Thread.sleep(10);
        }
    }

    static boolean destroyed(MIDlet midlet) throws Exception
    {
        // Reads the private "destroyed" field of the MIDlet class by reflection, since MIDlet
        // offers no public way to ask.
        Field destroyed = MIDlet.class.getDeclaredField("destroyed");
        destroyed.setAccessible(true);
        return destroyed.getBoolean(midlet);
    }
}
