import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A blind between two screens: steps black bands over the area close over frames ticks when phase
 * is the id of the screen to load next, and open again when phase is 0.
 */
public final class TransitionEffect {
    public int phase;
    // The length of the last transition; the opening that follows a closing takes as long.
    public int suspendedFrames;
    private int x;
    private int y;
    private int width;
    private int height;
    private int steps;
    private int frame;
    private boolean running;

    public final void start(int x, int y, int width, int height, int steps, int phase, int frames, int direction)
    {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.steps = steps;
        this.phase = phase;
        suspendedFrames = frames;
        frame = 0;
        running = true;
    }

    /**
     * Called once a tick. Returns 1 on the tick the transition finishes, 0 on every other tick and
     * while idle.
     */
    public final int advance()
    {
        if(!running)
            return 0;
        // The transition ends on the tick frame reaches suspendedFrames; with frames 3, that is
        // the third call.
        if(++frame < suspendedFrames)
            return 0;
        running = false;
        return 1;
    }

    public final void draw(Graphics g, Image image)
    {
        if(!running)
            return;
        // Integer division: a height of 128 in 8 steps gives 16-pixel bands, and any remainder is
        // left uncovered.
        int bandHeight = height / steps;
        // Each band covers its share by frame: closing with 16-pixel bands at frame 3 of 6 covers
        // 8 pixels, and opening runs the same steps backwards.
        int covered = bandHeight * (phase != 0 ? frame : suspendedFrames - frame) / suspendedFrames;
        g.setColor(0, 0, 0);
        for(int i = 0; i < steps; i++)
            g.fillRect(x, y + i * bandHeight, width, covered);
    }
}
