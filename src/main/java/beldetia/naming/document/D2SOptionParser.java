/*
 * Each comma-separated token is trimmed, lowercased and stripped of a leading "-" (off) or "+"
 * (strictly on). It is then matched against the known keys in order, some exactly and some by
 * prefix with a value after "=", and the first match wins. A token no branch knows goes to
 * NameImport.applyOption in its original casing and is reported only if that declines it. A later
 * token overrides an earlier one for the same field, so token order matters.
 */
package beldetia.naming.document;

import beldetia.marvin.io.formats.name.NameImport;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.document.osr.MockOSR;
import beldetia.util.IO;
import beldetia.util.LoggingUtil;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.logging.Logger;

/**
 * Parses options string to {@link DocumentToStructureOptions} object.
 * */
public class D2SOptionParser {

	
	/**
	 * Checked exception for a token that neither this parser nor NameImport accepts.
	 */
	public static class UnknownOptionException extends Exception {
		
		public UnknownOptionException(String option) {
			super("Unknown option: " + option);
		}
		
	}


	
	public static DocumentToStructureOptions parseOptions(String options) throws UnknownOptionException {
		DocumentToStructureOptions res = new DocumentToStructureOptions();
		if (options == null || options.length() == 0) {
			return res;
		} 
		
		// The flag affects only the tokens after it: "a,ignoreunknownoptions" throws on "a", while
		// "ignoreunknownoptions,a" only logs a warning.
		boolean ignoreUnknownOptions = false;
		
		for (String opt: TextUtils.split(options, ',')) {
			// This runs before trimming, so it skips only tokens with no characters at all.
			if (opt.length() == 0) {
				continue;
			}
			opt = opt.trim();
			// The original casing is kept for file paths and for NameImport.
			String originalOption = opt;
			opt = opt.toLowerCase();
			
			boolean negative = false;
			// A "+" sign matters only for ocr; elsewhere it acts like no sign.
			boolean strictlyPositive = false;
			
			if (opt.startsWith("-")) {
				negative = true;
				opt = opt.substring(1);
			} else if (opt.startsWith("+")) {
				opt = opt.substring(1);
				strictlyPositive = true;
			}
			
			if (opt.equals("cas")) {
				res.enableCAS(!negative);
			} else if (opt.startsWith("smiles")) {
				res.enableSmiles = !negative;
			} else if (opt.equals("strictstructureformats")) {
				res.strictStructureFormats = !negative;
			} else if (opt.equals("noparabreak")) {
				res.noParaBreak = !negative;
			} else if (opt.startsWith("inchi")) {
				res.enableInChI = !negative;
			} else if (opt.equals("osr")) {
				// Sets all three recognizers at once; a later clide, osra or imago token can still
				// change a single one.
				DocumentToStructureOptions.OnOffDefault value = negative
						? DocumentToStructureOptions.OnOffDefault.Off
						: DocumentToStructureOptions.OnOffDefault.On;
				res.enableImago = value;
				res.enableOSRA = value;
				res.enableClide = value;
			} else if (opt.equals("clide")) {
				res.enableClide = negative ? DocumentToStructureOptions.OnOffDefault.Off
						: DocumentToStructureOptions.OnOffDefault.On;
			} else if (opt.startsWith("clidetimeout=")) {
				String param = opt.substring("clidetimeout=".length());
				// These timeout values are parsed without a catch, so "osratimeout=x" throws
				// NumberFormatException out of parseOptions.
				res.clideTimeout = Integer.parseInt(param);
			} else if (opt.equals("osra")) {
				res.enableOSRA = negative ? DocumentToStructureOptions.OnOffDefault.Off
						: DocumentToStructureOptions.OnOffDefault.On;
			} else if (opt.startsWith("osratimeout=")) {
				String param = opt.substring("osratimeout=".length());
				res.osraTimeout = Integer.parseInt(param);
			} else if (opt.equals("internalosra")) {
				res.enableInternalOSRA = !negative;
			} else if (opt.equals("imago")) {
				res.enableImago = negative ? DocumentToStructureOptions.OnOffDefault.Off
						: DocumentToStructureOptions.OnOffDefault.On;
			} else if (opt.equals("mockosr")) {
				// The sign is ignored here; "mockosr=null" is a separate exact token.
				res.enableMockOSR = MockOSR.DesiredResult.One;
			} else if (opt.equals("mockosr=null")) {
				res.enableMockOSR = MockOSR.DesiredResult.Null;
			} else if (opt.startsWith("imagotimeout=")) {
				String param = opt.substring("imagotimeout=".length());
				res.imagoTimeout = Integer.parseInt(param);
			} else if (opt.equals("ocr")) {
				res.enableOCR = !negative;
				// "+ocr" enables OCR and also applies ocrOnly, while plain "ocr" only enables it.
				if (strictlyPositive) {
					ocrOnly(res);
				}
			} else if (opt.equals("ocronly")) {
				ocrOnly(res);
			} else if (opt.equals("osrrendered")) {
				res.runOsrOnRenderedPDF  = !negative;
			} else if (opt.startsWith("confidence=")) {
				String c = opt.substring("confidence=".length());
				double d = Double.parseDouble(c);
				res.confidence = d;
			} else if (opt.equals("filterosr")) {
				res.filterOSR = !negative;
			} else if (opt.startsWith("osrresolution=")) {
				String r = opt.substring("osrresolution=".length());
				res.osrResolution = Integer.parseInt(r);
			} else if (opt.equals("text")) {
				res.enableText = !negative;
			} else if (opt.equals("ole")) {
				res.enableOle = !negative;
			} else if (opt.equals("acronyms")) {
				res.enableAcronyms = !negative;
			} else if (opt.equals("vernacular")) {
				res.enableVernacular = !negative;
			} else if (opt.equals("substrates")) {
				res.enableSubstrates = !negative;
			} else if (opt.startsWith("ignore=")) {
				String ignoreList = opt.substring("ignore=".length());
				// The set accumulates, so several ignore tokens add to one list.
				if (res.ignoreList == null) {
					res.ignoreList = new HashSet<>();
				}
				if (ignoreList.startsWith("@")) {
					try {
						// The file path comes from the original casing after "ignore=@"; a read
						// error is logged and the token otherwise has no effect.
						for (String line: IO.readLines(new File(originalOption.substring("ignore=@".length())))) {
							res.ignoreList.add(line);
						}
					} catch (IOException e) {
						logger.warning(e.toString());
					}
				} else {
					// Entries are separated by semicolons and are already lowercased, since they
					// come from the lowercased token.
					String[] toIgnore = TextUtils.split(ignoreList, ';');
					res.ignoreList.addAll(Arrays.asList(toIgnore));
				}
			} else if (opt.equals("ignoreadjacent")) {
				// The sign is ignored, so "-ignoreadjacent" still sets the flag to true.
				res.ignoreAdjacent = true;
			} else if (opt.equals("mergeadjacent")) {
				res.mergeAdjacent = true;
			} else if (opt.startsWith("contextradius=")) {
				String val = opt.substring("contextradius=".length());
				res.contextRadius = parseNumber(val, "context radius", originalOption);
			} else if (opt.equals("contextindex")) { 
				res.contextIndex = !negative;
			} else if (opt.startsWith("content-type=")) {
				String val = opt.substring("content-type=".length());
				// The content type value is stored lowercased.
				res.contentType = val;
			} else if (opt.equals("metadata")) {
				res.metadata = !negative;
			} else if (opt.equals("metadatamol")) {
				res.metadataMol = !negative;
			} else if (opt.startsWith("timeout=")) {
				String val = opt.substring("timeout=".length());
				
				// Unlike most numeric options, a bad timeout is reported on stderr and in the log,
				// and the previous value is kept.
				try {
					int length = Integer.parseInt(val);
					res.timeout = length;
				} catch (NumberFormatException e) {
					String message = "Invalid timeout length: " + val;
					System.err.println(message);
					logger.warning(message);
				}
			} else if (opt.startsWith("insidetag=")) {
				// "insideTag=" has the same length as "insidetag=", so the offset is correct; the
				// tag value is lowercased.
				String tag = opt.substring("insideTag=".length());
				res.insideTag(tag);
			} else if (opt.startsWith("startpage=")) {
				String pageStr = opt.substring("startpage=".length());
				int page = parsePage(pageStr, originalOption);
				res.setStartPage(page);
			} else if (opt.startsWith("endpage=")) {
				String pageStr = opt.substring("endpage=".length());
				int page = parsePage(pageStr, originalOption);
				res.setEndPage(page);
			} else if (opt.startsWith("page=")) {
				// Sets both bounds, so "page=3" limits processing to page 3 alone.
				String pageStr = opt.substring("page=".length());
				int page = parsePage(pageStr, originalOption);
				res.setStartPage(page);
				res.setEndPage(page);
			} else if (opt.equals("pdfboxcharpos")) {
				res.pdfboxCharPos = !negative;
			} else if (opt.equals("documentannotator")) {
				res.documentAnnotator = !negative;
			} else if (opt.equals("pdf2html")) {
				res.pdf2htmlEx = !negative;
			} else if (opt.startsWith("dir=")) {
				// The directory path keeps its original casing.
				File dir = new File(originalOption.substring("dir=".length()));
				res.directory = dir;
			} else if (opt.equals("keepimages")) {
				res.keepImages = !negative;
			} else if (opt.equals("discover")) {
				res.discover = !negative;
			} else if (opt.equals("patentnumber")) {
				res.resolvePatentNumbers = !negative;
			} else if (!NameImport.applyOption(originalOption, res.n2sOptions)) {
				if (opt.equals("ignoreunknownoptions")) {
					ignoreUnknownOptions = !negative;
				} else {
					if (!ignoreUnknownOptions) {
						throw new UnknownOptionException(originalOption);
					} else {
						logger.warning("Ignoring unknown option: " + originalOption);
					}
				}
			}
		}
		return res;
	}
	

	/**
	 * Disables OLE and all three OSR engines but does not itself set enableOCR, so "ocronly" alone
	 * leaves OCR at its current value.
	 */
	private static void ocrOnly(DocumentToStructureOptions res) {
		res.ocrOnly = true;
		res.enableOle = false;
		
		DocumentToStructureOptions.OnOffDefault ood = DocumentToStructureOptions.OnOffDefault.Off;
		res.enableImago = ood;
		res.enableClide = ood;
		res.enableOSRA = ood;
	}

	
	private static int parsePage(String pageStr, String originalOption) {
		return parseNumber(pageStr, "page number", originalOption);
	}
	
	
	/**
	 * A bad number becomes an unchecked RuntimeException naming the option, not an
	 * UnknownOptionException.
	 */
	private static int parseNumber(String str, String type, String originalOption) {
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException e) {
			throw new RuntimeException("Invalid " + type + ": " + str + " in option " + originalOption);
		}
	}
	
	
	private static final Logger logger = LoggingUtil.getLogger(D2SOptionParser.class);

}
