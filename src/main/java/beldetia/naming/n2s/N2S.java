/*
 * Converts a chemical name into a Molecule by trying a ranked chain of name converters, while a
 * per-thread State records how the name was recognized. The public importName first checks the
 * license and installs a fresh State for the calling thread. It then decodes HTML entities and, if
 * OCR correction is on, retries with stronger corrections. The text is split on semicolons, each
 * part goes through importSingleName, and the parts are fused into one molecule. Converters set
 * flags on the thread's State while they work; setStateProperties copies those flags onto the
 * molecule, and filter reads them, together with Options, to decide whether the result is
 * rejected.
 */
package beldetia.naming.n2s;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.Bridge;
import beldetia.naming.DocumentToStructure;
import beldetia.naming.NameConverter;
import beldetia.naming.NameConverters;
import beldetia.naming.NameFormatException;
import beldetia.naming.NamePrefixException;
import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.RandomAccess;

public class N2S {

    /** Spelling errors are fixed automatically */
    public static final boolean fixSpelling = true;

    /**
     * One State per thread. importName replaces it on each call, so flags from an earlier name
     * cannot leak into the next one.
     */
    private static final ThreadLocal<State> state = new ThreadLocal<State>();

    /**
     * Lazily creates a State with default Options when the thread has none, so code reached
     * outside importName still finds one.
     */
    public static final State getState() {
    	State res = state.get();
    	if (res != null) {
    		return res;
    	} else {
    		res = new N2S.State(new Options());
    		state.set(res);
    		return res;
		}
    }

    public static final Options getOptions() {
    	return getState().options;
    }


	/** @return true if the name is not an English name but has an English translation */
	public static boolean isForeignName() {
		return getState().englishName != null;
	}

    /**
     * Order matters: the State must be installed before any converter runs, because converters
     * write their flags into it. optimizingPrefixes starts true and is then ANDed with each
     * converter's setPrefixMode result. A name that is recognized but filtered out becomes a
     * NamePrefixException in data-mining mode and a FilteredCase otherwise. Other runtime
     * exceptions are wrapped in NameFormatException, except LicenseException, which is rethrown
     * unchanged.
     */
    public static Molecule importName(String name, Options options, String licenseEnvironment) throws NameFormatException, LicenseException {
    	checkLicense(licenseEnvironment);
    	try {
    		state.set(new N2S.State(options));
    		getState().optimizingPrefixes = true;
            name = Standardize.decodeHTML(name);
            Molecule res;
            if (!getOptions().ocrCorrection) {
            	res = importName(name);
            } else {
            	res = importWithOcrCorrection(name);
            }
            if (filter(res, options)) {
            	if (getOptions().dataMining) {
                	throw new NamePrefixException(name);
            	} else {
                	throw new NameFormatException.FilteredCase("Name \"" + name + "\" was recognized but filtered out by a format option");
            	}
            }
            return res;

    	} catch (RuntimeException e) {
    		if (e instanceof LicenseException) {
    			throw e;
    		}
    		throw new NameFormatException(e);
    	}
    }

