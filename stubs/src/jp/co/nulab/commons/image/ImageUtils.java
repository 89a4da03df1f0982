/*
 * Stand-in for the outside image library's ImageUtils (not served by any registry): recognises and
 * resizes images with javax.imageio, the pure-Java fallback of the icon repositories.
 */
package jp.co.nulab.commons.image;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public final class ImageUtils {

    private ImageUtils() {
    }

    public static ImageInputStream createImageInputStream(File file) throws IOException {
        ImageInputStream in = ImageIO.createImageInputStream(file);
        if (in == null) {
            // unchecked, as the callers expect ("Invalid image format" in the message)
            throw new ImageRuntimeException(new IOException("Invalid image format: " + file));
        }
        return in;
    }

    public static boolean isSupported(ImageInputStream in) {
        return getFormatName(in) != null;
    }

    /** The format of the stream's content ("png", "jpeg", ...), or null when no reader knows it. */
    public static String getFormatName(ImageInputStream in) {
        Iterator<ImageReader> readers = ImageIO.getImageReaders(in);
        return readers.hasNext() ? formatNameOf(readers.next()) : null;
    }

    private static String formatNameOf(ImageReader reader) {
        try {
            return reader.getFormatName().toLowerCase();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Scales the image to fit width x height and writes it in formatName. With keepAspect the image keeps
     * its proportions; shrinkOnly and enlargeOnly leave it as it is when it would grow or shrink.
     */
    public static void resize(ImageInputStream in, OutputStream out, int width, int height, String formatName,
                              boolean keepAspect, boolean shrinkOnly, boolean enlargeOnly) {
        try {
            BufferedImage src = ImageIO.read(in);
            if (src == null) {
                throw new IOException("Unsupported Image Type");
            }
            int w = width;
            int h = height;
            if (keepAspect) {
                double scale = Math.min((double) width / src.getWidth(), (double) height / src.getHeight());
                w = Math.max(1, (int) Math.round(src.getWidth() * scale));
                h = Math.max(1, (int) Math.round(src.getHeight() * scale));
            }
            boolean grows = w > src.getWidth() || h > src.getHeight();
            if ((shrinkOnly && grows) || (enlargeOnly && !grows)) {
                w = src.getWidth();
                h = src.getHeight();
            }
            boolean opaque = formatName.toLowerCase().contains("jp");
            BufferedImage dst = new BufferedImage(w, h, opaque ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = dst.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(src, 0, 0, w, h, null);
            g.dispose();
            if (!ImageIO.write(dst, formatName, out)) {
                throw new IOException("Unsupported Image Type: " + formatName);
            }
        } catch (IOException e) {
            throw new ImageRuntimeException(e);
        }
    }
}
