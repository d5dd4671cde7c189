/*
 * Turns a document stream into a sequence of molecules. It hands the stream to a TikaParser task
 * on a shared daemon thread pool and reads the results back through a bounded queue. The parser
 * calls foundHit for each molecule, then endOfDocument or abort; read takes results from the
 * queue, waiting at most until a deadline taken from the timeout option. A sentinel molecule marks
 * the end, and a stored abort cause is turned into an IOException. close cancels the parsing task,
 * and main runs MolConverter on a file or on each file under a directory.
 */
package beldetia.naming.document;

import beldetia.formats.MolConverter;
import beldetia.formats.MolInputStream;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.MoleculeImporterIface;
import beldetia.naming.document.patent.PatentFetcher;
import beldetia.naming.document.patent.PatentNumber;
import beldetia.struc.Molecule;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.tika.metadata.Metadata;

public class D2S implements TikaParser.EventHandler, TikaParser.AsyncEventHandler, MoleculeImporterIface {
	
	
	public D2S(InputStream document) {
		this(document, new DocumentToStructureOptions());
	}


	public D2S(InputStream document, DocumentToStructureOptions options) {
		this(document, new Metadata(), options);
	}


	public D2S(InputStream document, DocumentToStructureOptions options, Charset encoding) {
		this(document, setEncoding(new Metadata(), encoding), options);
	}
		

	public D2S(InputStream document, DocumentToStructureOptions options, String documentName) {
		this(document, setDocumentName(new Metadata(), documentName), options);
	}


	/**
	 * The name is stored under "resourceName", which getDocumentName reads back for exception
	 * messages; a null name leaves the metadata unchanged.
	 */
	private static Metadata setDocumentName(Metadata metadata, String documentName) {
		if (documentName != null) {
			metadata.set("resourceName", documentName);
		}
		return metadata;
	}


	/**
	 * A null charset leaves the metadata untouched, and the same instance is returned so the call
	 * can be chained into a constructor argument.
	 */
	static Metadata setEncoding(Metadata metadata, Charset encoding) {
		if (encoding != null) {
			metadata.set("Content-Encoding", encoding.name());
		}
		return metadata;
	}

	
	private String getDocumentName() {
		return metadata.get("resourceName");
	}


	public D2S(InputStream document, String options) throws D2SOptionParser.UnknownOptionException {
		this(document, options, null);
	}
	
	
	public D2S(InputStream document, String options, String documentName) throws D2SOptionParser.UnknownOptionException {
		this(document, D2SOptionParser.parseOptions(options), documentName);
	}
	

	public D2S(String text) {
		this(text, new DocumentToStructureOptions());
	}
	
	
	public D2S(String text, DocumentToStructureOptions options) {
		// The text is encoded as UTF-8 and the same charset is recorded in the metadata, so the
		// bytes and the declared encoding agree.
		this(new ByteArrayInputStream(text.getBytes(IO.UTF8)), setEncoding(new Metadata(), IO.UTF8), textPlain(options));
	}


	/**
	 * Mutates the options passed in; only a null content type is replaced, so a type the caller
	 * gave is kept.
	 */
	static DocumentToStructureOptions textPlain(DocumentToStructureOptions options) {
		if (options.contentType == null) {
			options.contentType = "text/plain";
		}
		return options;
	}

	
	/**
	 * The pool is static, so this counts running parser tasks across all instances, not only this
	 * one.
	 */
	static int getAliveThreadCount() {
		return ((ThreadPoolExecutor) pool).getActiveCount();
	}


	private static AtomicInteger tikaThreadID = new AtomicInteger(0);

	private Metadata metadata;
	