    /**
     * Returns true to reject the structure. Checks run in order, and the first one that hits
     * decides.
     */
    private static boolean filter(Molecule m, Options options) {
		if (!options.convertGroups) {
			// When convertGroups is off, a systematic result is rejected if its name has a
			// substituent-like ending (for example "2-methylpropyl" ends in "yl", but "biphenyl"
			// is kept), if any atom is a radical, or if its last atom has atomic number 138. For
			// other results, any atom with number 138 rejects.
			if (getState().systematic) {
				String name = getEnglishName(m);
				if (name.endsWith("o") || (name.endsWith("yl") && !name.endsWith("biphenyl")) || name.endsWith("oxy")) { // names with substituent group endings
					return true;
				}
				if (hasRadical(m)) {
					return true;
				}
				if (m.getAtom(m.getAtomCount() - 1).getAtno() == 138) {
					return true;
				}
			} else {
				for (MolAtom a : m.getAtomArray()) {
					if (a.getAtno() == 138) {
						return true;
					}
				}
				
			}
			
		}
		// With exemplified set, every non-systematic name is rejected, and so is any systematic
		// name shorter than 30 characters. For example, a 25-character name fails and a
		// 30-character name passes.
		if (options.exemplified) {
			if (!getState().systematic) { 
				return true;
			} else {
				String name = getEnglishName(m);				
				if (name.length() < 30) {
					return true;
				}
			}
		}
		// With specificOnly set, generic names and any atom numbered 134 or 136 cause rejection.
		if (options.specificOnly) {
			if (state.get().generic) { 
				return true;
			}
			for (MolAtom a: m.getAtomArray()) {
				switch (a.getAtno()) {
				case 134:
				case 136:
					return true;
				}
			}
			
		}
		// Property filters apply only outside data mining.
		if (!options.dataMining) {
			if (failsFilters(m, options)) {
				return true;
			}
			
		}
		return false;
	}
    

	/**
	 * Filters are OR-combined: the molecule passes if at least one filter's regex matches the
	 * whole property value, since matches() is used and not find(). A missing property never
	 * matches. With no filters, or for a metadata molecule, nothing is filtered.
	 */
	public static boolean failsFilters(Molecule m, Options options) {
    	if (options.filters.size() == 0) {
    		return false;
    	}
    	if (DocumentToStructure.isMetadataMol(m)) { // metadata molecules are never filtered out
        	return false;
        }
		boolean matchesAny = false;
    	for (Options.Filter filter : options.filters) {
    		String prop = Util.getProperty(m, filter.property);
    		if (prop != null && filter.regex.matcher(prop).matches()) {
    			matchesAny = true;
    			break;
    		}
    	}
		return !matchesAny;
	}

	/**
	 * @return the English translation of the name if there is one, otherwise the name of the molecule
	 */
	private static String getEnglishName(Molecule m) {
		String name = getState().englishName;
		if (name == null) {
			name = m.getName();
		}
		return name;
	}

