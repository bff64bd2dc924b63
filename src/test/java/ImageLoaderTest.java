import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * The sheet format every image of the game is built from: frames picked by row, mirrored and
 * flipped by transform, one palette index see-through.
 */
public class ImageLoaderTest {

    static int[] pixels(Image image)
    {
        int rgb[] = new int[image.getWidth() * image.getHeight()];
        image.getRGB(rgb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return rgb;
    }

    @Test
    public void rowPicksTheFrameAndTransformMirrorsOrFlipsIt() throws Exception
    {
        // The image is built inside a running phone, where createRGBImage is available.
        Phone.start();
        byte palette[] = { 0, 0, 0, (byte)255, 0, 0, 0, (byte)255, 0, 0, 0, (byte)255 };
        // two 2x2 frames; the second holds indices 1 2 over 3 0
        byte sheet[] = { 3, 3, 3, 3, 1, 2, 3, 0 };
        int red = 0xffff0000, green = 0xff00ff00, blue = 0xff0000ff;
        // Row 1 starts at byte 4. With transparent -1, index 0 is drawn as opaque black.
        assertArrayEquals(new int[] { red, green, blue, 0xff000000 }, pixels(ImageLoader.buildImage(2, 2, 4, sheet, palette, -1, 0, 1, 0)));
        // Mirrored, "1 2" becomes "2 1". Index 0 is see-through, so it reads as 0.
        assertArrayEquals(new int[] { green, red, 0, blue }, pixels(ImageLoader.buildImage(2, 2, 4, sheet, palette, 0, 4, 1, 0)));
        // Flipped, the bottom line "3 0" comes first.
        assertArrayEquals(new int[] { blue, 0, red, green }, pixels(ImageLoader.buildImage(2, 2, 4, sheet, palette, 0, 2, 1, 0)));
    }
}
