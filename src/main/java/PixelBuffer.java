/*
 * Holds an image either as an ARGB int array that callers can edit or as a platform Image, and
 * draws regions of it. The constructors call setSize, which allocates the array only on request;
 * when the array exists, draw builds an image from it once and reuses it, and setSize clears that
 * copy so the next draw rebuilds it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PixelBuffer {
    /**
     * Null unless allocated; rows are stored one after another, width ints per row, so a 16 by 8
     * buffer holds 128 values.
     */
    public int[] pixels;
    public Image image;
    public Image cachedImage;
    public int width;
    public int height;
    public int background;

    public void setSize(int width, int height, boolean allocatePixels) {
        this.width = width;
        this.height = height;
        if (allocatePixels) {
            this.pixels = new int[this.width * this.height];
        }

        // This value is 0xFF000000, opaque black in ARGB.
        this.background = -16777216;
        this.cachedImage = null;
    }

    public PixelBuffer(int width, int height) {
        this.setSize(width, height, true);
    }

    public PixelBuffer(byte[] data, boolean allocatePixels) {
        Image img = Image.createImage(data, 0, data.length);

        this.setSize(img.getWidth(), img.getHeight(), allocatePixels);
        if (allocatePixels) {
            img.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
        } else {
            this.image = img;
        }

    }

    public PixelBuffer(Image image, boolean allocatePixels) {
        this.setSize(image.getWidth(), image.getHeight(), allocatePixels);
        if (allocatePixels) {
            image.getRGB(this.pixels, 0, this.width, 0, 0, this.width, this.height);
        } else {
            this.image = image;
        }

    }

    public void draw(Graphics g, int srcX, int srcY, int dstX, int dstY, int width, int height, int transform, boolean temporary) {
        if (this.pixels != null) {
            // The copy is made on the first draw only, so edits to pixels made later appear after
            // setSize has cleared cachedImage.
            if (this.cachedImage == null) {
                this.cachedImage = Image.createRGBImage(this.pixels, this.width, this.height, true);
            }

            g.drawRegion(this.cachedImage, srcX, srcY, width, height, transform, dstX, dstY, 0);
        } else {
            g.drawRegion(this.image, srcX, srcY, width, height, transform, dstX, dstY, 0);
        }

    }
}