	private static boolean hasRadical(Molecule structure) {
		for (MolAtom a : structure.getAtomArray()) {
			if (a.getRadical() != 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Stage 1 always runs before the first attempt. Stage 2 and stage 3 run only after a failure,
	 * and each is retried only if it changes the text. Stage 3 works on the stage-2 text when
	 * stage 2 was applied. If stage 3 changes nothing, the most recent failure is rethrown; a
	 * failure of the stage-3 attempt itself propagates directly.
	 */
	private static Molecule importWithOcrCorrection(String name) throws NameFormatException {
    	name = OcrCorrector.correctOCRerrors(name);
    	try {
    		return importName(name);
    	} catch (NameFormatException e) {
    		NameFormatException error = e;
        	String corrected = OcrCorrector.correctOCRerrorsStage2(name);
    		if (!corrected.equals(name)) {
    			name = corrected;
    			try {
    				return importName(name);
    			} catch (NameFormatException e2) {
    				error = e2;
    			}
    		}
        	corrected = OcrCorrector.correctOCRerrorsStage3(name);
    		if (!corrected.equals(name)) {
    			return importName(corrected);
    		} else {
        		throw error;
    		}
    	}
	}

	/** convert the name to a Molecule object */
    private static Molecule importName(String name) throws NameFormatException {
		// Semicolons separate mixture components, for example "a; b". The full input is then set
		// as the name, overriding any name a converter assigned.
		String[] names = TextUtils.split(name, ';');
        Molecule res = importNames(names);
        res.setName(name);
        setStateProperties(res);
        return res;
    }

	/**
	 * Exactly one "type" is written, chosen by the first true flag in the order generic,
	 * systematic, common, custom, and otherwise by the free-form type. ValenceCheck is set to null
	 * on every result.
	 */
	public static void setStateProperties(Molecule m) {
		State st = N2S.state.get();
        String approx = st.approximation;
        if (approx != null) {
            m.setProperty("Approximate", approx);
        }
        if (st.ambiguous) {
            m.setProperty("Ambiguous", "ambiguous");
        }
        if (st.generic) { 
        	m.setProperty("type", "generic");
        } else if (st.systematic) {
        	m.setProperty("type", "systematic");
        } else if (st.common) { 
        	m.setProperty("type", "common");
        } else if (st.custom) { 
        	m.setProperty("type", "custom");
        } else if (st.type != null) {
        	m.setProperty("type", st.type);
        }	
        if (st.options.displayEnglish && st.englishName != null) {
        	m.setProperty("english", st.englishName);
        }
        m.setProperty("ValenceCheck", null);
	}
	
    /** Massages the names then concatenates importSingleName() of each of the individual names into a single structure */
    private static Molecule importNames(String[] names) throws NameFormatException {    
        // A single name is passed on as is. With several parts, each is trimmed and blank parts
        // are skipped, so "a;;b" yields two components. If every part is blank, the result is the
        // empty new molecule.
        if (names.length == 1) {
            return importSingleName(names[0]);
        }
        Molecule res = Util.newMolecule();
        Molecule M2;
        for (int i = 0; i < names.length; i++) {
            String singleName = names[i].trim();
            if (!singleName.equals("")) {
                M2 = importSingleName(singleName);
                res.fuse(M2);
            }
        }
        return res;
    }    

	/**
	 * These instances are compared by identity in importSingleName, both to place OPSIN and to
	 * skip systematic conversion. They must therefore be the same objects that are registered
	 * below.
	 */
	private static NameConverter systematicNameConverter = new SystematicConverter();
	private static OpsinConverter opsinNameConverter = new OpsinConverter();
    private static IonConverter ionConverter = new IonConverter();
    private static ElementConverter elementConverter = new ElementConverter();

	// register the available converters
    static {
		NameConverters.add(new UserDictionary(), -100);
		NameConverters.add(new CASNumberConverter(), -150);
		NameConverters.add(elementConverter, -160);
		NameConverters.add(new PeptideConverter(), -180);
		NameConverters.add(Dictionary.getTraditionalDict(), -200);
		NameConverters.add(ionConverter, -250);
		NameConverters.add(systematicNameConverter, -300);
		WebserviceNameConverter.init();
    }

    private static class UserDictionary implements NameConverter { 
    	/**
    	 * Resolved on every call from the current thread's options, so each import can use its own
    	 * userDictPath.
    	 */
    	private Dictionary getDictionary() {
    		return Dictionary.getUserDict(getOptions().userDictPath);
		}
		
		@Override
		public Molecule convert(String name) throws NameFormatException {
			return getDictionary().convert(name);
		}
		
		@Override
		public boolean setPrefixMode(boolean prefixMode) {
			return getDictionary().setPrefixMode(prefixMode);
		}
    }

	/**
	 * Formula detection runs before standardization. The first converter to return a non-null
	 * molecule wins. A FilteredCase stops the search at once; any other failure is kept only if it
	 * is more informative than the failures seen so far.
	 */
	static Molecule importSingleName(String name) throws NameFormatException {
		State state = getState();
		Options options = state.options;
		if (options.detectFormulas) {
			Molecule m = GroupFormulaConverter.instance.convert(name);
			if (m != null) {
				return m;
			}
		}
    	name = Standardize.get(name, false, !options.dataMining);
    	NameFormatException mostInformativeFailure = null;
    	List<NameConverter> converters;
		if (options.candidate) {
			converters = Arrays.asList(new NameConverter[] { CandidateConverter.instance });
		} else if (options.opsin == Options.OnOffDefault.On) {
			converters = new ArrayList<>();
			converters.add(opsinNameConverter);
		} else {
			converters = new ArrayList<>(Bridge.getNameConverters());
			if (options.webservice != null) {
				converters.add(new WebserviceNameConverter(options.webservice));		
			}
			if (options.opsin == Options.OnOffDefault.Default) {            
				// add OPSIN in its place: before the systematic converter
				int opsinRank = converters.indexOf(systematicNameConverter);
				if (opsinRank == -1) {
					opsinRank = converters.size();
				}
				converters.add(opsinRank, opsinNameConverter);
			}
			if (options.termDictionary != null) {
				converters.add(TermDictionaryConverter.get(options.termDictionary));
			}
			if (options.excludeList != null) {
				converters.add(0, ExcludeListConverter.get(options.excludeList));
			}
		}
		
		// The loop below uses index access; both ArrayList and Arrays.asList support it.
		assert (converters instanceof RandomAccess);
		int size = converters.size();
		for (int i = 0; i < size; i++) {
			NameConverter converter = converters.get(i);

			// options.systematic set to FALSE skips only the systematic converter. Null or TRUE
			// keep it.
			if (options.systematic != Boolean.FALSE || converter != systematicNameConverter) {
				state.optimizingPrefixes &= converter.setPrefixMode(options.dataMining);
	
				try {
					Molecule res = converter.convert(name);
					if (res != null) {
						return res;
					}
				} catch (NameFormatException e) {
					if (e instanceof NameFormatException.FilteredCase) {
						throw e;
					} else {
						mostInformativeFailure = mostInformativeFailure(mostInformativeFailure, e);
					}
				}
			}
		}
		if (mostInformativeFailure != null) {
			throw mostInformativeFailure;
		}
    	throw new NameFormatException("Name could not be converted to structure: " + name);
    }

	/**
	 * Picks the failure that recognized the longer prefix; webservice failures always win.
	 */
	private static NameFormatException mostInformativeFailure(NameFormatException current, NameFormatException challenger) {
		if (current == null || challenger instanceof WebserviceNameConverter.Exception) {
			return challenger;
		} else {
			int currentPrefixLen = stringLength(current.getPrefix());
			int challengerPrefixLen = stringLength(challenger.getPrefix());
			if (challengerPrefixLen > currentPrefixLen) {
				return challenger;
			} else {
				return current;
			}
		}
	}

	private static int stringLength(String s) {
		if (s == null) {
			return -1;
		} else {
			return s.length();
		}
	}

	/**
     * Reloads the user dictionary data. Its pointless to call this method, unless
     * the dictionary file is regenerated while N2S is running.
     */
    public static void reloadUserDefineDictionary() {
       Dictionary.getUserDict().reloadDict();
    }

    /**
     * Checks the "Name to Structure" license in the given environment.
     */
	static void checkLicense(String licenseEnvironment) throws LicenseException {
        LicenseHandler.getInstance().checkLicense("Name to Structure", licenseEnvironment);
    }

    public static void main(String args[]) throws NameFormatException, LicenseException {
        // Prints the structure for the first argument, or for a default name, using default
        // options and an empty license environment.
        String name = args.length > 0 ? args[0] : "DNS";
        System.out.println(importName(name, new Options(), ""));
    }
    
	/**
	 * Mutable flags written by converters during one import and read afterwards by filter and
	 * setStateProperties.
	 */
	public static class State {

		public State(Options options) {
			this.options = options;
		}

		public boolean rel = false;
		public boolean structureMatches;
		public final Options options;
		

		public boolean optimizingPrefixes;

		/**
		 * Messages accumulate. For example, "a" followed by "b" gives "a; b".
		 */
		public void warnApproximation(String message) {
			if (approximation == null) {
				approximation = message;
			} else {
				approximation += "; " + message;
			}
		}
		
		String approximation = null;

		public String language = null;

		/** exact English name that took normalization steps to recognize during foreign language import */
		public String englishName = null;

		public boolean ambiguous; // name is an ambiguous group name 

		public boolean generic; // name is generic

		public boolean systematic; // name is generated by systematic rules
		
		public boolean common; // name is in traditional dictionary

		public boolean custom; // name is from user dictionary or custom name list
		
		String type = null;

		public int substitutedGroupUID = 0;
	} 
}
