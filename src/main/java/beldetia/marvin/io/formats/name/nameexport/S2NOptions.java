package beldetia.marvin.io.formats.name.nameexport;

/**
 * Defaults: unicode on, a 20-second timeout, every other flag off.
 */
public class S2NOptions implements Cloneable {
  /** Whether to mark substituted hydrogens with superscript numbers, such
   * as in 2H-chromane */
  public boolean indicateSubstitutedHydrogens;
  /** Whether to use strict locants. */
  public boolean strictLocants;
  /** whether to use italics to mark complex substituent names in the ordering process */
  public boolean italicsSpecialForOrdering;
  /** Apply the rule of minimizing the number of saturated atoms in fused rings. */
  public boolean minimizeSaturatedAtomsFirst;
  public boolean unicode = true;
  public Language language;
  public boolean traditionalGroups;
  public boolean traditionalFullNames; // allow using CAS, commercial, and trivial name
  public boolean traditionalFragmentNames; // allow using commercial or trivial names for fragments
  public boolean noDict;
  public boolean minimizeBrackets; // use rules to reduce number of bracket (brace) levels
  public boolean common;
  public boolean all;

  public enum Language { English, Japanese; }

  /**
   * Maximum allowed time in seconds for running the name generation process.
   * 0: no timeout, but the thread cannot be interrupted then.
   */
  public int timeout = 20;
  boolean casNumber;
  boolean singleCasNumber;


  /**
   * Package-private. Callers outside the package obtain instances from IUPAC() or traditional().
   */
  S2NOptions() {}


  /**
   * Names are generated according to IUPAC rules
   */
  public static S2NOptions IUPAC() {
    S2NOptions res = new S2NOptions();
    res.indicateSubstitutedHydrogens = true;
    res.strictLocants = true;
    res.italicsSpecialForOrdering = true;
    res.minimizeSaturatedAtomsFirst = true;
    res.traditionalGroups = false;
    res.traditionalFullNames = false;
    res.traditionalFragmentNames = false;
    res.minimizeBrackets = false;
    return res;
  }
  

  /**
   * Traditional names are generated with some deviation from IUPAC rules
   * to favor readability for chemists.
   */
  public static S2NOptions traditional() {
    S2NOptions res = new S2NOptions();
    res.resetToTraditional();
    return res;
  }


  /**
   * Changes only the eight style flags; unicode, language and timeout are left as they are.
   */
  void resetToTraditional() {
    indicateSubstitutedHydrogens = false;
    strictLocants = false;
    // Set to true in both presets.
    italicsSpecialForOrdering = true;
    minimizeSaturatedAtomsFirst = false;
    traditionalGroups = true;
    traditionalFullNames = true;
    traditionalFragmentNames = true;
    minimizeBrackets = true;
  }
}
