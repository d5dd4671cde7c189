package beldetia.naming.document;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;

/**
 * Turns images whose color model the PNG writer and the recognizers cannot
 * take (CMYK, custom types) into plain RGB images.
 */
class ImageColorModelFixer {

    /**
     * @param always convert even an image of a usual color model
     * @return the image, or an RGB copy of it
     */
    static BufferedImage fixColorModel(BufferedImage image, boolean always) {
        // TYPE_CUSTOM and CMYK images are converted; any other image is returned as it is unless
        // always is set.
        int type = image.getType();
        boolean usual = type != BufferedImage.TYPE_CUSTOM
                && image.getColorModel().getColorSpace().getType() != ColorSpace.TYPE_CMYK;
        if (usual && !always) {
            return image;
        }
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        // Drawing over white gives transparent pixels a white fill, because TYPE_INT_RGB has no
        // alpha channel.
        g.drawImage(image, 0, 0, Color.WHITE, null);
        g.dispose();
        return rgb;
    }
}
