package beldetia.naming.document;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

/**
 * Optical character recognition engine.
 */
public interface OCR {

    /**
     * @return if the engine is installed and can be used
     */
    boolean isAvailable();

    /**
     * Recognizes the text of an image or PDF file.
     */
    String process(File document) throws IOException, InterruptedException;

    /**
     * Recognizes the text of an image.
     */
    String process(BufferedImage image) throws IOException, InterruptedException;
}
