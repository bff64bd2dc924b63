import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws the game's text in white on GameCanvas.bufferGraphics with the phone's own fonts. Font 1 is
 * small, 2 medium and 3 large; align 0 is left, 1 centre and 2 right of x, with y the top of the
 * text.
 */
public final class TextRenderer {
    private static Font fonts[] = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE)
    };
    /**
     * Indexed by align: 0 left, 1 centre, 2 right, always from the top.
     */
    private static int anchors[] = { Graphics.TOP | Graphics.LEFT, Graphics.TOP | Graphics.HCENTER, Graphics.TOP | Graphics.RIGHT };
    // The size of the large font, which sets the bands drawn behind large text.
    public static int fontHeight = fonts[2].getHeight();
    public static int fontWidth = fonts[2].charWidth('W');

    public static void drawText(String text, int x, int y, int font, int align)
    {
        // Colour and font are set on every call because bufferGraphics is shared.
        GameCanvas.bufferGraphics.setColor(255, 255, 255);
        // Fonts are numbered 1 to 3; 0 or 4 throws ArrayIndexOutOfBoundsException.
        GameCanvas.bufferGraphics.setFont(fonts[font - 1]);
        GameCanvas.bufferGraphics.drawString(text, x, y, anchors[align]);
    }

    /**
     * Draws text inside the given clip only, then opens the clip to the whole screen again.
     */
    public static void drawTextClip(String text, int x, int y, int font, int align, int clipX, int clipY, int clipWidth, int clipHeight)
    {
        GameCanvas.bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        drawText(text, x, y, font, align);
        // The clip opens to the whole 128x128 screen, not to the clip that was set before the
        // call.
        GameCanvas.bufferGraphics.setClip(0, 0, 128, 128);
    }

    public static int measure(String text, int font)
    {
        return fonts[font - 1].stringWidth(text);
    }
}