	private D2S(InputStream document, Metadata metadata, DocumentToStructureOptions options) {
		// Must be assigned before resolvePatentNumbers runs, because that method writes the patent
		// name into this metadata.
		this.metadata = metadata;

		metadata.set("Content-Type", options.contentType);
		
		final LicenseHandler licenseHandler = LicenseHandler.getInstance();
		licenseHandler.checkLicense("Document to Structure");
		threadName = "Tika thread";
		
		if (options.resolvePatentNumbers) {
			document = resolvePatentNumbers(document);
		}
		
		if (document instanceof MolInputStream) {
			MolInputStream mis = (MolInputStream) document;
			String path = mis.getPath();
			if (path != null) {
				// Metadata.add appends a value rather than replacing one set earlier.
				metadata.add("resourceName", path);
				threadName += " for " + path;
			}
			if (mis.getEncoding() != null) {
				metadata.add("Content-Encoding", mis.getEncoding().name());
			}
		}

		// This instance is passed as both the event handler and the async handler, so the parser's
		// callbacks fill hits from a pool thread.
		tikaThread = pool.submit(new TikaParser(document, metadata, this, this, options));

		// The deadline counts from submission, and the timeout is in seconds: a start of 1000 ms
		// with timeout 30 gives a deadline of 31000 ms, while 0 means no deadline.
		startTime = System.currentTimeMillis();
		if (options.timeout == 0) {
			deadlineTime = Long.MAX_VALUE;
		} else {
			deadlineTime = startTime + options.timeout * 1000;
		}
	}


	/**
	 * If the stream holds only a short text that is a valid patent number,
	 * the patent is fetched and its contents are processed instead.
	 **/
	private InputStream resolvePatentNumbers(InputStream document) {
		// Mark and reset are needed to put the bytes back when the text is not a patent number, so
		// streams without them are passed through as they are.
		if (!document.markSupported()) {
			return document;
		}
		try {
			int available = document.available();
			// Only a short stream is tried: 12 available bytes are read and checked, 500 are not;
			// available may be an estimate.
			if (available < 8 || available > 20) {
				return document;
			}
			// The read limit equals the number of bytes read, so reset in the finally block stays
			// valid.
			document.mark(available);
			try {
				byte[] bytes = new byte[available];
				int read = document.read(bytes);
				// read can return fewer bytes than available, so only the bytes actually read are
				// decoded.
				String contents = new String(bytes, 0, read, IO.ASCII);

				PatentNumber patentNumber = new PatentNumber(contents);
				if (!patentNumber.hasValidSyntax()) {
					return document;
				}
				
				// On success a new UTF-8 stream replaces the original for parsing, and the finally
				// block still resets the original.
				String patentContents = PatentFetcher.fetch(patentNumber);
				setDocumentName(metadata, patentNumber.toString());
				return new ByteArrayInputStream(patentContents.getBytes(IO.UTF8));
			} finally {
				document.reset();
			}
		} catch (IOException e) {
			// If reading or fetching fails, the original stream is parsed unchanged.
			log.log(Level.WARNING, "Could not fetch patent", e);
			return document;
		}

	}


