/*
 * Tests the main menu through Phone's key presses: moving over the items with wrap-around,
 * flipping the sound item, scrolling the help text, and returning from help and About with the
 * hash key to screen 12. A move locks the keys until the menu timer runs down, so every test waits
 * on inputEnabled before its next move.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Jobs 2, 10, 11 and 12: the main menu and the screens it opens.
 */
public class MenuTest {

    @Test
    public void menuMovesAndWrapsBothWays() throws Exception
    {
        GameCanvas canvas = Phone.menu();
        Phone.moveTo("Exhibition");
        // Key 2 moves up from Exhibition and wraps round to Exit.
        Phone.press('2');
        assertEquals("Exit", canvas.menuItems[canvas.menuIndex]);
        // Keys are locked until the menu timer has run down.
        Phone.press('4');
        assertEquals("Exit", canvas.menuItems[canvas.menuIndex]);
        // Without this wait the next press would be ignored, as the press of 4 just above was.
        Phone.await(() -> GameCanvas.inputEnabled);
        Phone.press('4');
        assertEquals("About", canvas.menuItems[canvas.menuIndex]);
        Phone.await(() -> GameCanvas.inputEnabled);
        Phone.press('6');
        Phone.await(() -> GameCanvas.inputEnabled);
        Phone.press('8');
        assertEquals("Exhibition", canvas.menuItems[canvas.menuIndex]);
        Phone.await(() -> GameCanvas.inputEnabled);
    }

    @Test
    public void soundItemFlipsItsLabel() throws Exception
    {
        GameCanvas canvas = Phone.menu();
        Phone.choose("Sound On");
        assertEquals("Sound Off", canvas.menuItems[3]);
        assertFalse(GameCanvas.sound.enabled);
        // The cursor still rests on item 3, so 5 selects the same item and flips it back.
        Phone.press('5');
        assertEquals("Sound On", canvas.menuItems[3]);
        assertTrue(GameCanvas.sound.enabled);
    }

    @Test
    public void helpScrollsByFiveLines() throws Exception
    {
        GameCanvas canvas = Phone.menu();
        Phone.choose("Help");
        Phone.await(() -> canvas.screenId == 41 && GameCanvas.inputEnabled);
        assertEquals("Bring out the", canvas.aboutLines[0]);
        // Each 8 lowers scrollPos by 55 and each 2 raises it by 55, giving -55, then -110, then
        // -55 again.
        Phone.press('8');
        assertEquals(-55, GameCanvas.scrollPos);
        Phone.press('8');
        assertEquals(-110, GameCanvas.scrollPos);
        Phone.press('2');
        assertEquals(-55, GameCanvas.scrollPos);
        Phone.press(Phone.HASH);
        Phone.await(() -> canvas.screenId == 12);
    }

    @Test
    public void aboutNamesTheDevelopers() throws Exception
    {
        GameCanvas canvas = Phone.menu();
        Phone.choose("About");
        Phone.await(() -> canvas.screenId == 42 && GameCanvas.inputEnabled);
        assertEquals("Developed by:", canvas.aboutLines[1]);
        Phone.press(Phone.HASH);
        Phone.await(() -> canvas.screenId == 12);
    }
}
