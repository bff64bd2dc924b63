/**
 * Base of Fighter: the position, size and sprite index of one figure on the 128x128 game screen.
 */
public class PositionedFighter {
    /**
     * The game screen is 128x128, the same area TextRenderer opens its clip to.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 128;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int offsetX;
    public int offsetY;
    public int minX;
    public int imageIndex;
    public boolean isHidden;

    /**
     * Leaves every field 0 and isHidden false.
     */
    public PositionedFighter()
    {
    }

    /**
     * Places the figure at startX, startY with the given size; minX is the leftmost x it may reach.
     * The other arguments describe its sprite sheet, which Fighter loads itself.
     */
    public PositionedFighter(int layer, int column, int row, int kind, int startX, int startY, int minX, int minY, int frameCount, int width, int height, int startImage)
    {
        posX = startX;
        posY = startY;
        this.minX = minX;
        this.width = width;
        this.height = height;
    }
}
