import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Job 13: Exit shows the company logo, then the MIDlet ends.
 */
public class ExitTest {

    @Test
    public void exitShowsTheLogoThenEndsTheMidlet() throws Exception
    {
        GameCanvas canvas = Phone.menu();
        Phone.choose("Exit");
        // Screen 20 shows the logo before the MIDlet ends.
        Phone.await(() -> canvas.screenId == 20);
        assertNotNull(GameCanvas.logoImage);
        // The MIDlet has not ended yet while the logo shows.
        assertFalse(Phone.destroyed(GameCanvas.midlet));
        Phone.await(() -> Phone.destroyed(GameCanvas.midlet));
    }
}
