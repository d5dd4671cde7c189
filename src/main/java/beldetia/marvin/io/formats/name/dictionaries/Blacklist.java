package beldetia.marvin.io.formats.name.dictionaries;

import beldetia.naming.n2s.Dictionary;
import beldetia.naming.n2s.Standardize;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * This class may be used to test if a string should be ignored because it may be
 * a common language word (legitimate OCRs notwithstanding).  This makes use of
 * several dictionaries:
 * 
 * 1.  A list of true names that might otherwise be taken for acronyms.
 * 2.  A list of common language words.
 * 3.  User specified list of words.
 * 
 */
public class Blacklist {

  public enum Status {
    /**
     * The word is probably a common language word.
     */
    CommonWord,
    /**
     * The word is a prefix (digit, prefix, etc.)
     */
    Prefix,
    /**
     * This word is not in the blacklist (though it doesn't mean it is a useful name.
     */
    Unknown
  }
  
  /**
   * Test if this word or phrase is a common language word.  A common word
   * may be a common english word or vernacular name for a chemical or a phrase
   * composed of common english words.  These words are usually not chemical names
   * unless they were an OCR error.
   * <p>
   * If the word or phrase is not known to be a common word, even if it is not
   * a chemical name, it will return Unknown.
   * <p>
   * Another use of this method is to test if a word or group of words 
   * is a prefix with or without qualifiers.
   * <p>
   * Note that the word could be a prefix but not common English word such as
   * hydro- or thio-.
   *
   * @param word      a name to test
   * @param ignore    a set of words to ignore (lowercase words)
   * @return CommonWord or Prefix if the word is possibly a common language word, Unknown otherwise.
   */
  public static Status isCommonLanguageWord(String word, boolean acceptVernacularNames, boolean acceptAcronyms, Set<String> ignore) {
    // The acronym test runs on the raw word, before lowercasing, because it only matches three
    // uppercase letters; after standardize it could never match.
    if (!acceptAcronyms && isAcronym(word))
      return Status.CommonWord;    // acronyms
    word = standardize(word);
    // A vernacular name such as "water" returns Unknown even if it is listed as a common word or
    // in the ignore list, since this check comes first.
    if (acceptVernacularNames) {
      if (blacklist.contains(word))
        return Status.Unknown;   // search for vernacular names
    }
    // The word is already standardized and lowercased here, so ignore entries must be lowercase to
    // match.
    if (ignore != null && ignore.contains(word))
      return Status.CommonWord; // search ignore list
    Status res = commonLanguageWords.get(word);
    if (res == null) res = Status.Unknown;   // search for common words
    return res;
  }
  
  /**
   * Test if this word is a common language word.  A common word
   * may be a common english word or vernacular name for a chemical.
   * <p>
   * Since this just checks common English words it ignores any qualifiers
   * supplied with the name.
   *
   * @param word    a name to test
   * @return true if the word is possibly a common language word.
   */
  public static boolean isCommonLanguageWord(String word) {
    // With these flags, three-letter acronyms count as common words and vernacular names get no
    // exemption.
    return isCommonLanguageWord(word, false, false, null) != Status.Unknown;
  }

  private static boolean isAcronym(String word) {
    // Only exactly three ASCII capitals count, e.g. "ABC"; "Abc" or "AB1" never does.
    if (word.length() != 3)
      return false;
    for (int i=0; i<word.length(); i++) {
      char c = word.charAt(i);
      if (c < 'A' || c > 'Z')
        return false;
    }
    // if true acronym, such as TNT, then return false
    if (trueNames.contains(word.toLowerCase()))
      return false;
    return true;
  }
  
  private static String standardize(String word) {
    word = Standardize.removeQualifiers(word, false);
    return word.toLowerCase();
  }
  
  /**
   * Keys are standardized, lowercase words from common-words.txt, each mapped to Prefix or
   * CommonWord.
   */
  private static HashMap<String, Status> commonLanguageWords = new HashMap<String, Status>();  // all lowercase
  private static HashSet<String> trueNames;
  static HashSet<String> englishWords;
  private static HashSet<String> blacklist;
    
  static {
    String resource = "/beldetia/marvin/io/formats/name/dictionaries/common-words.txt";
    InputStream words = Blacklist.class.getResourceAsStream(resource);
    // A missing resource throws from the static initializer, so the class fails to load and later
    // uses fail too.
    if (words == null)
      throw new Error("Common language word list not found: " + resource);   
    loadWords(words, commonLanguageWords);
    
    trueNames = new HashSet<String>();
    String trueNamesResource = "/beldetia/marvin/io/formats/name/dictionaries/true-names.txt";
    InputStream trueNamesStream = Blacklist.class.getResourceAsStream(trueNamesResource);
    if (trueNamesStream == null)
      throw new Error("True names list not found: " + trueNamesResource);       
    loadWords(trueNamesStream, trueNames);
    
    englishWords = new HashSet<String>();
    // This list is optional: with no file the set stays empty, and a read error is only logged.
    // Lines are stored as read, not standardized.
    File dict = new File("/usr/share/dict/words");
    if (dict.exists()) {
      try {
        BufferedReader reader = new BufferedReader(new FileReader(dict));
        String word;
        while ((word = reader.readLine()) != null) {
          englishWords.add(word);
        }
      } catch (IOException ex) {
        System.err.println("Error reading english dictionary: " + dict);
      }
    }
    
    // Compared after standardize, so entries are lowercase; the CJK entries pass through
    // unchanged.
    blacklist = new HashSet<String>(Arrays.asList(new String[] {"water", "steam", "ice", "水", "蒸汽", "蒸気", "冰", "氷"}));
  }
  
  private static void loadWords(InputStream source, HashMap<String, Status> words) {
    Dictionary dict = Dictionary.getTraditionalDict();
    BufferedReader r = new BufferedReader(new InputStreamReader(source));
    try {
      try {
        String word;
        while ((word = r.readLine()) != null) {
          // Lines starting with "#" are comments. A repeated word just overwrites its earlier
          // entry.
          if (word.startsWith("#"))
            continue;
          word = standardize(word);
          // A word that the traditional dictionary reports as a prefix of a name is stored as
          // Prefix, not CommonWord.
          words.put(word, dict.isPrefixOfName(word) ? Status.Prefix : Status.CommonWord);
        }
      } finally {
        r.close();
      }
    } catch (IOException ex) {
      throw new Error(ex);
    }    
  }
  
  private static void loadWords(InputStream source, HashSet<String> words) {
    BufferedReader r = new BufferedReader(new InputStreamReader(source));
    try {
      try {
        String word;
        while ((word = r.readLine()) != null) {
          if (word.startsWith("#"))
            continue;
          word = standardize(word);
          words.add(word);
        }
      } finally {
        r.close();
      }
    } catch (IOException ex) {
      throw new Error(ex);
    }     
  }

}
