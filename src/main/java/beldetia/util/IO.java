/*
 * Static helpers for file and stream I/O. They open files and decompress gzip or xz data by file
 * extension, read whole streams into byte arrays or strings, and iterate over lines lazily. Other
 * helpers repeat a string as an endless stream, pick a reader charset from a byte order mark, and
 * delete directory trees. readBytes and both readString methods close their source in a finally
 * block, and readLines closes its reader once input runs out.
 */
package beldetia.util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.SequenceInputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.GZIPInputStream;

import org.tukaani.xz.XZInputStream;

public class IO {
	public static final Charset ASCII = Charset.forName("US-ASCII");
	public static final Charset UTF8 = Charset.forName("UTF-8");
	public static final Charset UTF16BE = Charset.forName("UTF-16BE");
	public static final Charset UTF16LE = Charset.forName("UTF-16LE");
	public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");

	/**
	 * Platform default charset, fixed when the class is initialised.
	 */
	public static final Charset systemCharset = Charset.defaultCharset();
	
	
	public static InputStream fileInputStream(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		// The extension check ignores case, so a file named data.GZ is also decompressed.
		String filename = file.getName().toLowerCase();
		if (filename.endsWith(".gz")) {
			return new GZIPInputStream(in);
		} else if (filename.endsWith(".xz")) {
			return DelayClassloadingForXZ.newXZInputStream(in);
		} else {
			return in;
		}
	}
	
	/**
	 * Keeping the XZInputStream reference in its own nested class means that class is only
	 * resolved when an .xz file is actually opened.
	 */
	private static class DelayClassloadingForXZ {
		private static InputStream newXZInputStream(InputStream in) throws IOException {
			return new XZInputStream(in);
		}
	}

	public static BufferedReader bufferedFileReader(File file, Charset charset) throws IOException {
		return new BufferedReader(new InputStreamReader(fileInputStream(file),charset));
	}