	private static final ExecutorService pool = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread res = new Thread(r, "Tika thread " + tikaThreadID.incrementAndGet());
			res.setDaemon(true);
			return res;
		}
	});
	private Future<?> tikaThread;
	private long startTime, deadlineTime;
	private String threadName;
	
	/**
	 * Capacity 100 bounds memory: when the queue is full, foundHit blocks the parser thread until
	 * read drains it.
	 */
	private BlockingQueue<Molecule> hits = new ArrayBlockingQueue<>(100);
	/**
	 * One-element lookahead that hasNext fills and read clears.
	 */
	private Molecule next;
	
	@Override
	public void foundHit(Molecule m) {
		try {
			// An interrupt while blocked, such as the one from close, restores the interrupt flag
			// and throws StopD2SException to unwind the parser.
			hits.put(m);
		} catch (InterruptedException e) {
			if (log.isLoggable(Level.FINE)) {
				log.log(Level.FINE, "Interrupted " + Thread.currentThread().getName(), e);
			}
			Thread.currentThread().interrupt();
			throw new StopD2SException(e);
		}
	}
	
	
	
	static class StopD2SException extends RuntimeException {
		
		
		StopD2SException(Exception cause) {
			super(cause);
		}
		
		
	}


	/**
	 * Compared by identity as the end marker and never returned to callers of read.
	 */
	private static final Molecule endOfDocument = new Molecule();
	private Throwable abortionCause;
	
	
	@Override
	public void endOfDocument() {
		foundHit(endOfDocument);
	}
	
	
	@Override
	public void abort(Throwable t) {
		// The cause is stored before the sentinel is queued, so the reader sees it once it has
		// taken the sentinel.
		abortionCause = t;
		endOfDocument();
	}
		
	
	
	private boolean hasNext() throws IOException {
		// Once taken, the sentinel stays in next, so later calls return false at once without
		// waiting.
		if (next == endOfDocument) {
			return false;
		}
		if (next != null) {
			return true;
		}
		try {
			// This is the remaining time. If the deadline has passed, poll is skipped, next stays
			// null and a TimeoutException reports the elapsed milliseconds.
			long timeout = deadlineTime - System.currentTimeMillis();
			if (timeout > 0) {
				next = hits.poll(timeout, TimeUnit.MILLISECONDS);
			}
			if (next == null) {
				throw new TimeoutException(System.currentTimeMillis() - startTime);
			}
		} catch (InterruptedException e) {
			throw new IOException("d2s was interrupted", e);
		}
		// Checked after each poll, so a stored abort cause ends reading with an exception.
		if (abortionCause != null) {
			throw makeException(abortionCause);
		}
		return next != endOfDocument;
	}


	private IOException makeException(Throwable abortionCause) {
		// Tika's encrypted-document exception becomes this package's EncryptedDocumentException
		// carrying the document name; any other cause becomes a generic IOException.
		if (abortionCause instanceof org.apache.tika.exception.EncryptedDocumentException) {
			return new EncryptedDocumentException(getDocumentName(), abortionCause);
		} 
		
		return new IOException("Document parsing failed", abortionCause);
	}


	@Override
	public Molecule read() throws IOException {
		// Returns null once the end of the document is reached.
		if (hasNext()) {
			Molecule res = next;
			next = null;
			return res;
		} else {
			return null;
		}
	}
	
	
	@Override
	public void close() {
		log.fine("Interrupting " + threadName);
		// cancel(true) interrupts the pool thread, so a put blocked in foundHit throws
		// StopD2SException.
		tikaThread.cancel(true);
	}
	
	
	
	public static void main(String[] args) throws IOException {
        if (args.length > 0) {
        	// The last argument is the source path; the other arguments go to the converter
        	// unchanged.
        	String source = args[args.length - 1];
        	File sourceFile = new File(source);
        	process(sourceFile, args);
        }
	}


	private static void process(File sourceFile, String[] args) {
		if (sourceFile.isDirectory()) {
			processDirectory(sourceFile, args);
		} else {
			processFile(sourceFile, args);
		}
	}


	private static void processFile(File sourceFile, String[] args) {
		// Overwrites the last element of the shared args array, so during a directory walk every
		// file reuses the same array with its own path.
		args[args.length - 1] = sourceFile.getPath();
		try {
			// A RuntimeException on one file is swallowed and an IOException is printed; in both
			// cases processing continues.
			MolConverter.mainWithoutExit(args);
		} catch (RuntimeException e) {
			// ignored, processing continues with the next file
		} catch (IOException e)  {
			e.printStackTrace();
		}
	}


	private static void processDirectory(File sourceFile, String[] args) {
		// listFiles returns null on an I/O error, and then nothing in that directory is processed.
		File[] contents = sourceFile.listFiles();
		if (contents != null) {
			for (File f: contents) {
				process(f, args);
			}
		}
	}
	
	
	private static final Logger log = LoggingUtil.getLogger(D2S.class);
}
