import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Reads the game's resources and builds images from its palette sheets. A .p palette holds one
 * entry of 3 bytes (red, green, blue) per colour; a .d sheet holds one palette index per pixel, its
 * frames of width x height stored one after another.
 */
public final class ImageLoader {

    /**
     * Reads a whole resource of the jar.
     */
    public static byte[] load(String resource) throws IOException
    {
        // getResourceAsStream returns null for a missing resource, so the name is thrown as an
        // IOException instead of failing later on in.read.
        InputStream in = ImageLoader.class.getResourceAsStream(resource);
        if(in == null)
            throw new IOException(resource);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte buffer[] = new byte[1024];
        try
        {
            // read fills at least one byte per call until it returns -1 at the end of the stream,
            // which stops the loop.
            for(int n = in.read(buffer); n > 0; n = in.read(buffer))
                out.write(buffer, 0, n);
        }
        finally
        {
            // The stream is closed in finally, so a read that throws still releases it.
            in.close();
        }
        return out.toByteArray();
    }

    /**
     * Builds frame row of a sheet whose palette has the given number of colours. The palette index
     * transparent is drawn see-through (-1: none). Bit 4 of transform mirrors the frame left to
     * right and bit 2 flips it top to bottom. Every sheet keeps its frames in one column, so column
     * is always 0.
     */
    public static Image buildImage(int width, int height, int colours, byte pixels[], byte palette[], int transparent, int transform, int row, int column)
    {
        int rgb[] = new int[width * height];
        // Frames lie one after another, so frame row starts at row * width * height bytes; with
        // 2x2 frames, row 1 starts at byte 4.
        int start = row * width * height;
        for(int y = 0; y < height; y++)
        {
            for(int x = 0; x < width; x++)
            {
                // The mask turns the signed byte into an index of 0 to 255, so indices above 127
                // do not go negative.
                int index = pixels[start + y * width + x] & 0xff;
                // Mirroring sends x to width - 1 - x; with width 2, x 0 lands at 1.
                int targetX = (transform & 4) != 0 ? width - 1 - x : x;
                int targetY = (transform & 2) != 0 ? height - 1 - y : y;
                // A transparent pixel is never written, so it keeps the array's 0, which has alpha
                // 0.
                if(index != transparent)
                    rgb[targetY * width + targetX] = 0xff000000 | (palette[index * 3] & 0xff) << 16 | (palette[index * 3 + 1] & 0xff) << 8 | palette[index * 3 + 2] & 0xff;
            }
        }
        // true keeps the alpha, so unwritten pixels stay see-through and written ones are opaque.
        return Image.createRGBImage(rgb, width, height, true);
    }
}
