import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * The game's MIDlet: shows the one GameCanvas, which loads the title screen, and asks for the
 * player's name before the score is sent with it.
 */
public final class MainMidlet extends MIDlet implements CommandListener {
    public Display display;
    // The canvas while it loads; dropped once the title shows.
    public GameCanvas arena;
    // The same canvas, shown from the title on.
    public GameCanvas canvas;
    public int score;
    public String playerName;

    protected void startApp()
    {
        // The phone calls startApp again after a pause; the game is created only once.
        if(display != null)
            return;
        display = Display.getDisplay(this);
        arena = new GameCanvas(this);
        canvas = arena;
        display.setCurrent(arena);
        // Screen 11 is the title screen.
        arena.loadScreen(11);
    }

    protected void pauseApp()
    {
    }

    protected void destroyApp(boolean unconditional)
    {
    }

    /**
     * Shows a text box for the player's name; OK sends it with the player's score.
     */
    public final void askName()
    {
        TextBox nameBox = new TextBox("Your name", "", 20, TextField.ANY);
        nameBox.addCommand(new Command("OK", Command.OK, 1));
        nameBox.addCommand(new Command("Back", Command.BACK, 1));
        nameBox.setCommandListener(this);
        display.setCurrent(nameBox);
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        // The canvas comes back on either command, so Back returns to the game without sending
        // anything.
        display.setCurrent(canvas);
        if(command.getCommandType() == Command.OK)
        {
            // Only the name box has this listener, so displayable is always that TextBox.
            playerName = ((TextBox)displayable).getString();
            // The score sent is the player's own, not the highest.
            score = canvas.scores.highScores[1];
            // playerName and score are set before screen 94 loads.
            canvas.loadScreen(94);
        }
    }
}
