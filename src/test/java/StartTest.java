import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 1: the phone starts MainMidlet, which loads the title screen.
 */
public class StartTest {

    @Test
    public void startShowsTheTitleWithItsMusic() throws Exception
    {
        GameCanvas canvas = Phone.start();
        // 11 is the title screen's id.
        assertEquals(11, canvas.screenId);
        // The loading canvas is dropped once the title shows.
        assertNull(GameCanvas.midlet.arena);
        assertSame(canvas, GameCanvas.midlet.display.getCurrent());
        assertTrue(GameCanvas.sound.enabled);
    }
}