	public static BufferedWriter bufferedFileWriter(File file, Charset charset) throws IOException {
		return new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file),charset));
	}

	/**
	 * Reads the whole stream into one array. Full 8192-byte reads are kept as blocks and a fresh
	 * buffer is allocated, shorter reads are copied into a trimmed array, and the blocks are
	 * joined once the total size is known. Example: 20000 bytes arriving as 8192, 8192 and 3616
	 * give three blocks and a 20000-byte result.
	 */
	public static byte[] readBytes(InputStream in) throws IOException {
		try {
			final int blockSize = 8192;
			final List<byte[]> blocks = new ArrayList<byte[]>();
			int totalSize = 0;
			byte[] buffer = new byte[blockSize];
			int readCount = 0;
			// The loop also stops when read returns 0, not only at end of stream (-1).
			while ((readCount = in.read(buffer))  > 0) {
				if (readCount == buffer.length) {
					blocks.add(buffer);
					buffer = new byte[blockSize];
				} else {
					byte[] tmp = new byte[readCount];
					System.arraycopy(buffer, 0, tmp, 0, readCount);
					blocks.add(tmp); 
				}
				totalSize += readCount;
			}
			byte[] result = new byte[totalSize];
			int pos = 0;
			for (byte[] b: blocks) {
				System.arraycopy(b, 0, result, pos, b.length);
				pos += b.length;
			}
			return result;
        } finally {
			in.close();
		}
	}
	
	
	public static void writeBytes(byte[] data, File dest) throws IOException {
		FileOutputStream out = new FileOutputStream(dest);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
	
	
	/**
	 * Keeps reading into the array until length characters are filled or the reader returns no
	 * more, then closes the reader.
	 */
	public static String readString(Reader data, int length) throws IOException {
		char[] chars = new char[length];
		try {
			int read;
			int totalRead = 0;
			while ((read = data.read(chars, totalRead, length-totalRead)) > 0) {
				totalRead += read;
			}
			
			return new String(chars);
		} finally {
			data.close();
		}
	}

	public static String readString(Reader data) throws IOException {
		StringBuilder res = new StringBuilder();
		char[] buf = new char[1024];
		try {
			int read;
			while ((read = data.read(buf)) > 0) {
				res.append(buf, 0, read);
			}
			return res.toString();
		} finally {
			data.close();
		}
	}
	
	public static InputStream infiniteStream(String text) {
		return infiniteStream(text,ASCII);
	}
	
	public static InputStream infiniteStream(String text,Charset charset) {
		// One byte-array stream is reused for ever; each nextElement rewinds it to the start, so
		// the text "ab" yields a, b, a, b and so on.
		final ByteArrayInputStream bytes = new ByteArrayInputStream(text.getBytes(charset));
		Enumeration<InputStream> e = new Enumeration<InputStream>() {
			public boolean hasMoreElements() {
				return true;
			}

			public InputStream nextElement() {
				bytes.reset();
				return bytes;
			}
		};
		return new SequenceInputStream(e) {
			// Closing does nothing, since the enumeration never ends and the shared byte stream
			// must stay usable.
			public void close() {
			}

		};
	}

	public static Iterable<String> readLines(File f) throws IOException {
		// Uses the platform default charset rather than a fixed one.
		return readLines(f,Charset.defaultCharset());
	}
	
	public static Iterable<String> readLines(File f,Charset encoding) throws IOException {
		final BufferedReader in = new BufferedReader(new InputStreamReader(fileInputStream(f),encoding));
		return readLines(in);
	}

	/**
	 * Every iterator from this Iterable reads from the same reader, so a second iteration picks up
	 * where the first stopped rather than starting over.
	 */
	public static Iterable<String> readLines(BufferedReader in) {
		return new Iterable<String>() {
			public Iterator<String> iterator() {
				return new Iterator<String>() {
					String nextLine = null;

					// Reads one line ahead and caches it in nextLine, so repeated hasNext calls do
					// not consume lines. The reader is closed as soon as readLine returns null,
					// and an IOException is rethrown unchecked.
					public boolean hasNext() {
						if (nextLine == null) {
							try {
								try {
									nextLine = in.readLine();
								} finally {
									if (nextLine == null) {
										in.close();
									}
								}
							} catch (IOException e) {
								throw new RuntimeException(e);
							}
						}
						return nextLine != null;
					}

					public String next() {
						if (!hasNext()) {
							throw new NoSuchElementException();
						}
						String res = nextLine;
						nextLine = null;
						return res;
					}

					public void remove() {
						throw new UnsupportedOperationException();
					}
				};
			}
		};
	}
	
	/**
	 * Wraps the stream so it can be rewound, consumes a recognised BOM and returns a reader in the
	 * matching charset. Without a BOM the stream is rewound to its start and decoded with the
	 * platform default charset. Example: a stream starting with EF BB BF is read as UTF-8 with
	 * those three bytes skipped.
	 */
	public static Reader readerDetectingBOM(InputStream in) throws IOException {
		in = ensureMarkable(in);

		in.mark(3);
		int byte0 = in.read();
		int byte1 = in.read();
		if (byte0 == 0xFE && byte1 == 0xFF) {
			// UTF-16BE BOM found, ignore/toss
			return new InputStreamReader(in, IO.UTF16BE);
		} 
		if (byte0 == 0xFF && byte1 == 0xFE) {
			// UTF-16LE BOM found, ignore/toss
			return new InputStreamReader(in, IO.UTF16LE);
		}
		// The third byte is read only when no UTF-16 BOM matched; mark(3) covers all three reads
		// so reset can restore them.
		int byte2 = in.read();
		if (byte0 == 0xEF && byte1 == 0xBB && byte2 == 0xBF) {
			//UTF-8 BOM found, ignore/toss
			return new InputStreamReader(in, IO.UTF8);
		}
		// no BOM found
		in.reset();
		return new InputStreamReader(in);
	}

	/**
	 * if needed (i.e. in has no mark() support) wrap the InputStream in a
	 * {@link BufferedInputStream} to support marks, otherwise just return the
	 * object itself
	 */
	public static InputStream ensureMarkable(InputStream in) {
		if(! in.markSupported())
			in = new BufferedInputStream(in);
		assert in.markSupported();
		return in;
	}
	
	/**
	 * recursively deletes the given directory
	 * @param dir existing directory to delete
	 * @return true if everything was deleted
	 */
	public static boolean deleteDirectory(File dir) {
		if (! dir.isDirectory()) {
			throw new IllegalArgumentException(dir+" is not an existing directory");
		}
		// Subdirectories are emptied before they are removed, since File.delete cannot remove a
		// directory that still has entries. A failure further down shows up as the final delete
		// returning false.
		for (File f : dir.listFiles()) {
			if(f.isDirectory())
				deleteDirectory(f);
			else
				f.delete();
		}
		return dir.delete();
	}
}
