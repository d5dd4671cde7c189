/*
 * Converts an image file to another format through ImageIO. ImageIO reports a missing reader as a
 * null image and a missing writer as a false return value, and both become IOExceptions. Runtime
 * failures inside ImageIO are wrapped the same way, so callers only handle IOException. When
 * reading fails, the message lists the readers registered for the file's suffix.
 */
package beldetia.naming.util;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.spi.ImageReaderSpi;

public class ImageUtil {
	static {
		// Runs once on class load so that ImageIO plugins on the classpath are registered before
		// any conversion.
		ImageIO.scanForPlugins();
	}
	

	public static void convertImage(File source, File destination, String destinationFormat) throws IOException{
		try {
			BufferedImage img= ImageIO.read(source);
			if (img == null) {
				throw new IOException("Could not read image from "+ source+ 
						" using readers: "+ getImageReaders(getSuffix(source)));
			}
			if (! ImageIO.write(img, destinationFormat, destination)) {
				throw new IOException("The image format "+ destinationFormat+ " is not supported for writing");
			}
		} catch (RuntimeException e){
			throw new IOException(e);
		}
	}
	
	/**
	 * Takes the text after the last dot, so "scan.v2.png" gives "png", and a name with no dot
	 * gives "".
	 */
	private static String getSuffix(File source){
		String name= source.getName();
		int dot= name.lastIndexOf('.');
		if (dot == -1) return "";
		else return name.substring(dot+1);
	}

	/**
	 * Builds one "description (version, vendor) [class]" entry per reader, for the error message
	 * only.
	 */
	private static List<String> getImageReaders(String suffix) throws IOException{
		List<String> res= new ArrayList<String>();
		Iterator<ImageReader> readers= ImageIO.getImageReadersBySuffix(suffix);
		while (readers.hasNext()){
			ImageReader reader= readers.next();
			ImageReaderSpi provider= reader.getOriginatingProvider();
			String description= String.format("%s (%s, %s) [%s]",
					provider.getDescription(Locale.ROOT),
					provider.getVersion(),
					provider.getVendorName(),
					provider.getPluginClassName());
			res.add(description);
		}
		return res;
	}

}
