/*
 * Builds a molecule from a parsed name component. Each Str holds its child Strs, its suffixes, an
 * optional radical suffix, stereo and hydro modifiers and several locant lists filled during
 * parsing. getParentMol makes the bare skeleton through the abstract createParentMolecule, and
 * getMol then runs generate once: modifier passes 0, 1 and 2, suffix and substituent connection,
 * and stereo recorded as atom and bond properties. Atoms are looked up through a lazy map built
 * from atom alias strings, and the molecule properties RADICAL_ATOM and RADICAL_BOND say where and
 * how a child bonds to its parent. getCompleteStructureClear then resolves delayed stereo and
 * strips this bookkeeping.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.calculations.clean.Cleaner;
import beldetia.formats.MolFormatException;
import beldetia.marvin.io.formats.name.nameexport.Chem;
import beldetia.marvin.io.formats.name.util.TextUtils;
import beldetia.naming.n2s.Ambiguity;
import beldetia.naming.n2s.N2S;
import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.UtilLegacy;
import beldetia.naming.n2s.parse.BondSuffix;
import beldetia.naming.n2s.parse.ElementStr;
import beldetia.naming.n2s.parse.FusedStr;
import beldetia.naming.n2s.parse.HeteroAtomStr;
import beldetia.naming.n2s.parse.HydrazideSuffix;
import beldetia.naming.n2s.parse.Modifier;
import beldetia.naming.n2s.parse.Radical;
import beldetia.naming.n2s.parse.SaltEnding;
import beldetia.naming.n2s.parse.Suffix;
import beldetia.naming.n2s.util.Formats;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.Sgroup;
import beldetia.struc.sgroup.DataSgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Subclasses must supply createParentMolecule; the many predicates here that return a fixed false
 * or null are the defaults for a plain structure.
 */
public abstract class Str extends Token {
  /**
   * Keys stored in the Molecule's own properties. GET_COMPLETE_STRUCTURE marks a molecule already
   * handed out by getCompleteStructure, so the next call rebuilds from scratch. RADICAL_ATOM and
   * RADICAL_BOND hold the atom and bond order used when this structure is bonded into its parent;
   * setRadical fills them and clearAll erases them.
   */
  private static final String GET_COMPLETE_STRUCTURE = "getCompleteStructure";
  private static final String RADICAL_ATOM           = "radicalAtom";
  private static final String RADICAL_BOND           = "radicalBond";

  /**
   * Holds hydro and other modifiers. generate runs them with applyAll at passes 0, 1 and 2 and
   * throws if any is still unapplied at the end; getCompleteStructure resets them to unapplied
   * before a rebuild.
   */
  private Modifier.Set<Str> modifiers = new Modifier.Set<Str>();
  
  public void add(Modifier<Str> mod) {
    modifiers.add(mod);
  }
  
  /**
   * Stays null until the first addSubstituent, so hasSubstituents tests for null, not emptiness:
   * after every child is removed the empty list remains and hasSubstituents still returns true.
   */
  public List<Str>      substituents    = null;

  public boolean hasSubstituents() {
    return substituents != null;
  }

  /**
   * True as soon as one suffix is a BondSuffix; such suffixes are also skipped by
   * hasConnectableSuffixes because they change bonds rather than add atoms.
   */
  public boolean hasBondModifiers() {
    if (suffixes == null || suffixes.isEmpty()) {
      return false;
    }
    for (Suffix suffix : suffixes) {
      if (suffix instanceof BondSuffix) {
        return true;
      }
    }
    return false;
  }

  /**
   * Locants of the parent's atoms this structure attaches to; read by the parent's
   * getConnectionPoints(Str) and applied in generate to whatever locant entries remain.
   */
  public LocantList     locantInParent  = null;

  /**
   * Collects numbered Greek locants seen on substituents, on locantsBefore lists and on suffix
   * locants; handleAlphaBeta later turns the alpha and beta ones into atom parities. multiple is
   * the multiplier passed to setMultiple and is separate from the public multiplicity field.
   */
  private LocantList numGreekLocants;
  private int multiple;
  
  /**
   * Null-safe: ignores null or non-Greek locants and creates the list only on the first hit, so
   * numGreekLocants stays null when there is nothing to record.
   */
  private void detectNumGreekLocant(Locant locant) {
    if (locant != null && locant.isNumGreekLocant()) {
      if (numGreekLocants == null) {
        numGreekLocants = new LocantList();
      }
      numGreekLocants.addLocant(locant);
    }
  }
  
  private void detectNumGreekLocants(LocantList locants) {
    if (locants == null) {
      return;
    }
    for (Locant l : locants.getLocantsList()) {
      detectNumGreekLocant(l);
    }
  }
  
  public Str() {
  }
  
  public Str(String name) {
    super(name);
  }

  public void setMultiple(int multiplier) {
    multiple = multiplier;
  }

  public void makeFusedComponent() {}

  /**
   * Shorthands that append with no locant or with the given locant; both end in the three-argument
   * form.
   */
  public final void addSubstituent(Str substituent) {
    addSubstituent(null, substituent);
  }

  public final void addSubstituent(Locant locant, Str substituent) {
    addSubstituent(locant, substituent, false);
  }

  /**
   * A locant-free hydrazide on an acid becomes a HydrazideSuffix instead of a child. For an oxy,
   * sulfanyl or thio parent that already has one child and standard valence, a new child with
   * multiple 1 is handed down to that first child, which nests the name. This redirect sits in the
   * else branch, so the very first child is always stored here; every stored child gets this as
   * its parent.
   */
  public void addSubstituent(Locant locant, Str substituent, boolean prepend) {
    if (substituent.is("hydrazide") && isAcid() && locant == null) {
      addSuffix(new HydrazideSuffix(substituent, null, substituent.multiplicity));
      return;
    }
    
    if (substituents == null) {
      substituents = new ArrayList<Str>();
    } else if (substituent.multiple == 1 && 
        (is("oxy") || (is("sulfan") && hasSuffixName("yl")) || is("thio")) && 
        substituents.size() == 1 && hasStandardValence()) {
      substituents.get(0).addSubstituent(locant, substituent);
      return;
    }
    
    if (locant != null) {
      substituent.setLocantInParent(locant);
    }
    detectNumGreekLocant(locant);
    detectNumGreekLocants(substituent.locantsBefore);
    
    if (prepend) {
      substituents.add(0, substituent);
    } else {
      substituents.add(substituent);
    }
    substituent.parent = this;
  }

  /**
   * Both removal forms need substituents to be non-null and do not clear the removed child's
   * parent link.
   */
  public void removeSubstituent(Str substituent) {
    substituents.remove(substituent);
  }
  
  public void removeSubstituent(int index) {
    substituents.remove(index);
  }
  
  /**
   * Null-safe count of children, unlike substituents.size().
   */
  public int substituentCount() {
    if (substituents == null) {
      return 0;
    }
    return substituents.size();
  }

  boolean hasLocant() {
    return locantInParent != null;
  }

  /**
   * Refuses to replace a list that already holds a locant, since that would lose an earlier
   * attachment position; an empty or null previous list may be replaced.
   */
  public void setLocantInParent(LocantList l) {
    if (locantInParent != null && locantInParent.hasLocant()) {
      throw new RuntimeException("Setting locantInParent twice");
    }
    locantInParent = l;
  }

  /**
   * Unlike the list form, this overwrites any previous value, and null clears it. A StereoNumber
   * locant is also stored as a stereo descriptor of this structure.
   */
  public void setLocantInParent(Locant l) { 
    if (l == null) {
      locantInParent = null;
    } else {
      locantInParent = LocantList.simpleList(l);
    }
    if (l instanceof StereoNumber) {
      addStereo(locantInParent);
    }
  }

  public boolean isCyclic() {
    return false;
  }

  public boolean isElement() {
    return false;
  }

  public boolean isComplexMetal() {
    if (is("vanadyl")) {
      return true;
    }
    return false;
  }

  /**
   * True for an "onate" or "onato" suffix or for the acetylacetone-family names, checked by suffix
   * first and then by name.
   */
  public boolean hasComplex() {
    if (hasSuffixName("onate")
        || hasSuffixName("onato")) {
      return true;
    }
    if (is("acetylacetonate")
        || is("acetylacetonato")
	|| is("acetylacetone")) {
      return true;
    }
    return false;
  }

  public boolean isMarkush() {
    return false;
  }

  @Override
  public final boolean isAcid() {
    return isAcid(false);
  }

  /**
   * Name endings "ate" and "ite", and suffix type 4, count in both modes; " acid" and "ic "
   * endings on the name or a suffix count only when explicitEsterOnly is false. For example, a
   * name ending "acetate" is an acid either way, while one ending "acetic acid" is one only when
   * explicitEsterOnly is false.
   */
  public boolean isAcid(boolean explicitEsterOnly) {
    if (name.endsWith("ate") || name.endsWith("ite")) {
      return true;
    }
    if (!explicitEsterOnly && (name.endsWith(" acid") || name.endsWith("ic "))) {
      return true;
    }
    if (suffixes != null) {
      for (Suffix s : suffixes) {
        if (s.getSuffixType() == 4) {
          return true;
        }
        if (!explicitEsterOnly && (s.getName().endsWith(" acid") || s.getName().endsWith("ic "))) {
          return true;
        }
      }
    }
    return false;
  }

  public boolean isAlcohol() {
    return getSuffix("ol") != null;
  }

  public boolean isAmine() {
    return is("amine") || getSuffix("amine") != null;
  }

  public boolean isYlene() {
    if (getName().endsWith("ylene")) return true;
    if (hasSuffixName("ylene")) {
      return true;
    }
    return false;
  }

  /**
   * Needs exactly one suffix, named "salt" or "ide"; with no suffix or with two suffixes it is
   * false.
   */
  public boolean isSalt() {
    if (suffixes != null && suffixes.size() == 1) {
      Suffix s = suffixes.get(0);
      if (s.is("salt") || s.is("ide")) {
        return true;
      }
    }
    return false;
  }

  /**
   * isSaltIde and hasSaltSuffix both look at the "ide" suffix: isSaltIde is true when it is not a
   * SaltEnding, hasSaltSuffix when it is, and both are false when there is no "ide" suffix.
   */
  public boolean isSaltIde() {
    Suffix ide = getSuffix("ide");
    if (ide == null) {
      return false;
    }
    if (ide instanceof SaltEnding) {
      return false;
    }
    return true;
  }

  public boolean hasSaltSuffix() {
    Suffix ide = getSuffix("ide");
    if (ide == null) {
      return false;
    }
    if (ide instanceof SaltEnding) {
      return true;
    }
    return false;
  }

  @Override
  public final boolean isEsterParent() {
    return isEsterParent(false);
  }

  public boolean isEsterParent(boolean explicit) {
    if (isAcid(explicit)) {
      return true;
    }
    return false;
  }

  /**
   * Only cyclic structures need a locant, and only once they carry a "yl" ending or any suffix or
   * substituent list.
   */
  public boolean needsLocant() {
    if (isCyclic() && (hasSuffixName("yl") || substituents != null || suffixes != null)) {
      return true;
    }
    return false;
  }

  public boolean firstAtomSubstituable() {
    return false;
  }

  /**
   * Null-safe, unlike calling name.endsWith directly.
   */
  public boolean nameEndsWith(String string) {
    return name != null && name.endsWith(string);
  }

  // Suffixes
  public ArrayList<Suffix> suffixes = null;

  // Radicals
  public Radical radical = null;

  // Stereos
  public LocantList _stereos;

  public int suffixCount() {
    if (suffixes == null) {
      return 0;
    }
    return suffixes.size();
  }

  public Suffix getSuffix(int index) {
    return suffixes.get(index);
  }

  /**
   * Order matters here. A located radical passes its locant to a new unlocated suffix and stops
   * being the radical, though it stays in the suffix list. The suffix registers itself as a
   * modifier, and Greek locants are noted. For "phen" an existing ylene is replaced and its locant
   * expanded to the new suffix's multiplicity. An unlocated "one" right after an unlocated "ol" is
   * rejected. Stereo locants are copied to the stereo list before the suffix is stored.
   */
  public void addSuffix(Suffix suffix) {
    if (radical != null && radical.hasLocant() && !suffix.hasLocant()) {
      suffix.setLocant(radical.getLocant());
      radical = null;
    }
    suffix.addAsModifier(this);
    detectNumGreekLocants(suffix.getLocant());

    if (suffixes == null) {
      suffixes = new ArrayList<Suffix>();
    } else if (is("phen")) {
      Suffix ylene = getSuffix("ylene");
      if (ylene != null) {
	suffixes.remove(ylene);
	if (ylene.hasLocant()) {
	  suffix.setLocant(ylene.getLocant().expandOMP(suffix.getMultiplicity()));
	}
      }
    }
    // By now suffixes is non-null; the check compares only with the last suffix added.
    if (suffix.is("one") && !suffix.hasLocant() && !suffixes.isEmpty()) {
      Suffix s = suffixes.get(suffixes.size() - 1);
      if (s.is("ol") && !s.hasLocant()) {
        throw new RuntimeException("olone");
      }
    }
    if (suffix instanceof Radical) {
      radical = (Radical)suffix;
    }
    // For "meth" with no radical, locant "1" is bound to atom 0 of the parent molecule, built here
    // if not yet made, unless the suffix is an ylene or already includes a radical.
    if (radical == null && is("meth") && !suffix.includesRadical()) {
      if (!suffix.is("ylene")) {
        getLocantMap().put("1", getParentMol().getAtom(0));
      }
    }
    if (suffix.getLocant().isStereo()) {
      addStereo(suffix.getLocant().clone());
    }
    suffixes.add(suffix);
  }

  public void addSuffixes(List<Suffix> suffixes) {
    if (suffixes == null) {
      return;
    }
    for (Suffix s : suffixes) {
      addSuffix(s);
    }
  }

  /**
   * Removes only the first suffix whose name matches and reports whether one was found.
   */
  public boolean removeSuffixName(String name) {
    Suffix s = getSuffix(name);
    if (s == null) {
      return false;
    }
    removeSuffix(s);
    return true;
  }

  /**
   * Also clears the radical field when the removed suffix was the radical, so setRadical no longer
   * takes its locant.
   */
  public void removeSuffix(Suffix toRemove) {
    suffixes.remove(toRemove);
    if (radical == toRemove) {
      radical = null;
    }
  }

  /**
   * Besides unlinking the suffix, deletes the atoms it generated from the molecule, except atoms
   * marked "merged" by checkingMerge. The method returns right after removing from the list it is
   * iterating, which keeps the loop from continuing over a modified list.
   */
  public boolean remove(Suffix toRemove) {
    for (Suffix s : suffixes) {
      if (s != toRemove) {
        continue;
      }
      suffixes.remove(s);
      for (MolAtom a : toRemove.getGeneratedAtoms()) {
        if (!a.containsPropertyKey("merged")) {
          getMol().removeAtom(a);
        }
      }
      return true;
    }
    return false;
  }

  /**
   * Returns the first suffix whose name matches by UtilLegacy.isName, or null when there are none.
   */
  public Suffix getSuffix(String name) {
    if (suffixes == null) {
      return null;
    }
    for (Suffix s : suffixes) {
      if (UtilLegacy.isName(s.getName(), name)) {
        return s;
      }
    }
    return null;
  }

  /**
   * Tests in order: a nonzero radical value on atom 0 of the parent molecule, a "yl" name with no
   * suffixes (excluding biphenyl and biacetyl), an oxy or hydroxy name, and finally a stored
   * radical suffix.
   */
  public boolean hasExplicitRadical() {
    if (getParentMol().getAtom(0).getRadical() > 0) {
      return true;
    }
    if (getName().endsWith("yl") && !is("biphenyl") && !is("biacetyl") && suffixCount() == 0) {
      return true;
    }
    if (is("oxy") || is("hydroxy")) {
      return true;
    }
    return radical != null;
  }

  public Str getSubstituent(String name) {
    if (substituents == null) {
      return null;
    }
    for (Str s : substituents) {
      if (UtilLegacy.isName(s.getName(), name)) {
        return s;
      }
    }
    return null;
  }

  /**
   * For "yl" and "ylidene" a matching ending of the structure's own name also counts, so a name
   * such as "methyl" answers true for "yl" with no suffix; biphenyl is excluded for "yl".
   */
  public boolean hasSuffixName(String name) {
    if (name == "yl" && getName().endsWith("yl") && !is("biphenyl")) {
      return true;
    }
    if (name == "ylidene" && getName().endsWith("ylidene")) {
      return true;
    }
    return getSuffix(name) != null;
  }

  /**
   * For "phen" with no children, a hydro modifier whose locant list is not six long becomes one
   * hydroXY child per locant. For example, two locants give two children, and the hydro is not
   * stored. Other hydro modifiers go to the modifier set.
   */
  public void addHydro(Hydro hydro) {
    if (is("phen") && hydro.isHydro() && hydro.getLocants() != null && hydro.getLocants().size() != 6 && substituentCount() == 0) {
      for (Locant loc : hydro.getLocants().getLocantsList()) {
        addSubstituent(loc, new StructureToken("hydroXY", "O"));
      }
      return;
    }
    modifiers.add(hydro);
  }

  public void addHydros(LocantList ll, Hydro hydro) {
    hydro.setLocants(ll);
    addHydro(hydro);
  }

  public LocantList getStereos() {
    return _stereos;
  }

  public void addStereo(StereoNumber stereo) {
    addStereo(LocantList.create(stereo));
  }

  /**
   * An amide with exactly one child passes the stereo to that child. Otherwise the first list is
   * adopted by reference; later lists are merged, and skipped when their first locant is already
   * present.
   */
  public void addStereo(LocantList stereos) {
    if (is("amide") && substituentCount() == 1) {
      substituents.get(0).addStereo(stereos);
      return;
    }
    if (_stereos == null) {
      _stereos = stereos;
    } else {
      if (_stereos.contains(stereos.getLocant(0))) {
        return;
      }
      _stereos.tryAddLocant(stereos);
    }
  }

  /**
   * Three attempts in order: an all-numbered-Greek list is recorded for alpha/beta handling, then
   * one suffix may take the locants, then a structure with default locants keeps them as
   * locantsBefore. A false result lets the caller try elsewhere.
   */
  public boolean tryAddLocantsBefore(LocantList locants, boolean cautious) {
    if (addNumGreekLocants(locants)) {
      return true;
    }
    if (useLocantsForSuffixes(locants, cautious)) {
      return true;
    }
    if (hasDefaultLocants()) {
      locantsBefore = locants;
      return true;
    }
    return false;
  }

  boolean isCis() {
    return getStereos() != null && getStereos().hasCis();
  }

  boolean isTrans() {
    return getStereos() != null && getStereos().hasTrans();
  }

  /**
   * Null when no stereo list exists; otherwise only the non-empty bond stereo numbers, which may
   * give an empty list.
   */
  public List<StereoNumber> getBondStereos() {
    if (getStereos() == null) {
      return null;
    }
    List<StereoNumber> res = new ArrayList<StereoNumber>();
    for (Locant s : getStereos().getLocantsList()) {
      if (s instanceof StereoNumber) {
        StereoNumber sn = (StereoNumber)s;
        if (sn.isBondStereo() && !sn.isEmpty()) {
          res.add(sn);
        }
      }
    }
    return res;
  }

  /**
   * Accepts the list only when every locant is a numbered Greek one; the first such list is kept
   * by reference and later ones are merged into it.
   */
  private boolean addNumGreekLocants(LocantList locants) {
    if (!locants.isAllNumGreek()) {
      return false;
    }
    if (numGreekLocants == null) {
      numGreekLocants = locants;
    } else {
      numGreekLocants.tryAddLocant(locants);
    }
    return true;
  }

  /**
   * Scans suffixes in order. The first unlocated suffix that wants these locants takes them as
   * they are. Suffixes starting "an" and those already located are skipped. An "ide" suffix, or a
   * "yl" one in cautious mode, ends the scan with false. Otherwise the locants are expanded to the
   * suffix's multiplicity, and the suffix takes them only when the sizes match and every locant
   * exists here. For example, a multiplicity-2 suffix with "1,2" gets both when atoms 1 and 2
   * exist.
   */
  protected boolean useLocantsForSuffixes(LocantList locants, boolean cautious) {
    if (suffixes == null) {
      return false;
    }
    for (Suffix s : suffixes) {
      if (!s.getLocant().hasLocant() && s.wantsLocants(this, locants)) {
        s.setLocant(locants);
        return true;
      }
      if (s.getName().startsWith("an")) {
        continue;
      }
      if (s.is("ide")) return false;
      if (cautious && s.getName().startsWith("yl")) return false;
      if (s.hasLocant()) continue;
      LocantList ll = locants.expandOMP(s.getMultiplicity());
      if (s.getMultiplicity() != ll.size()) continue;
      if (!hasLocants(ll)) return false;
      s.setLocant(ll, this);
      return true;
    }
    return false;
  }

  /**
   * Androstane-type names swallow the locants. Otherwise, when no other use fits, the locants
   * become locantInParent, but only if none is set yet; false tells the caller they were refused.
   */
  public boolean addLocantsBefore(LocantList locants) {
    if (is("androst")) {
      return true;
    }
    if (tryAddLocantsBefore(locants, false)) {
      return true;
    }
    if (locantInParent != null) {
      return false;
    }
    locantInParent = locants;
    return true;
  }

  /**
   * Only tried with exactly one child, which is then the last and only entry; the cautious flag
   * stops "yl" suffixes of that child from taking the locants.
   */
  public boolean addLocantsToSubstituents(LocantList locants) {
    if (substituents != null && substituents.size() == 1) {
      Str sub = substituents.get(substituents.size() - 1);
      if (addLocantToSubstituent(locants, sub, true)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Either the child has these atoms and takes them as its own leading locants, or this structure
   * has them once primes are dropped and the child takes them through addLocantsBefore, possibly
   * as its attachment locants.
   */
  private boolean addLocantToSubstituent(LocantList locants, Str sub, boolean cautious) {
    if (sub.hasLocants(locants) && sub.tryAddLocantsBefore(locants, cautious)) {
      return true;
    }
    if (hasLocants(locants.withoutPrimes(), false) && sub.addLocantsBefore(locants)) {
      return true;
    }
    return false;
  }

  // general
  public LocantList     locantsBefore   = new LocantList();

  /**
   * Adds to the default empty list; the field may later be nulled by generate, after which this
   * call would fail.
   */
  public void setLocantBefore(Locant l) {
    locantsBefore.tryAddLocant(l);
  }

  /**
   * Falls back to locantInParent when no leading locant was recorded, so the result can be null.
   */
  public LocantList getLocantsBefore() {
    if (locantsBefore != null && locantsBefore.hasLocant()) {
      return locantsBefore;
    }
    return locantInParent;
  }

  /**
   * Applied to the parent molecule in generate after modifier pass 2 and before stereo handling.
   */
  public LambdaValence  lambdaValence   = null;

  @Override
  public String getValue() {
    return "";
  }

  public boolean acceptsAne() {
    if (isCyclic()) {
      return true;
    }
    return false;
  }

  public boolean hasLocants(LocantList locants) {
    return hasLocants(locants, true);
  }

  /**
   * A null list or the Pers marker counts as present; otherwise every locant must resolve through
   * hasLocant with the given Greek strictness.
   */
  public boolean hasLocants(LocantList locants, boolean strictGreek) {
    if (locants == null || locants == SimpleLocant.Pers) {
      return true;
    }
    for (Locant l : locants.getLocantsList()) {
      if (!hasLocant(l, strictGreek)) {
        return false;
      }
    }
    return true;
  }

  public boolean hasDefaultLocants() {
    return false;
  }

  /**
   * False as soon as a suffix's first locant is a NonStdValenceLocant; addSubstituent uses this to
   * decide whether a child may be handed down.
   */
  boolean hasStandardValence() {
    if (suffixes == null) {
      return true;
    }
    for (Suffix s : suffixes) {
      LocantList l = s.getLocant();
      if (l.hasLocant() && l.getLocant(0) instanceof NonStdValenceLocant) {
        return false;
      }
    }
    return true;
  }

  /**
   * Space-separated children are the ester-style parts of a name; connection code routes them to
   * esterification points and several default-placement steps skip them.
   */
  public boolean spaceSeparated = false;

  public boolean isSpaceSeparated() {
    return spaceSeparated;
  }

  public void setSpaceSeparated(boolean value) {
    spaceSeparated = value;
  }

  /**
   * Set for parts that must go to an ester point; getEsterificationWithLocant then searches two
   * bonds away and tolerates a point that is already used.
   */
  public boolean mustBeEster = false;

  /**
   * Passed as the mono flag of getConnectionPoint, where it stops a second ester point from being
   * picked for the same part.
   */
  public boolean explicitSingle = false;

  public boolean isExplicitSingle() {
    return explicitSingle;
  }

  public void setExplicitSingle(boolean explicitSingle) {
    this.explicitSingle = explicitSingle;
  }

  public boolean isRoot = false;

  public boolean isRoot() {
    return isRoot;
  }

  public void setRoot(boolean isRoot) {
    this.isRoot = isRoot;
  }

  /**
   * Number of instances of this structure.
   */
  public int multiplicity = 1;

  /**
   * Atom and bond property keys used for deferred stereo. applyStereo and handleCisTransRing write
   * them during generation, handleDelayedActions reads and removes them once the full molecule
   * exists, and clearAll wipes what remains. BOND_CTU is removed unconditionally and copied into
   * the flags of double bonds.
   */
  static final String STEREO_ATOM_DELAYED          = "stereo_delayed";
  private static final String STEREO_ATOM_CANDIDATE             = "stereo_candidate";
  static final String STEREO_ATOM_CHECK_BOND_UP_DOWN = "stereo_atom_check_up_down";
  static final String STEREO_ATOM_SET_BOND_UP_DOWN = "stereo_atom_set_up_down";
  private static final String STEREO_BOND_DELAYED = "stereo_bond";
  private static final String STEREO_BOND_CANDIDATE = "stereo_bond_candidate";
  private static final String STEREO_BOND_SINGLE_CANDIDATE = "stereo_bond_single_candidate";
  public static final String BOND_CTU = "bond_ctu";

  /**
   * Fills RADICAL_ATOM first when it is still unset, then reads it.
   */
  MolAtom getRadical() {
    setRadical();
    return getRadical(getParentMol());
  }

  /**
   * Null when no radical atom has been stored in the molecule's properties.
   */
  public static MolAtom getRadical(Molecule m) {
    return (MolAtom)m.properties().getObject(RADICAL_ATOM);
  }
  
  /**
   * Copies the molecule, child list and suffix list so the clone can be generated independently;
   * children are re-parented to the clone. The locant map is dropped because its atoms belong to
   * the old molecule, and the clone rebuilds it lazily from the copied atoms.
   */
  @Override
  public Str clone() {
    Str res = (Str)super.clone();
    if (_mol != null) {
      res._mol = _mol.clone();
    }
    res._locantMap = null;
    if (substituents != null) {
      res.substituents = Str.clone(substituents, res);
    }
    if (suffixes != null) {
      res.suffixes = new ArrayList<Suffix>(suffixes.size());
      for (Suffix s : suffixes) {
        res.suffixes.add(s.clone());
      }
    }
    modifiers = modifiers.clone();
    if (locantsBefore != null) {
      res.locantsBefore = locantsBefore.clone();
    }
    return res;
  }

  public final Str cloneMe() {
    return clone();
  }

  /**
   * Each copy gets newParent as its parent, so clone parents line up with the clone tree.
   */
  protected static ArrayList<Str> clone(List<Str> list, Str newParent) {
    ArrayList<Str> res = new ArrayList<Str>(list.size());
    for (Str s : list) {
      Str clone = s.clone();
      clone.setParent(newParent);
      res.add(clone);
    }
    return res;
  }

  /**
   * A molecule already returned once is thrown away, and the modifier and generation state reset,
   * so every call yields a freshly generated molecule. The radical is then fixed and the result is
   * marked with GET_COMPLETE_STRUCTURE so the next call knows to rebuild.
   */
  public Molecule getCompleteStructure() {
    if (_mol != null && Util.getProperty(_mol, GET_COMPLETE_STRUCTURE) != null) {
      _mol = null;
      _locantMap = null;
      modifiers.resetToUnapplied();
      generated = false;
      generating = false;
    }
    checkState(getMol());
    
    setRadical();
    checkState(_mol);
    
    _mol.setProperty(GET_COMPLETE_STRUCTURE, "called");
    return _mol;
  }
  
  /**
   * doCheckState runs only when Java assertions are enabled; otherwise these calls cost nothing.
   */
  private void checkState(Molecule mol) {
    assert doCheckState(mol);
  }
  
  private boolean doCheckState(Molecule mol) {
    return true;
  }

  /**
   * Top-level finishing sequence: locant checks, dearomatization (or an exception), delayed
   * stereo, bond/atom consistency check, the absolute-stereo flag, an explicit radical when asked
   * for, property cleanup, and coordinate cleaning when the molecule already has coordinates.
   * Delayed stereo must run before clearAll, since clearAll erases the properties it reads.
   */
  public Molecule getCompleteStructureClear() {
    Molecule res = getCompleteStructure();
    
    checkToplevel();
    Molecule dearomatized = Dearomatizer.removePartialAromatization(res);
    if (dearomatized == null) {
      throw new RuntimeException("Partially aromatic: " + Formats.display(res));
    }
    res = dearomatized;
    res = handleDelayedActions(res);

    sanityCheck(res);
    
    // Scans atoms from last to first and sets absolute stereo on the first chirality value other
    // than 0 or 3.
    int i = res.getAtomCount();
    while (--i >= 0) {
      int chirality = res.getChirality(i);
      if (chirality != 0 && chirality != 3) {
        res.setAbsStereo(true);
        break;
      }
    }
    addExplicitRadical();
    
    clearAll(res);
    if (res.getDim() > 0) {
      Cleaner.clean(res, res.getDim(), null);
    }

    // Additional check after handleDelayedActions
    checkState(res);
    return res;
  }

  /**
   * Every bond endpoint must still be in the molecule; this catches atoms removed during merging
   * while a bond to them survived.
   */
  private void sanityCheck(Molecule res) {
    for (MolBond b : res.getBondArray()) {
      checkContainsAtom(res, b.getAtom1());
      checkContainsAtom(res, b.getAtom2());
    }
  }

  private void checkContainsAtom(Molecule res, MolAtom a) {
    if (!res.contains(a)) {
      throw new RuntimeException("Generated structure has a bond with a '" + a.getSymbol() + "' atom not in the structure");
    }
  }

  /**
   * Only acts for a structure that reports an explicit radical, has no suffixes, and whose radical
   * atom carries a "defaultRadical" or "def" keyword with a radical count of 0.
   */
  protected void addExplicitRadical() {
    if (!hasExplicitRadical()) {
      return;
    }
    if (suffixCount() > 0) {
      // e.g. methanoyl, or methylidyne are already fine
      return;
    }
    MolAtom radical = getRadical();
    if (radical == null) {
      return;
    }
    if (!hasKeyword(radical, "defaultRadical") && !hasKeyword(radical, "def")) {
      // In most cases the radical is a ligand of another atom. This will be an acyl group:
      // that's fine.
      // e.g. ethan-1-yl
      return;
    }
    if (radical.getRadicalCount() != 0) {
      // already is radical doublet
      // e.g. methyl
      return;
    }
    // Depending on the option, either bonds a new attachment atom (atom number 138, order 1) or
    // sets the radical value 1 and the "explicitRadical" property. clearNumbering in full mode
    // uses that property to keep the radical, and removes only attachment atoms of order 9.
    if (N2S.getOptions().useRGroupAttachments) {
      MolAtom attach = new MolAtom(138);
      attach.setRgroupAttachmentPointOrder(1);
      Molecule m = getMol();
      m.add(attach);
      m.add(new MolBond(radical, attach, 1));
    } else {
      radical.setRadical(1);
      radical.putProperty("explicitRadical", Boolean.TRUE);
    }
  }

  /**
   * A top-level structure has no parent, so any leftover attachment or leading locant means part
   * of the name was not used; naphthalimide's "1,8" is dropped first as redundant.
   */
  public void checkToplevel() {
    removeRedondantLocants();
    if (locantInParent != null && locantInParent.hasLocant()) {
      throw new RuntimeException("locantInParent in toplevel structure: " + locantInParent.toString() + " - " + this);
    }
    if (locantsBefore != null && locantsBefore.hasLocant()) {
      throw new RuntimeException("locantsBefore in toplevel structure: " + locantsBefore.toString() + " - " + this);
    }
  }

  private void removeRedondantLocants() {
    if (is("naphthalimide") && String.valueOf(locantInParent).equals("1,8")) {
      locantInParent = null;
    }
  }

  /**
   * The molecule arguments are not used; values are stored directly on the atom or bond.
   */
  void attachData(Molecule res,MolAtom a,String key,int value) {
    a.putProperty(key,value);
  }
  
  public void attachData(Molecule mol, MolBond bond, String key, int value) {
    bond.putProperty(key, value);
  }

  /**
   * DONE marks an E/Z bond already set. The other three are states of chiralitySomewhere in
   * handleDelayedActions; any other value there is a pending chirality from an unplaced candidate.
   */
  private static final Integer DONE = Integer.MAX_VALUE;
  private static final int NONE = 0;
  private static final int FOUND = -1;
  private static final int AMBIGUOUS = -2;

  /**
   * Applies the stereo information stored in atom and bond properties.
   * Repeats while some of it could be applied and some could not.
   */
  private Molecule handleDelayedActions(Molecule m) {
    // hadSuccess and hadFailure span the whole pass; a pass with both recurses, because one
    // applied descriptor can make another applicable.
    boolean hadSuccess = false;
    boolean hadFailure = false;
    int chiralitySomewhere = NONE;
    // A delayed bond keeps its property as DONE after success, while a candidate bond loses it.
    // The CTU value is always removed and, for a double bond, written as flags under mask 448.
    for (MolBond bond : m.getBondArray()) {
      Integer flag = (Integer)bond.getProperty(STEREO_BOND_DELAYED);
      if (flag != null) {
        if (flag == DONE) {
          continue;
        }
        boolean success = Util.setEZ(bond, flag);
        if (success) {
          bond.putProperty(STEREO_BOND_DELAYED, DONE);
          hadSuccess = true;
          continue;
        }
        hadFailure = true;
      }
      flag = (Integer)bond.getProperty(STEREO_BOND_CANDIDATE);
      if (flag != null) {
        boolean success = Util.setEZ(bond, flag);
        if (success) {
          bond.removeProperty(STEREO_BOND_CANDIDATE);
          hadSuccess = true;
          continue;
        }
        hadFailure = true;
      }
      flag = (Integer)bond.removeProperty(BOND_CTU);
      if (bond.getType() == 2 && flag != null) {
        bond.setFlags(flag.intValue(), 448);
      }
    }
    Map<Integer, Integer> globalChiralities = null;
    // For a set-up/down atom, each non-ring bond whose stereo at this atom differs is turned so
    // the atom is atom1 and gets the value under mask 48. A check-up/down atom looks only at its
    // first bond that has a stereo value.
    for (MolAtom atom : m.getAtomArray()) {
      Integer value = (Integer)atom.getProperty(STEREO_ATOM_SET_BOND_UP_DOWN);
      if (value != null) {
        Chem.cleanIfNeeded(m);
        for (MolBond b : atom.getBondArray()) {
          if (!m.isRingBond(m.indexOf(b))) {
            int current = b.getStereo1(atom);
            if (current != value.intValue()) {
              if (b.getAtom1() != atom) {
                b.swap();
              }
              b.setFlags(value.intValue(), 48);
              atom.removeProperty(STEREO_ATOM_SET_BOND_UP_DOWN);
              hadSuccess = true;
            }
          }
        }
      }
      value = (Integer)atom.getProperty(STEREO_ATOM_CHECK_BOND_UP_DOWN);
      if (value != null) {
        Chem.cleanIfNeeded(m);
        for (MolBond b : atom.getBondArray()) {
          int current = b.getStereo1(atom);
          if (current != 0) {
            if (current != value.intValue()) {
              b.setFlags(value.intValue(), 48);
              atom.removeProperty(STEREO_ATOM_CHECK_BOND_UP_DOWN);
              hadSuccess = true;
            }
            break;
          }
        }
      }
      // Needs exactly one double bond on the atom; none or several count as a failure, and the
      // property stays for the next pass.
      value = (Integer)atom.getProperty(STEREO_BOND_SINGLE_CANDIDATE);
      if (value != null) {
        if (m.getBondCount() == 0) {
          throw new RuntimeException("Bond stereo without bond");
        }
        MolBond bond = getOnlyDoubleBond(atom);
        if (bond != null) {
          int flag = value;
          boolean success = Util.setEZ(bond, flag);
          if (success) {
            atom.removeProperty(STEREO_BOND_SINGLE_CANDIDATE);
            hadSuccess = true;
          } else {
            hadFailure = true;
          }
        } else {
          hadFailure = true;
        }
      }
      // Tries the stored chirality, then the mapped value from uppercaseStereo. If both fail, the
      // atom is queued for a whole-molecule setChirality call. A value of 0 never counts as
      // success for repetition purposes.
      value = (Integer)atom.getProperty(STEREO_ATOM_DELAYED);
      if (value != null) {
        int chirality = value;
        boolean success = StereoNumber.setChirality(m, atom, chirality);
        if (!success && uppercaseStereo(chirality) != -1) {
          success = StereoNumber.setChirality(m, atom, uppercaseStereo(chirality));
          if (!success) {
            if (globalChiralities == null) {
              globalChiralities = new HashMap<Integer, Integer>();
            }
            globalChiralities.put(m.indexOf(atom), chirality);
          }
        }
        if (success) {
          atom.removeProperty(STEREO_ATOM_DELAYED);
        }
        hadSuccess |= success && chirality != 0;
        hadFailure |= !success;
      } else {
        // Candidate chirality is tried on every marked atom. A success sets FOUND; a failure keeps
        // the first chirality value, and a different value later makes the state AMBIGUOUS.
        value = (Integer)atom.getProperty(STEREO_ATOM_CANDIDATE);
        if (value != null) {
          int chirality = value;
          if (StereoNumber.setChirality(m, atom, chirality)) {
            atom.removeProperty(STEREO_ATOM_CANDIDATE);
            chiralitySomewhere = FOUND;
            hadSuccess = true;
          } else if (chiralitySomewhere == NONE) {
            chiralitySomewhere = chirality;
          } else if (chiralitySomewhere != chirality) {
            chiralitySomewhere = AMBIGUOUS;
          }
        }
      }
    }
    // Sets all queued chiralities in one call, as together they may succeed where single ones
    // failed; on success their delayed properties are removed.
    if (globalChiralities != null) {
      boolean success = m.setChirality(globalChiralities);
      if (success) {
        for (Integer atom : globalChiralities.keySet()) {
          m.getAtom(atom).removeProperty(STEREO_ATOM_DELAYED);
        }
      }
      hadSuccess |= success;
      hadFailure |= !success;
    }
    if (hadSuccess && hadFailure) {
      return handleDelayedActions(m);
    }
    // With a pending candidate chirality, it is tried on every atom whose chirality is 3; finding
    // none counts as failure.
    switch (chiralitySomewhere) {
      case AMBIGUOUS:
        hadFailure = true;
        break;
      case FOUND:
      case NONE:
        break;
      default: {
        boolean found = false;
        for (MolAtom a : m.getAtomArray()) {
          if (m.getChirality(m.indexOf(a)) == 3 && StereoNumber.setChirality(m, a, chiralitySomewhere)) {
            found = true;
          }
        }
        hadFailure |= !found;
        break;
      }
    }
    // Unresolved stereo is fatal unless stereochemical ambiguity is allowed.
    if (hadFailure && !Ambiguity.stereochemistry.allow()) {
      throw new RuntimeException("Ambiguous stereodescriptor");
    }
    return m;
  }

  /**
   * Null when the atom has no double bond or more than one.
   */
  private MolBond getOnlyDoubleBond(MolAtom a) {
    MolBond res = null;
    for (MolBond b : a.getBondArray()) {
      if (b.getType() == 2) {
        if (res != null) {
          return null;
        }
        res = b;
      }
    }
    return res;
  }

  /**
   * Maps 32 to 8 and 64 to 16; any other value gives -1, meaning no retry.
   */
  private int uppercaseStereo(int chirality) {
    if (chirality == 32) {
      return 8;
    }
    if (chirality == 64) {
      return 16;
    }
    return -1;
  }

  public static void clearNumbering(Molecule res) {
    clearNumbering(res, false);
  }
  
  /**
   * Runs from the last atom to the first, so removing atom i does not shift atoms not yet visited.
   * In light mode only a "defHydro" alias survives. Full mode also resets radicals not marked
   * explicit, deletes order-9 attachment atoms (at most one bond allowed), fuses and bonds any
   * "addSub" CXSMILES fragment to atoms with implicit hydrogens, and clears extra labels and every
   * property except TEXTNOTES.
   */
  static void clearNumbering(Molecule res, boolean full) {
    int i = res.getAtomCount();
    while (--i >= 0) {
      MolAtom a = res.getAtom(i);
      if (full && a.getRadical() != 0 && !a.containsPropertyKey("explicitRadical")) {
        a.setRadical(0);
      }
      if (full && isAP(a)) {
        if (a.getBondCount() > 1) {
          throw new RuntimeException("Wrong connection to attachment point");
        }
        res.removeAtom(i);
        continue;
      }
      if (full) {
        String addSub = (String)a.getProperty("addSub");
        if (addSub != null && Util.getImplicitHcount(a) > 0) {
          Molecule m;
          try {
            m = Formats.importCxSmiles(addSub);
          } catch (MolFormatException e) {
            throw new RuntimeException(e);
          }
          res.fuse(m);
          res.add(new MolBond(a, m.getAtom(0)));
        }
      }
      if (!a.isPseudo()) {
        boolean defHydro = !full && a.getAliasstr() != null && a.getAliasstr().contains("defHydro");
        a.setAliasstr(defHydro ? "defHydro" : null);
      }
      if (full) {
        a.setExtraLabel(null);
      }
      if (full) {
        if (a.propertyCount() > 0) {
          Object notes = a.getProperty("TEXTNOTES");
          a.clearProperties();
          if (notes != null) {
            a.putProperty("TEXTNOTES", notes);
          }
        }
      }
    }
  }

  /**
   * Only attachment atoms of order 9 match, so order-1 attachments added by addExplicitRadical
   * survive cleanup.
   */
  public static boolean isAP(MolAtom a) {
    return a.getAtno() == 138 && a.getRgroupAttachmentPointOrder() == 9;
  }

  /**
   * Final cleanup of a finished molecule: atom and bond bookkeeping, the three molecule-level
   * keys, and all data S-groups are ungrouped.
   */
  static void clearAll(Molecule res) {
    clearNumbering(res, true);
    clearBondProperties(res);
    res.properties().set(GET_COMPLETE_STRUCTURE, null);
    res.properties().set(RADICAL_ATOM, null);
    res.properties().set(RADICAL_BOND, null);
    for (Sgroup g : res.getSgroupArray()) {
      if (g instanceof DataSgroup) {
        res.ungroupSgroup(g);
      }
    }
  }

  private static void clearBondProperties(Molecule res) {
    for (MolBond b : res.getBondArray()) {
      b.clearProperties();
    }
  }
  
  private void handleAlphaBeta() {
    if (numGreekLocants == null) {
      return;
    }
    for (Locant l : numGreekLocants.getLocantsList()) {
      handleAlphaBeta((SimpleLocant)l);
    }
  }

  /**
   * Only alpha and beta letters set a parity; it is applied only when the locant resolves to an
   * atom of this structure's molecule.
   */
  private void handleAlphaBeta(SimpleLocant l) {
    if (l.greekLetter != 'a' && l.greekLetter != 'b') {
      return;
    }
    int parity = computeParity(l.getValue(), l.greekLetter == 'a');
    if (parity != 0) {
      Molecule m = getMol();
      MolAtom atom = getAtom(l);
      if (atom != null) {
        int index = m.indexOf(atom);
        if (index != -1) {
          m.setParity(index, parity);
        }
      }
      return;
    }
  }

  /**
   * Computes the parity of an alpha or beta substituent.
   * 
   * @param value the atom number
   * @param alpha says whether this is alpha (or beta)
   * @return 0 if unknown, otherwise the parity (1 or 2)
   */
  private int computeParity(int value, boolean alpha) {
    // For example, alpha at 10 gives 2 and beta at 10 gives 1, while alpha at 3 gives 1. Positions
    // 1, 8, 13, 14 and anything above 17 give 0, and nothing is set.
    switch (value) {
      case 2:
        return alpha? 1 : 2;
      case 3:
        return alpha? 1 : 2;
      case 4:
        return alpha? 1 : 2;
      case 5:
        return alpha? 1 : 2;
      case 6:
        return alpha? 1 : 2;
      case 7:
        return alpha? 1 : 2;
      case 9:
        return alpha? 1 : 2;
      case 10:
        return alpha? 2 : 1;
      case 11:
        return alpha? 1 : 2;
      case 12:
        return alpha? 1 : 2;
      case 15:
        return alpha? 2 : 1;
      case 16:
        return alpha? 1 : 2;
      case 17:
        return alpha? 1 : 2;
    }
    return 0;
  }

  /**
   * Before bonding, a radical value of 2 on the incoming atom becomes 1, and any other value
   * becomes 0, so one radical is spent on the new bond.
   */
  public void addSimpleBond(Molecule m, MolAtom connectionPoint, MolAtom radical, int bondType) {
    prepareToConnection(connectionPoint);
    prepareToConnection(radical);

    if (radical.getRadical() == 2) {
      radical.setRadical(1);
    } else {
      radical.setRadical(0);
    }
    m.add(new MolBond(connectionPoint, radical, bondType));
  }

  /**
   * Only for cyclic structures with cis or trans. Collects acyclic single bonds from this
   * structure's own atoms to ring atoms with hydrogens; a third such bond aborts. Two bonds are
   * needed, or one when this is a substituent. The first bond gets the molecule's existing stereo
   * flag, or 16 marked relative; trans inverts it for the second. With one bond, the radical atom
   * is marked so the bond made to the parent gets the value later.
   */
  private void handleCisTransRing() {
    if (!isCis() && !isTrans()) {
      return;
    }
    if (!isCyclic()) {
      return;
    }
    Molecule m = getMol();
    MolBond b1 = null, b2 = null;
    for (MolAtom a : parentAtoms()) {
      for (MolBond b : a.getBondArray()) {
        if (b == b1 || b == b2) {
          continue;
        }
        if (!canBeChiralBond(m, b)) {
          continue;
        }
        if (b1 == null) {
          b1 = b;
        } else if (b2 == null) {
          b2 = b;
        } else {
          return;
        }
      }
    }
    if (b1 == null || (b2 == null && !isSubstituent())) {
      return;
    }
    int stereo = getCurrentStereoLigand(m);
    boolean isRelative = false;
    if (stereo == 0) {
      // relative
      stereo = 16;
      isRelative = true;
    }
    
    setUpDown(b1, stereo, isRelative);
    if (isTrans()) {
      stereo = invertUpDown(stereo);
    }

    if (b2 != null) {
      setUpDown(b2, stereo, isRelative);
    } else {
      attachData(m, getRadical(), STEREO_ATOM_SET_BOND_UP_DOWN, stereo);
    }
  }

  private boolean canBeChiralBond(Molecule m, MolBond b) {
    if (m.isRingBond(m.indexOf(b))) {
      return false;
    }
    if (b.getType() != 1) {
      return false;
    }
    MolAtom ringAtom;
    if (m.isAtomInRing(b.getAtom1())) {
      ringAtom = b.getAtom1();
    } else if (m.isAtomInRing(b.getAtom2())) {
      ringAtom = b.getAtom2();
    } else {
      return false;                                                    
    }
    if (Chem.getHCount(ringAtom) == 0) {
      return false;
    }
    return true;
  }
  /**
   * A relative assignment puts atom1 into stereo group type 2, number 1.
   */
  private void setUpDown(MolBond b, int stereo, boolean isRelative) {
    b.setFlags(stereo, 48);
    if (isRelative) {
      MolAtom atom1 = b.getAtom1();
      atom1.setStereoGroupType(2);
      atom1.setStereoGroupNumber(1);
    }
  }


  /**
   * A value with bit 0x10 becomes 32 and any other becomes 16; for example 16 gives 32 and 32
   * gives 16.
   */
  private static int invertUpDown(int stereo) {
    if ((stereo & 0x10) != 0) {
      return 32;
    } else {
      return 16;
    }
  }

  /**
   * Gives the molecule 2D coordinates when it has none, then returns the 0x30 stereo bits of the
   * last bond that has any, or 0.
   */
  private int getCurrentStereoLigand(Molecule m) {
    if (m.getDim() == 0) {
      Cleaner.clean(m, 2, null);
    }
    int i = m.getBondCount();
    while (--i >= 0) {
      MolBond b = m.getBond(i);
      int stereo = b.getFlags() & 0x30;
      if (stereo != 0) {
        return stereo;
      }
    }
    return 0;
  }
  
  /**
   * Clears the addition's numbering first so its locant aliases do not mix with the receiving
   * molecule's.
   */
  public static void fuseCleared(Molecule m, Molecule addition) {
    clearNumbering(addition);
    fuse(m, addition);
  }
  
  /**
   * Cleans whichever side has no coordinates to the other's dimension before fusing; more than
   * 10000 atoms afterwards is rejected.
   */
  static void fuse(Molecule m, Molecule addition) {
    if (m.getDim() == 0 && addition.getDim() > 0) {
      Cleaner.clean(m, addition.getDim(), null);
    } else if (addition.getDim() == 0 && m.getDim() > 0) {
      Cleaner.clean(addition, m.getDim(), null);
    }
    m.fuse(addition);
    if (m.getAtomCount() > 10000) {
      throw new RuntimeException("The structure is too large");
    }
  }
  
  /**
   * The atom must have exactly one bond; the parity of its neighbour is read before removal and
   * restored after, as removal can change it.
   */
  MolAtom removeAtom(MolAtom a) {
    Molecule m = getParentMol();
    assert a.getBondCount() == 1;

    MolAtom root = a.getLigand(0);
    int parity = m.getParity(m.indexOf(root));
    m.removeAtom(a);
    m.setParity(m.indexOf(root), parity);
    return root;
  }

  /**
   * Prints one line per node, each child indented two more spaces, with a "[null]" line for a null
   * child.
   */
  @Override
  public void display(String prefix, StringBuilder res) {
    res.append(prefix);
    if (spaceSeparated) res.append("' '");
    if (locantInParent != null) res.append(locantInParent).append('-');
    res.append(this);
    if (suffixes != null) {
      for (Suffix s : suffixes) {
        res.append(' ').append(s);
      }
    }
    String subPrefix = prefix + "  ";
    if (getStereos() != null) {
      res.append('\n').append(subPrefix).append(getStereos());
    }
    List<Hydro> hydros = getHydros();
    if (hydros != null) {
      res.append('\n').append(subPrefix).append(hydros);
    }
    if (substituents != null) {
      for (Str sub : substituents) {
        res.append('\n');
        if (sub == null) {
          res.append(subPrefix + "[null]");
          continue;
        }
        sub.display(subPrefix, res);
      }
    }
  }

  /**
   * "defEster" wins over "ester"; null when the locant map has neither.
   */
  public MolAtom getEsterificationPoint() {
    MolAtom a = getLocantMap().get("defEster");
    if (a != null) {
      return a;
    }
    a = getLocantMap().get("ester");
    if (a != null) {
      return a;
    }
    return null;
  }

  /**
   * Scans the whole current parent molecule for atoms with an exact "ester" keyword; the array may
   * be empty.
   */
  public MolAtom[] getParentEsterificationPoints() {
    ArrayList<MolAtom> res = new ArrayList<MolAtom>();
    for (MolAtom a : getParentMol().getAtomArray()) {
      if (hasKeyword(a, "ester")) {
        res.add(a);
      }
    }
    return res.toArray(new MolAtom[res.size()]);
  }

  /**
   * Falls back to scanning the generated molecule only when the parent molecule has no ester
   * points.
   */
  public MolAtom[] getAllEsterificationPoints() {
    MolAtom[] r = getParentEsterificationPoints();
    if (r.length > 0) {
      return r;
    }
    ArrayList<MolAtom> res = new ArrayList<MolAtom>();
    for (MolAtom a : getMol().getAtomArray()) {
      if (hasKeyword(a, "ester")) {
        res.add(a);
      }
    }
    return res.toArray(new MolAtom[res.size()]);
  }

  /**
   * For oxygen (8), ester points take priority; otherwise atoms of the given number with one
   * implicit hydrogen or charge -1.
   */
  public MolAtom[] getAllChalcogens(int atno) {
    if (atno == 8) {
      MolAtom[] r = getAllEsterificationPoints();
      if (r.length > 0) {
        return r;
      }
    }
    ArrayList<MolAtom> res = new ArrayList<MolAtom>();
    for (MolAtom a : getMol().getAtomArray()) {
      if (isOH(a, atno)) {
        res.add(a);
      }
    }
    return res.toArray(new MolAtom[res.size()]);
  }

  /**
   * Renames the keywords to ESTERIFIED, so the atom is no longer offered as a free ester point;
   * replaceKeyword also drops the locant map.
   */
  public void removeEsterificationPoint(MolAtom a) {
    replaceKeyword(a, "ester", "ESTERIFIED");
    replaceKeyword(a, "defEster", "ESTERIFIED");
  }

  /**
   * generating is set before generate runs, so nested getMol calls made during generation return
   * the partly built molecule instead of starting again. getCompleteStructure resets both flags
   * before a rebuild.
   */
  private boolean generating = false;

  private boolean generated = false;

  /**
   * Atom and bond counts taken right after createParentMolecule; parentAtoms and parentBonds
   * expose only that many leading entries of the current arrays.
   */
  private int numParentAtoms;

  private int numParentBonds;

  /**
   * Set when connect found no point for this child; generate retries such children with default
   * placements and throws if they still cannot attach.
   */
  private boolean dangling;

  /**
   * Property under which getAllAtoms stores the locant that chose an atom; checkLocant and
   * getConnectionPoint read it back.
   */
  private static final String SAVED_LOCANT = "locant";

  /**
   * A bond type meaning no bond; addBond then does nothing, as after a replacement merge. The
   * merge keys are atom properties consulted by merge.
   */
  public static final int NO_BOND = -1;
  static final String MERGE_WITH_O = "mergeWithO";
  public static final String MERGE_WITH_N = "mergeWithN";

  public int getNumParentAtoms() {
    return numParentAtoms;
  }
  
  public boolean isDangling() {
    return dangling;
  }

  /**
   * Creates the skeleton if needed, then runs generate only on the first call; generate itself
   * starts with getMol, which the generating flag turns into a plain return.
   */
  protected Molecule getMol() {
  	getParentMol();

    checkState(_mol);
    if (!generating) {
      generating = true;
      generate();
      generated = true;
    }
    checkState(_mol);
    return _mol;
  }

  public Molecule getMolPublic() {
    return getMol();
  }

  /**
   * Drops the molecule; the locant map is discarded only when it holds entries.
   */
  public void resetMol() {
    _mol = null;
    if (_locantMap != null && _locantMap.size() > 0) {
      _locantMap = null;
    }
  }

  protected void setMol(Molecule mol) {
    _mol = mol;
  }

  public Molecule getParentMol() {
    return getParentMol(false);
  }
  
  /**
   * With recreate, the locant map is also dropped and a new skeleton replaces the molecule; the
   * parent atom and bond counts are always refreshed.
   */
  public Molecule getParentMol(boolean recreate) {
    if (_mol != null && !recreate) {
      return _mol;
    }
    if (recreate) {
      _locantMap = null;
    }
    _mol = createParentMolecule();
    numParentAtoms = _mol.getAtomCount();
    numParentBonds = _mol.getBondCount();
    return _mol;
  }

  public abstract Molecule createParentMolecule();
  
  /**
   * Views over the arrays taken at call time, so atoms added later are not included.
   */
  public Iterable<MolAtom> parentAtoms() {
    return Arrays.asList(getParentMol().getAtomArray()).subList(0, numParentAtoms);
  }

  public Iterable<MolBond> parentBonds() {
    return Arrays.asList(getParentMol().getBondArray()).subList(0, numParentBonds);
  }

  /**
   * Main build sequence; its order ties modifier passes to the stage of the molecule they expect.
   */
  public void generate() {
    checkState(getMol());
    // A single leading locant with an unlocated radical becomes the radical's locant;
    // locantsBefore is then nulled, so later code must allow null.
    if (locantsBefore != null && locantsBefore.size() == 1 && radical != null && !radical.hasLocant()) {
      radical.setLocant(locantsBefore);
      locantsBefore = null;
    }
    
    modifiers.applyAll(this, 0);
    checkState(_mol);

    // A suffix leaves the list when its connect returns true, which here happens only for a
    // top-level ylene turned into a bond modifier.
    if (suffixes != null) {
      for (Iterator<Suffix> it = suffixes.iterator(); it.hasNext(); ) {
        Suffix suffix = it.next();
        if (suffix.connect(this)) {
          it.remove();
        }
      }
    }
    
    checkState(_mol);
    
    modifiers.applyAll(this, 1);
    checkState(_mol);
    
    handleRemainingHydro();
    // Children are placed in stages: default loc1/loc2 pairing, a sole unlocated child to an ester
    // point, each child's own connect, ester matching among dangling ones, then default roots.
    // Only if ambiguity allows does a looser placement run, after which any still dangling child
    // is fatal.
    if (substituents != null) {
      addDefaultConnectionPointPair(substituents);
      fixNoLocSubstituentToEster(false);

      for (Str s : substituents) {
        s.connectToParent(this);
        applyLocants(s.getLocantInParent());
      }
      fixNoLocSubstituentToEster(true);
      addDefaultConnectionPoints(substituents, false);
      boolean stillDangling = false;
      for (Str s : substituents) {
        if (s.dangling) {
          if (!Ambiguity.missingLocant.allow()) {
            throw new RuntimeException("Could not connect to " + this);
          }
          stillDangling = true;
        }
      }
      if (stillDangling) {
        addDefaultConnectionPoints(substituents, true);
        for (Str s : substituents) {
          if (s.dangling) {
            throw new RuntimeException("Could not connect to " + this);
          }
        }
      }
    }

    checkState(_mol);
    modifiers.applyAll(this, 2);
    if (lambdaValence != null) {
      lambdaValence.applyToParent(this);
    }
    
    checkState(_mol);
    applyStereo();
    
    // Locants of this structure's own attachment list that apply themselves are removed from it,
    // so checkToplevel later sees only the ones that did not.
    if (locantInParent != null) {
      for (Iterator<Locant> it = locantInParent.getLocantsList().iterator(); it.hasNext(); ) {
        Locant l = it.next();
        if (l.applyToParent(this)) {
          it.remove();
        }
      }
    }
    if (modifiers.getUnapplied().size() > 0) {
      throw new RuntimeException("Unapplied modifier:" + modifiers.getUnapplied());
    }
  }

  /**
   * Cis/trans on rings and alpha/beta run first. A stereo list of exactly R followed by S is left
   * alone.
   */
  protected void applyStereo() {
    handleCisTransRing();
    handleAlphaBeta();
    if (getStereos() == null) {
      return;
    }
    if (getStereos().size() == 2 && getStereos().getLocant(0).equals(StereoNumber.R) && getStereos().getLocant(1).equals(StereoNumber.S)) {
      return;
    }
    ArrayList<Locant> stereoLocants = getStereos().getLocantsList();
    for (int i = 0; i < stereoLocants.size(); i++) {
      Locant locant = stereoLocants.get(i);
      if (locant instanceof StereoNumber) {
        applyStereo((StereoNumber)locant);
      }
    }
  }

  /**
   * Bond descriptors go to a located double bond, or to an atom marker, or to every double bond as
   * candidates. A single-atom skeleton or an ylidene marks the atom; other non-cis/trans ones move
   * up to the parent. Endo/exo is refused unless ambiguity is allowed, D/L goes to changeStereo,
   * and atom descriptors go to the matched atom or to every skeleton atom as candidates.
   */
  private void applyStereo(StereoNumber stereo) {
    if (stereo.isBondStereo()) {
      MolBond bond = getBond(stereo);
      if (bond != null) {
        attachData(getMol(), bond, STEREO_BOND_DELAYED, stereo.getStereoFlag());
      } else {
        if (!stereo.isEmpty()) {
          MolAtom a = getAtom(stereo.getBasicLocant());
          if (a != null) {
            markAtomForBond(a, stereo);
            return;
          }
        }
        // Is empty or unknown
        List<MolBond> candidates = getStereoBondCandidates();
        if (!candidates.isEmpty()) {
          for (MolBond b : candidates) {
            attachData(getMol(), b, STEREO_BOND_CANDIDATE, stereo.getStereoFlag());
          }
        }
        if (getNumParentAtoms() == 1) {
          markAtomForBond(getMol().getAtom(0), stereo);
        } else if (hasSuffixName("ylidene")) {
          markAtomForBond(getRadical(), stereo);
        } else {
          // Polyen
          if (parent != null && !stereo.isCisOrTrans()) {
            parent.addStereo(stereo);
            return;
          }
          if (!Ambiguity.stereochemistry.allow()) {
            throw new RuntimeException("The stereo bond descriptor " + stereo + " could not be interpreted");
          }
        }
      }
    } else if (stereo.getStereoData() == 0x01 || stereo.getStereoData() == 0x02) {
      // endo/exo
      if (!Ambiguity.stereochemistry.allow()) {
        throw new RuntimeException("Unsupported endo/exo stereo-descriptor");
      }
    } else if (stereo.isDLconfiguration()) {
      this.changeStereo(_mol, stereo.getStereoData());
    } else {
      MolAtom a = getAtom(stereo);
      if (a == ambiguous) {
        if (!Ambiguity.stereochemistry.allow()) {
          throw new RuntimeException("Ambiguous chiral stereo-descriptor");
        }
      } else if (a == null) {
        for (MolAtom candidate : parentAtoms()) {
          attachData(getParentMol(), candidate, STEREO_ATOM_CANDIDATE, stereo.getChirality());
        }
      } else {
        attachData(getParentMol(), a, STEREO_ATOM_DELAYED, stereo.getChirality());
      }
    }
  }

  /**
   * Stores the descriptor's stereo data, not its flag, for handleDelayedActions to apply to the
   * atom's only double bond.
   */
  private void markAtomForBond(MolAtom atom, StereoNumber stereo) {
    attachData(getMol(), atom, STEREO_BOND_SINGLE_CANDIDATE, stereo.getStereoData());
  }
  
  /**
   * Atoms with chirality 3 are counted: candidate is -1 for none, the index for one, and -2 for
   * several. When configuration differs from getDefaultStereo, existing chiral atoms are reversed
   * together with their up/down markers; configuration 5 instead groups them as type 3, number 1.
   * Without chiral atoms, a single candidate gets the converted value; otherwise it throws unless
   * ambiguity is allowed.
   */
  private void changeStereo(Molecule mol, int configuration) {
    int defaultStereo = getDefaultStereo();
    boolean hasChiral = false;
    int candidate = -1;
    for (int i = 0; i < mol.getAtomCount(); ++i) {
      int chirality = mol.getChirality(i);
      if (chirality == 3) {
        if (candidate == -1) {
          candidate = i;
        } else {
          candidate = -2;
        }
      } else if ((chirality & 0x18) != 0) {
        hasChiral = true;
        if (configuration == 5) {
          mol.getAtom(i).setStereoGroupType(3);
          mol.getAtom(i).setStereoGroupNumber(1);
        } else if (configuration != defaultStereo) {
          mol.setChirality(i, Chem.reverseChirality(chirality));
          MolAtom a = mol.getAtom(i);
          Integer upDown = (Integer)a.getProperty(STEREO_ATOM_CHECK_BOND_UP_DOWN);
          if (upDown != null) {
            a.putProperty(STEREO_ATOM_CHECK_BOND_UP_DOWN, Chem.reverseUpDown(upDown));
          }
          upDown = (Integer)a.getProperty(STEREO_ATOM_SET_BOND_UP_DOWN);
          if (upDown != null) {
            a.putProperty(STEREO_ATOM_SET_BOND_UP_DOWN, Chem.reverseUpDown(upDown));
          }
        }
      }
    }
    if (hasChiral) {
      return;
    }
    if (candidate >= 0) {
      boolean success = mol.setChirality(candidate, stereoDLtoRS(configuration));
      if (success) {
        return;
      }
    }
    if (Ambiguity.stereochemistry.allow()) {
      return;
    }
    throw new RuntimeException("D/L modifier on non-chiral structure");
  }

  /**
   * Converts a D/L configuration to a chirality value.
   * @param configuration indicates the stereo configuration
   * @return the chirality value
   */
  private int stereoDLtoRS(int configuration) {
    // Configuration 3 gives 16, 4 gives 8 and 5 gives 3; anything else throws.
    switch (configuration) {
      case 3: {
        return 16;
      }
      case 4: {
        return 8;
      }
      case 5: {
        return 3;
      }
    }
    throw new RuntimeException("Unexpected stereo configuration: " + configuration);
  }

  /**
   * Only for explicit ester parents with at least two children. Any space-separated child aborts,
   * as does more than one unlocated child among those considered (only dangling ones when
   * danglingOnly). The single unlocated child, if its multiplier is at most 1, is bonded to the
   * esterification point and leaves the list.
   */
  private void fixNoLocSubstituentToEster(boolean danglingOnly) {
    if (substituentCount() <= 1 || !isEsterParent(true)) {
      return;
    }
    Str noLoc = null;
    for (Str s : substituents) {
      if (s.isSpaceSeparated()) {
        return;
      }
      if (danglingOnly && !s.isDangling()) {
        continue;
      }
      if (s.hasLocant()) {
        continue;
      }
      if (noLoc != null) {
        return;
      }
      noLoc = s;
    }
    if (noLoc == null) {
      return;
    }

    if (noLoc.multiple > 1) {
      return;
    }
    MolAtom ester = getEsterificationPoint();
    if (ester != null) {
      removeEsterificationPoint(ester);
      connect(noLoc, ester);
      substituents.remove(noLoc);
    }
  }
  /**
   * All dangling, unlocated, non-space children must share one name. They are bonded to the
   * possible roots only when the root count equals their count, or in the ambiguous retry; the
   * i-th child takes the i-th root. For example, two unlocated chloro children and a skeleton with
   * one CH2 give two roots, both on that carbon.
   */
  private void addDefaultConnectionPoints(List<Str> substituents, boolean allowAmbiguous) {
    ArrayList<Str> noLocs = new ArrayList<Str>();
    String subName = null;
    for (Str s : substituents) {
      if (s.isSpaceSeparated() || !s.dangling) {
        continue;
      }
      if (s.hasLocant()) {
        continue;
      }
      if (subName == null) {
        subName = s.getName();
      } else if (!subName.equals(s.getName())) {
        return;
      }
      noLocs.add(s);
    }
    if (noLocs.isEmpty()) {
      return;
    }
    MolAtom[] possibleRoots = getPossibleRoots();
    if (allowAmbiguous || possibleRoots.length == noLocs.size()) {
      int n = 0;
      for (Str s : noLocs) {
        connect(s, possibleRoots[n++]);
        substituents.remove(s);
      }
    }
  }

  /**
   * An atom is listed once per implicit hydrogen. Oxygen is listed once only for borate, or for a
   * peroxide oxygen with one hydrogen.
   */
  private MolAtom[] getPossibleRoots() {
    List<MolAtom> res = new ArrayList<MolAtom>();
    for (MolAtom a : parentAtoms()) {
      a.valenceCheck();
      if (a.getAtno() == 8) {
        if (is("borate") || (is("peroxide") && a.getImplicitHcount() == 1)) {
          res.add(a);
        }
        continue;
      }
      int i = Util.getImplicitHcount(a);
      while (--i >= 0) {
        res.add(a);
      }
    }
    return res.toArray(new MolAtom[res.size()]);
  }

  /**
   * Carbon atoms of the whole molecule are listed once per implicit hydrogen; one entry is removed
   * for each atom named by a hydro modifier. Fewer than two entries left is an error.
   */
  private MolAtom[] getPerLocations() {
    List<MolAtom> res = new ArrayList<MolAtom>();
    for (MolAtom a : getAllAtoms()) {
      a.valenceCheck();
      if (a.getAtno() == 6) {
        int i = Util.getImplicitHcount(a);
        while (--i >= 0) {
          res.add(a);
        }
      }
    }
    for (Hydro h : modifiers.getAll(Hydro.class)) {
      for (MolAtom a : getAtoms(h.getLocants())) {
	res.remove(a);
      }
    }
    if (res.size() < 2) {
      throw new RuntimeException("per without at least two locations");
    }
    return res.toArray(new MolAtom[res.size()]);
  }

  private MolAtom[] getAllAtoms() {
    return getMol().getAtomArray();
  }

  public void connectToParent(Str parent) {
    parent.connect(this);
  }
  
  /**
   * With no atom-adding suffix and exactly two unlocated, non-space children, the first gets loc1
   * and the second loc2 when the skeleton defines them; three or more leave all unlocated.
   */
  private void addDefaultConnectionPointPair(List<Str> substituents) {
    if (hasConnectableSuffixes()) {
      return;
    }
    Str noLoc1 = null;
    Str noLoc2 = null;
    for (Str s : substituents) {
      if (s.hasLocant() || s.isSpaceSeparated()) {
        continue;
      }
      if (noLoc1 == null) {
        noLoc1 = s;
      } else if (noLoc2 == null) {
        noLoc2 = s;
      } else {
        return;
      }
    }
    if (noLoc2 != null) {
      if (hasLoc12()) {
        noLoc1.setLocantInParent(SpecialLocant.loc1);
        noLoc2.setLocantInParent(SpecialLocant.loc2);
      }
    }
  }

  /**
   * Accepts loc1/loc2; otherwise falls back to the loc1A/loc2A markers, which need defaultLocant
   * ambiguity to be allowed.
   */
  private boolean hasLoc12() {
    MolAtom a1 = getLocantMap().get("loc1");
    MolAtom a2 = getLocantMap().get("loc2");
    if (a1 == null || a2 == null) {
      a1 = getLocantMap().get("loc1A");
      a2 = getLocantMap().get("loc2A");
      if (a2 == null || !Ambiguity.defaultLocant.allow()) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * True for any suffix of type other than 3 that is not a BondSuffix.
   */
  private boolean hasConnectableSuffixes() {
    if (suffixes == null) {
      return false;
    }
    for (Suffix s : suffixes) {
      if (s.getSuffixType() != 3 && !(s instanceof BondSuffix)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Hydro modifiers still unapplied have no locants and must all be hydro or all be dehydro; each
   * is marked applied. Dehydro without locants is an error, and one hydro on a pyridine-fused
   * component is left alone. Otherwise every skeleton atom is saturated, and the number changed
   * that still have hydrogens must lie between 1 and the hydro count. For example, one hydro
   * modifier that saturates two atoms throws.
   */
  private void handleRemainingHydro() {
    int noLocant = 0;
    Hydro noLocantHydro = null;
    for (Hydro hydro : modifiers.getUnapplied(Hydro.class)) {
      assert hydro.getLocants() == null;
      if (noLocantHydro == null) {
        noLocantHydro = hydro;
      } else if (hydro.isDehydro() != noLocantHydro.isDehydro()) {
        throw new RuntimeException("Dissimilar hydrogenation without locants");
      }
      ++noLocant;
      modifiers.hasBeenApplied(hydro);
    }
    if (noLocant > 0) {
      if (noLocantHydro.isDehydro()) {
        throw new RuntimeException("dehydro without locant");
      } 
      if (isHydropyridino(this, noLocant)) {
        // hydropyridino component
	return;
      }

      int done = 0;
      for (MolAtom a : parentAtoms()) {
        if (hydrogenize(a, 1) && Util.getImplicitHcount(a) > 0) {
          ++done;
        }
      }
      if (done > noLocant) {
        throw new RuntimeException("Partial hydrogenation without locants");
      }
      if (done == 0) {
        throw new RuntimeException("Unknown hydrogenation without locants");
      }
    }  
  }

  /**
   * True only for exactly one unlocated hydro on a fused structure whose single attached component
   * is named pyridin.
   */
  private boolean isHydropyridino(Str str, int noLocant) {
    if (noLocant != 1) {
      return false;
    }
    if (!(str instanceof FusedStr)) {
      return false;
    }
    FusedStr fused = (FusedStr)str;
    if (fused.getAttachedComponents().size() == 1 && ((Str)fused.getAttachedComponents().get(0)).is("pyridin")) {
      return true;
    }
    return false;
  }

  /**
   * Bonds to a terminal atom are left alone. A type 2 bond becomes single and counts its atoms
   * with hydrogens; a type 4 bond does the same, but the count is halved, so two such atoms give
   * 1.
   */
  private int hydrogenize(MolBond b) {
    MolAtom a1 = b.getAtom1();
    MolAtom a2 = b.getAtom2();
    if (a1.getBondCount() == 1 || a2.getBondCount() == 1) {
      return 0;
    }
    if (b.getType() == 2) {
      b.setType(1);
      int res = 0;
      if (Util.getImplicitHcount(a1) > 0) {
        ++res;
      }
      if (Util.getImplicitHcount(a2) > 0) {
        ++res;
      }
      return res;
    } else if (b.getType() == 4) {
      b.setType(1);
      int res = 0;
      if (Util.getImplicitHcount(a1) > 0) {
        ++res;
      }
      if (Util.getImplicitHcount(a2) > 0) {
        ++res;
      }
      return res / 2;
    }
    return 0;
  }

  /**
   * Returns true only for a top-level ylene, which becomes a double-bond modifier unless there are
   * two amine groups; pass 0 is re-run so the new modifier applies at once. Charged "ion" suffixes
   * add +1 or -1 to each connection point. Other suffixes are bonded at every point. A false
   * return keeps the suffix in the list.
   */
  public boolean connect(Suffix suffix) {
    if (suffix.is("ylene") && parent == null) {
      // A toplevel ylene becomes a double bond, unless there are two amine groups.
      Suffix amine = getSuffix("amine");
      if (amine == null || amine.getMultiplicity() != 2) {
        add(new BondSuffix("ylene", 2, suffix.getLocant(), 1));
        modifiers.applyAll(this, 0);
      }
      return true;
    }
    if (suffix.nothingToGenerate()) {
      return false;
    }
    MolAtom[] connectionPoints = getConnectionPoints(suffix); 
    if (connectionPoints == null) {
      return false;
    }
    if (suffix.is("ion")) {
      int charge;
      if (suffix.getValue().equals("+")) {
        charge = 1;
      } else if (suffix.getValue().equals("-")) {
        charge = -1;
      } else {
        return false;
      }
      for (MolAtom a : connectionPoints) {
        a.setCharge(a.getCharge() + charge);
      }
      return false;
    } else {
      for (MolAtom connectionPoint : connectionPoints) {
        suffix.connect(this, connectionPoint);
      }
    }
    return false;
  }

  /**
   * Attaches the structure of the given suffix to the connection point
   * and also handles attachment points.
   * @param suffix    The suffix.
   * @param connectionPoint The point of attachment to the structure.
   */
  public void connectSuffix(Suffix suffix, MolAtom connectionPoint) {
    // Default locants of the suffix fragment are registered before fusing, so its nitrogen gets an
    // N locant. After bonding, each order-9 attachment atom of the fragment is replaced by a
    // radical on its neighbour, and the first one becomes this structure's radical atom if no
    // radical suffix exists.
    Molecule sM = suffix.getCompleteStructure();
    MolAtom radical = suffix.getRadicalAtom();
    int bondType = suffix.getRadical(this);
    addDefaultLocantsFrom(sM, true);
    
    getParentMol().fuse(sM);
    

    addBond(connectionPoint, radical, bondType, suffix);
    if (connectionPoint != null) {
      connectionPoint.setRadical(0);
    }
    // Attachment points of the suffix become radicals
    for (MolAtom a : sM.getAtomArray()) {
      if (isAP(a)) {
        MolAtom root = a.getLigand(0);
        getMol().removeAtom(a);
        if (this.radical == null) {
          setRadical(root, 1);
        }
        root.setRadical(1);
        root.valenceCheck();
      }
    }
  }

  /**
   * Precedence: the suffix's own locants; then this structure's attachment locants when it is not
   * a substituent and their count equals the multiplicity, which they are then consumed for; then
   * loc1/loc2 for a multiplicity of 2. Separate fragments are just fused multiplicity times and
   * give null. Failing all that, the radical atom serves a single suffix, and otherwise each point
   * comes from the suffix's default.
   */
  public MolAtom[] getConnectionPoints(Suffix suffix) {
    LocantList locant = suffix.getLocant();
    MolAtom[] connectionPoints = null;
    if (locant.hasLocant()) {
      connectionPoints = getConnectionPoint(locant, suffix.isSpaceSeparated(), false, suffix);
    } else if (locantInParent != null && !isSubstituent() && hasLocants(locantInParent) && locantInParent.size() == suffix.getMultiplicity()) {
      connectionPoints = getConnectionPoint(locantInParent, suffix.isSpaceSeparated(), false, suffix);
      locantInParent = null;
    } else if (!locant.hasLocant() && suffix.getMultiplicity() == 2 && !suffix.isSeparateFragment()) {
      MolAtom loc1 = getLocantMap().get("loc1");
      if (loc1 != null) {
        MolAtom loc2 = getLocantMap().get("loc2");
        connectionPoints = new MolAtom[] {loc1, loc2};
      } else {
        loc1 = getLocantMap().get("loc1A");
        MolAtom loc2 = getLocantMap().get("loc2A");
        if (loc1 != null && loc2 != null && Ambiguity.defaultLocant.allow()) {
          connectionPoints = new MolAtom[] {loc1, loc2};
        }
      }
    }
    
    if (connectionPoints == null) {
      if (suffix.isSeparateFragment()) {
        int i = suffix.getMultiplicity();
        while (--i >= 0) {
          getParentMol().fuse(suffix.getCompleteStructure());
        }
        return null;
      }
      MolAtom radical = getRadical(getParentMol());
      if (radical != null && suffix.getMultiplicity() == 1) {
        connectionPoints = new MolAtom[] {radical};
      } else {
        connectionPoints = new MolAtom[suffix.getMultiplicity()];
        int i = connectionPoints.length;
        while (--i >= 0) {
          connectionPoints[i] = suffix.getDefaultSuffixPoint(this);
        }
      }
    }
    return connectionPoints;
  }

  /**
   * True when the atom has a double bond to oxygen.
   */
  public boolean hasKetone(MolAtom connectionPoint) {
    for (int b = 0; b < connectionPoint.getBondCount(); ++b) {
      MolBond bond = connectionPoint.getBond(b);
      if (bond.getType() == 2 && bond.getOtherAtom(connectionPoint).getAtno() == 8) {
        return true;
      }
    }
    return false;
  }
  
  /**
   * Tries "defSuf", then "def". Otherwise a multi-atom skeleton whose first atom has bonds uses
   * getAtom(null), which resolves through "defaultRadical" and then "1"; in all other cases atom
   * 0.
   */
  public MolAtom getDefaultSuffixPoint() {
    MolAtom res = getLocantMap().get("defSuf");
    if (res != null) {
      return res;
    }
    res = getLocantMap().get("def");
    if (res != null) {
      return res;
    }
    Molecule m = getParentMol();
    if (m.getAtomCount() != 1 && m.getAtom(0).getBondCount() != 0) {
      return getAtom((Locant)null);
    }
    return m.getAtom(0);
  }
  
  /**
   * A substituent-type suffix decides first. Then an "o" ending counts, except spiro and propio;
   * biphenyl never does; lastly "yl", "ylidene" or "oxy" endings. For example, "methyl" is true
   * and "spiro" false.
   */
  public boolean isSubstituent() {
    if (suffixes != null) {
      for (Suffix s : suffixes) {
        if (s.isSubstituentEnding()) {
          return true;
        }
      }
    }
    if (name.endsWith("o") && !name.equals("spiro") && !name.equals("propio")) {
      return true;
    }
    if (is("biphenyl")) {
      return false;
    }
    return name.endsWith("yl") || name.endsWith("ylidene") || name.endsWith("oxy");
  }

  public void setDefaultBondLocants(LocantList l, int multiplicity) {
  }

  /**
   * An empty descriptor needs exactly one double bond whose atoms both have valence above 2; two
   * such bonds throw, or give null when ambiguity is allowed. A located descriptor yields null
   * when its bond is missing or single.
   */
  private MolBond getBond(StereoNumber locant) {
    if (locant.empty) {
      MolBond res = null;
      Molecule m = getMol();
      for (MolBond bond : m.getBondArray()) {
        if (canBeCT(bond)) {
          if (res != null) {
            if (!Ambiguity.stereochemistry.allow()) {
              throw new RuntimeException("Ambiguous stereo bond");
            }
            return null;
          }
          res = bond;
        }
      }
      return res;
    }
    MolBond res = getBond(locant.getBasicLocant());
    if (res == null) {
      return null;
    }
    if (res.getType() == 1) {
      return null;
    }
    return res;
  }

  private List<MolBond> getStereoBondCandidates() {
    ArrayList<MolBond> res = new ArrayList<MolBond>();
    final Molecule m = getMol();
    for (MolBond bond : m.getBondArray()) {
      if (bond.getType() == 2) {
        res.add(bond);
      }
    }
    return res;
  }

  /**
   * A BondNumber with two locants means the bond between those atoms. A plain locant n means the
   * bond from atom n to atom n+1, so locant 3 gives the 3-4 bond; null when either atom is
   * missing.
   */
  public MolBond getBond(Locant locant) {
    if (locant instanceof BondNumber) {
      BondNumber b = (BondNumber)locant;
      Locant first = b.getFirstLocant();
      Locant second = b.getSecondLocant();
      if (second == null) {
	return getBond(first);
      }
      return getAtom(first).getBondTo(getAtom(second));
    }
    if (locant instanceof StereoNumber) {
      return getBond(((StereoNumber)locant).getLocant());
    }
    if (!(locant instanceof SimpleLocant)) {
      return null;
    }
    SimpleLocant l = (SimpleLocant)locant;
    // The bond from the locant to the next one
    Locant next = locant.clone();
    next.setValue(l.getValue() + 1);
    MolAtom a1 = getAtom(l, true);
    MolAtom a2 = getAtom(next, true);
    if (a1 != null && a2 != null) {
      MolBond res = a1.getBondTo(a2);
      return res;
    }
    return null;
  }

  /**
   * Separate parts are fused with no bond. A vinyl on a carbonate is bonded by its first two atoms
   * to the first two ester points. A glycol part needs an explicit radical. With no connection
   * point the part is marked dangling for generate to retry. The part's attachment locants are
   * hidden while it is built and bonded, so getConnectionPoints(Suffix) cannot use them for its
   * own suffixes, and then restored.
   */
  public void connect(Str part) {
    if (part.isSeparate()) {
      Molecule m = part.getCompleteStructure();
      fuseCleared(getParentMol(), m);
      return;
    }
    if (is("carbonate") && part.is("vinyl")) {
      MolAtom[] OHs = getParentEsterificationPoints();
      Molecule m = part.getCompleteStructure();
      fuseCleared(getParentMol(), m);
      addBond(OHs[0], m.getAtom(0), 1, part);
      addBond(OHs[1], m.getAtom(1), 1, part);
      removeEsterificationPoint(OHs[0]);
      removeEsterificationPoint(OHs[1]);
      return;
    }
    if (is("glycol") && !part.hasExplicitRadical()) {
      throw new RuntimeException("Unsupported glycol");
    }
    MolAtom[] connectionPoints = getConnectionPoints(part);
    if (connectionPoints == null) {
      part.dangling = true;
      return;
    }
    if (connectionPoints.length == 0) {
      throw new RuntimeException("No connection points in " + this);
    }
    LocantList savedLocantInParent = part.locantInParent;
    part.locantInParent = null;
    for (MolAtom connectionPoint : connectionPoints) {
      connect(part, connectionPoint);
    }
    part.locantInParent = savedLocantInParent;
    postConnect(part);
  }

  /**
   * A single unlocated iodo on a benzene with at most three children makes the iodine atom the
   * default connection point for later parts.
   */
  private void postConnect(Str substituent) {
    if (substituent.is("iodo") && substituent.multiple == 1 && !substituent.hasLocant() && is("benzene") && substituentCount() <= 3) {
      getLocantMap().put("defCon", substituent.getMol().getAtom(0));
    }
  }

  public boolean isParentOnly() {
    return false;
  }

  /**
   * Null-safe; each locant applies itself to this structure, and the results are ignored.
   */
  private void applyLocants(LocantList locants) {
    if (locants == null) {
      return;
    }
    for (Locant l : locants.getLocantsList()) {
      l.applyToParent(this);
    }
  }
  
  /**
   * Deoxy removes an oxygen: a non-oxygen point is replaced by a neighbouring OH, which must be a
   * singly bonded oxygen. One heteroatom child swaps the atom's element instead; other children
   * are errors. Without children the oxygen is deleted and its locant moves to the former
   * neighbour.
   */
  public void connect(Str part, MolAtom connectionPoint) {
    if (part.is("deoxy")) {
      if (connectionPoint.getAtno() != 8) {
        connectionPoint = getNeighbourOH(connectionPoint, 8);
      }
      if (connectionPoint == null || connectionPoint.getAtno() != 8 || connectionPoint.getBondCount() != 1) {
        throw new RuntimeException("Deoxy should refer to an oxygen atom");
      }
      if (part.substituents != null) {
        if (part.substituents.size() != 1) {
          throw new RuntimeException("Polysubstituted deoxy");
        }
        Str sub = part.substituents.get(0);
        if (sub instanceof HeteroAtomStr) {
          HeteroAtomStr h = (HeteroAtomStr)sub;
          changeAtom(connectionPoint, h);
        } else {
          throw new RuntimeException("Substituted deoxy");
        }
      } else {
        MolAtom root = connectionPoint.getLigand(0);
        removeAtom(connectionPoint);
        getLocantMap().put(getLocant(connectionPoint), root);
      }
      return;
    }
    // An oxido on sulfur has its value reset before its structure is built.
    if (connectionPoint.getAtno() == 16 && part.is("oxido")) {
      part.resetValue("O |^3:0|");
    }
    Molecule m = part.getCompleteStructure();
    // Without an explicit radical, a part on a sulfate joins as a separate fragment.
    if (is("sulfate") && !part.hasExplicitRadical()) {
      fuseCleared(getParentMol(), m);
      return;
    }

    // On an esterified point, a radical-less part with a hydroxy is merged into it, a nitrite's N+
    // neighbour first losing its charge. A cation is just fused.
    if (hasKeyword(connectionPoint, "ESTERIFIED")) {
      if (is("nitrite") && connectionPoint.getAtno() == 8 && connectionPoint.getCharge() == -1 && connectionPoint.getBondCount() == 1) {
        MolAtom ligand = connectionPoint.getLigand( 0 );
        if (ligand.getAtno() == 7 && ligand.getCharge() == 1){
          ligand.setCharge( 0 );
        }
      }
      if (!part.hasExplicitRadical()) {
        MolAtom OH = part.getHydroxy();
        if (OH != null) {
          fuseCleared(getParentMol(), m);
          mergeAtoms(connectionPoint, OH);
          if (OH.getCharge() == -1) {
            OH.setCharge(0);
          }
          return;
        }
      }
      if (part.isCation()) {
	fuseCleared(getParentMol(), m);
	return;
      }
    }

    // An acid part is joined by merging its ester point into this structure's OH at or next to the
    // point, clearing a -1 charge on the part's atom.
    if (part.isAcid() && !getName().endsWith("bis")) {
      MolAtom radical = part.getEsterificationPoint();
      MolAtom OH = getOHOrNeighbourOH(connectionPoint);
      if (radical != null && OH != null) {
        if (radical.getCharge() == -1) {
          radical.setCharge(0);
        }
        fuseCleared(getParentMol(), m);
        mergeAtoms(OH, radical);
        return;
      }
    }
    // With no radical atom, multi-radical parts get type 9 bonds to a complex metal. A
    // space-separated, unlocated part on a structure without explicit radical is fused unbonded.
    // Every other case is an error.
    MolAtom radical = getRadical(m);
    if (radical == null) {
      List<MolAtom> multiRadicals = getMultiRadicals(m);
      if (multiRadicals.isEmpty()) {
        if (part.spaceSeparated && !part.hasLocant() && !hasExplicitRadical()) {
          if (hasKeyword(connectionPoint, "ESTERIFIED") && connectionPoint.getCharge() < 0 && Util.charge(m) == 0) {
            connectionPoint.setCharge(0);
          }
          fuseCleared(getParentMol(), m);
          return;
        } else {
          throw new RuntimeException("No radical in " + part);
        }
      } else if (ElementStr.isComplexMetal(connectionPoint)) {
        fuseCleared(getParentMol(), m);
        for (MolAtom r : multiRadicals) {
          connectionPoint.setCharge( 0 );
          getParentMol().add(new MolBond(r, connectionPoint, 9));
        }
        return;
      }
      throw new RuntimeException("Coordinate bond to a non-metal");
    }
    int radicalBond = part.getRadicalBond();
    assert radicalBond == NO_BOND || radical != null: "Connecting "+part+" to "+this;
    checkLocant(connectionPoint, radical);

    // Thio, seleno and telluro replace an oxygen, the point itself or its first oxygen neighbour
    // found, by merging it with the radical; no new bond is then added.
    if (part.isReplacement()) {
      if (connectionPoint.getAtno() != 8) {
        int b = connectionPoint.getBondCount();
        while (--b >= 0) {
          MolAtom a;
          MolBond bond = connectionPoint.getBond(b);
          a = bond.getOtherAtom(connectionPoint);
          if (a.getAtno() != 8) {
            continue;
          }
          mergeAtoms(a, radical);
          radicalBond = NO_BOND;
          break; 
        }
      } else {
        mergeAtoms(connectionPoint, radical);
        radicalBond = NO_BOND;
      }
    }
    connect(m, connectionPoint, radical, radicalBond, part);
  }

  /**
   * The part's molecule is fused before its numbering is cleared, and bonded last.
   */
  void connect(Molecule m, MolAtom connectionPoint, MolAtom radical, int radicalBond, Str forPart) {
    fuse(getParentMol(), m);
    clearNumbering(m);
    addBond(connectionPoint, radical, radicalBond, forPart);
  }

  private boolean isCation() {
    return hasSuffixName("ium"); 
  }
  
  private List<MolAtom> getMultiRadicals(Molecule m) {
    List<MolAtom> res = new ArrayList<MolAtom>();
    for (MolAtom a : m.getAtomArray()) {
      if (hasKeyword(a, "multiRadical")) {
        res.add(a);
      }
    }
    return res;
  }

  /**
   * When the locant that chose the point expects a particular element, either the point or the
   * radical must have it.
   */
  private void checkLocant(MolAtom connectionPoint, MolAtom radical) {
    Locant l = (Locant)connectionPoint.getProperty(SAVED_LOCANT);
    if (l == null) {
      return;
    }
    int unmatchedAtno = l.getUnmatchedAtno();
    if (unmatchedAtno == -1) {
      return;
    }
    if (connectionPoint.getAtno() != unmatchedAtno && radical.getAtno() != unmatchedAtno) {
      throw new RuntimeException("Wrong atom locant: expected " + PeriodicSystem.getSymbol(unmatchedAtno) + ", was " + PeriodicSystem.getSymbol(connectionPoint.getAtno()));
    }
  }

  /**
   * Order: an "ol" locant, the first atom of an "ol" suffix, the first atom of a hydroxy child,
   * then the only oxygen in the parent molecule with one implicit hydrogen, null if there are
   * several.
   */
  MolAtom getHydroxy() {
    MolAtom a = getLocantMap().get("ol");
    if (a != null) {
      return a;
    }
    Suffix ol = getSuffix("ol");
    if (ol != null) {
      return ol.getMol().getAtom(0);
    }
    Str hydroxy = getSubstituent("hydroxy");
    if (hydroxy != null) {
      return  hydroxy.getMol().getAtom(0);
    }
    MolAtom res = null;
    for (MolAtom o : getParentMol().getAtomArray()) {
      if (o.getAtno() == 8 && Util.getImplicitHcount(o) == 1) {
        if (res != null) {
          return null;
        }
        res = o;
      }
    }
    return res;
  }

  List<MolAtom> getHydroxys() {
    List<MolAtom> res = new ArrayList<MolAtom>();
    for (MolAtom o : getMol().getAtomArray()) {
      if (o.getAtno() == 8 && Util.getImplicitHcount(o) == 1) {
        res.add(o);
      }
    }
    return res;
  }

  /**
   * Without attachment locants, a chain on a chain with an amine suffix attaches at the amine
   * atom, then the part's own hook is asked. A located space-separated part tries ester points
   * next to its locants. A Per locant uses every carbon hydrogen, and otherwise getConnectionPoint
   * decides.
   */
  public MolAtom[] getConnectionPoints(Str part) {
    if (part.locantInParent == null) {
      if (isChain() && part.isChain()) {
        Suffix s = getSuffix("amine");
        if (s != null) {
          return new MolAtom[] {s.getMol().getAtom(0)};
        }
      }
      MolAtom[] res = part.getConnectionPointInParent(this);
      if (res != null) { 
        return res;
      }
    }
    if (part.hasLocant() && part.isSpaceSeparated()) {
      MolAtom[] res = getEsterificationWithLocant(part);
      if (res != null) {
        return res;
      }
    }
    if (part.locantInParent != null && part.locantInParent.is(SimpleLocant.Per)) {
      return getPerLocations();
    }
    return getConnectionPoint(part.locantInParent, part.spaceSeparated, part.explicitSingle, part);
  }

  /**
   * Hook for parts that pick their own point in the parent; null defers to the parent's rules.
   */
  protected MolAtom[] getConnectionPointInParent(Str parent) {
    return null;
  }

  /**
   * Finds the ester connection points next to the locants of the given part
   * and marks them as esterified.
   */
  private MolAtom[] getEsterificationWithLocant(Str part) {
    // Cyclic parents and mustBeEster parts search two bonds away. A sulfur locant looks for sulfur
    // (16), anything else oxygen (8). A non-ester hit returns null unless mustBeEster is set.
    MolAtom[] res = getAllAtoms(part.getLocantInParent());
    for (int i = 0; i < res.length; i++) {
      MolAtom a = res[i];
      MolAtom oh = null;
      if (isCyclic() || part.mustBeEster) {
	oh = getNeighbourOHorCOH(a, getAtno(part.getLocantInParent()));
      } else {
	oh = getNeighbourOH(a, getAtno(part.getLocantInParent()));
      }
      if (hasKeyword(oh, "ester")
	  || hasKeyword(oh, "defEster")) {
	removeEsterificationPoint(oh);
      } else if (part.mustBeEster) {
	// this means that it may have been connected already,
	// but anyway, if it was, by chance then it's
	// expected that there will be enough leftovers
      } else {
	return null;
      }
      res[i] = oh;
    }
    return res;
  }

  private int getAtno(LocantList locant) {
    if (locant.is(AtomLocant.S)) {
      return 16;
    }
    return 8;
  }

  private boolean isReplacement() {
    return is("thio") || is("seleno") || is("telluro");
  }

  /**
   * Special cases come in order: no bond; errors for a missing point or an attachment atom;
   * hydrogen on phosphonate, or a cation on an esterified point, which gives a -1 charge instead
   * of a bond. For a double bond to carbon, a nitrogen onto a cationic carbon is lowered to
   * single; otherwise the carbon is saturated first. Then merges, hydrogen on phosphite, a proton
   * dropped, ester merges, and finally a plain bond.
   */
  public void addBond(MolAtom connectionPoint, MolAtom radical, int bondType, Part part) {
    if (bondType == NO_BOND) {
      return;
    }
    if (connectionPoint == null) {
      throw new RuntimeException("No connection point for " + part + " in " + this);
    }
    if (radical.getAtno() == 138) {
      throw new RuntimeException("Connection to rgroup attachment point");
    }
    final Molecule m = getParentMol();
    if (part.is("hydrogen") && is("phosphonate")) {
      m.removeAtom(radical);
      return;
    }
    if (radical.getCharge() == 1 && radical.getAtno() != 1 && !part.is("nitro")
	&& hasKeyword(connectionPoint, "ESTERIFIED")) {
      connectionPoint.setCharge(-1);
      return;
    }
    // From here the point counts as used, so it can no longer be offered as a free ester point.
    removeEsterificationPoint(connectionPoint);
    if (bondType == 2 && connectionPoint.getAtno() == 6) {
      if (UtilLegacy.isNitrogen(radical) && connectionPoint.getCharge() > 0) {
        bondType = 1;
      } else {
        hydrogenize(connectionPoint, 2);
      }
    }
    
    // Bond type 0 or a chain-merge keyword fuses the two atoms unless the point is in a ring,
    // where a single bond is used.
    if (bondType == 0 || hasKeyword(radical, "mergeWithChain")) {
      if (UtilLegacy.isRingAtom(connectionPoint)) {
        bondType = 1;
      } else {
        checkingMerge(radical, connectionPoint);
        return;
      }
    } else if (radical.containsPropertyKey("merge")) {
      if (connectionPoint.getAtno() == radical.getAtno()) {
	checkingMerge(radical, connectionPoint);
	return;
      }
    } else if (hasKeyword(connectionPoint, "mergeWithChain") && !UtilLegacy.isRingAtom(radical)) {
      checkingMerge(radical, connectionPoint);
      return;
    }

    if (part.is("hydrogen") && is("phosphite")) {
      m.removeAtom(radical);
      connectionPoint.getBond(0).setType(2);
      connectionPoint.setCharge(0);
      return;
    }
    if (radical.getAtno() == 1 && radical.getCharge() == 1) {
      m.removeAtom(radical);
      connectionPoint.setCharge(0);
      return;
    }

    if ( merge( radical, connectionPoint ) ) {
      mergeAtoms(connectionPoint, radical);
      radical.setCharge(0);
      return;
    }
    addSimpleBond(m, connectionPoint, radical, bondType);
  }

  /**
   * Only when the radical is locant "esterified" or the point is ESTERIFIED, and the point is
   * oxygen: merges with an oxygen, with an atom carrying MERGE_WITH_O, or with a nitrogen when the
   * point carries MERGE_WITH_N.
   */
  private boolean merge(MolAtom radical, MolAtom connectionPoint) {
    if (!"esterified".equals(getLocant(radical)) && !hasKeyword(connectionPoint, "ESTERIFIED")) {
      return false;
    }
    if ( connectionPoint.getAtno() != 8 ) {
      return false;
    } else if (radical.getAtno() == 8) {
      return true;
    } else if (radical.getProperty(MERGE_WITH_O) != null) {
      return true;
    } else if (radical.getAtno() == 7 && connectionPoint.getProperty(MERGE_WITH_N) != null) {
      return true;
    }
    return false;
  }

  /**
   * A -1 charge on an atom without hydrogens is cleared. An esterified nitrogen on a triple bond
   * to an atom with one other, single bond has both bonds made double.
   */
  private void prepareToConnection(MolAtom a) {
    if (a.getCharge() == -1 && Util.getImplicitHcount(a) == 0) {
      // radical has neighbours -- this charge should not count
      a.setCharge(0);
    }
    if (a.getAtno() == 7 && hasKeyword(a, "ESTERIFIED") && a.getBondCount() == 1) {
      MolBond b = a.getBond(0);
      MolAtom c = b.getOtherAtom(a);
      if (b.getType() == 3 && c.getBondCount() == 2) {
        for (int i = 0; i < 2; i++) {
          if (c.getBond(i) != b) {
            MolBond b2 = c.getBond(i);
            if (b2.getType() == 1) {
              b.setType(2);
              b2.setType(2);
            }
          }
        }
      }
    }
  }

  /**
   * True for an atom of the given number with one implicit hydrogen or a -1 charge.
   */
  public boolean isOH(MolAtom a, int atno) {
    return a.getAtno() == atno && (Util.getImplicitHcount(a) == 1 || a.getCharge() == -1);
  }
  
  public MolAtom getNeighbourOH(MolAtom a, int atno) {
    int i = a.getBondCount();
    while (--i >= 0) {
      MolAtom other = a.getLigand(i);
      if (isOH(other, atno)) {
        return other;
      }
    }
    return null;
  }

  /**
   * Checks each neighbour, then that neighbour's neighbours, returning the first match.
   */
  public MolAtom getNeighbourOHorCOH(MolAtom a, int atno) {
    int i = a.getBondCount();
    while (--i >= 0) {
      MolAtom other = a.getLigand(i);
      if (isOH(other, atno)) {
        return other;
      }
      other = getNeighbourOH(other, atno);
      if (other != null) {
	return other;
      }
    }
    return null;
  }

  public MolAtom getOHOrNeighbourOH(MolAtom a) {
    if (isOH(a, 8)) {
      return a;
    }
    int i = a.getBondCount();
    while (--i >= 0) {
      MolAtom other = a.getLigand(i);
      if (isOH(other, 8)) {
        return other;
      }
    }
    return null;
  }
  
  public MolAtom getNeighbourOxo(MolAtom a) {
    int i = a.getBondCount();
    while (--i >= 0) {
      MolAtom other = a.getLigand(i);
      if (other.getAtno() == 8 && a.getBondTo(other).getType() == 2) {
        return other;
      }
    }
    return null;
  }

  /**
   * Both atoms must be the same element. The radical is marked "merged" so remove(Suffix) keeps
   * it, and if it still had a radical, the point becomes this structure's radical atom when no
   * radical suffix exists.
   */
  private void checkingMerge(MolAtom radical, MolAtom connectionPoint) {
    if (connectionPoint.getAtno() != radical.getAtno()) {
      throw new RuntimeException("Heterogeneous merge");
    }
    radical.putProperty("merged", Boolean.TRUE);
    mergeAtoms(radical, connectionPoint);
    if (radical.getRadical() > 0 && this.radical == null) {
      setRadical(connectionPoint, 1);
    }
  }

  /**
   * Every bond of the old atom is recreated on the new one with the same flags, then the old atom
   * is removed. Locant entries of the old atom are re-registered on the new one; this only
   * replaces values of keys already in the map.
   */
  public void mergeAtoms(MolAtom oldAtom, MolAtom newAtom) {
    Molecule m = getParentMol();
    int b = oldAtom.getBondCount();
    while (--b >= 0) {
      MolBond bond = oldAtom.getBond(b);
      Util.addBond(m, new MolBond(bond.getOtherAtom(oldAtom), newAtom, bond.getFlags()));
    }
    m.removeAtom(oldAtom);
    if (_locantMap != null) {
      for (String loc : _locantMap.keySet()) {
        if (_locantMap.get(loc) == oldAtom) {
          registerLocant(newAtom, loc);
        }
      }
    }
  }

  /**
   * Lowers type 2 and type 4 bonds to single, except bonds to terminal atoms. A terminal atom is
   * skipped, as is an atom with at least two implicit hydrogens when count is 2. Returns whether
   * any bond changed.
   */
  boolean hydrogenize(MolAtom a, int count) {
    if (count == 2 && Util.getImplicitHcount(a) >= count) {
      return false;
    }
    if (a.getBondCount() == 1) {
      return false;
    }
    boolean doneSomething = false;
    int b = a.getBondCount();
    while (--b >= 0) {
      MolBond bond = a.getBond(b);
      if (bond.getOtherAtom(a).getBondCount() == 1) {
        continue;
      }
      if (bond.getType() == 4 || bond.getType() == 2) {
	bond.setType(1);
	doneSomething = true;
      }
    }
    return doneSomething;
  }

  /**
   * Explicit locants decide first. A space-separated part takes the ester point and possibly a
   * second one. For a non-ester parent with a defCon atom, that atom is used alone. Propane with
   * one chain child uses atom 2. Otherwise the default point, dropped when a saved locant is on it
   * for a space-separated non-acid, or when it cannot take a substituent, in which case a unique
   * equivalent point is sought.
   */
  private MolAtom[] getConnectionPoint(LocantList locant, boolean spaceSeparated, boolean mono, Token forPart) {
    if (locant != null && locant.getLocantsList() != null) {
      return getAllAtoms(locant, forPart);
    }
    if (spaceSeparated) {
      MolAtom a = getEsterificationPoint();
      if (a != null) {
        removeEsterificationPoint(a);
        if (!mono) {
          MolAtom b = duplicateEsterConnection(a);
          if (b != null) {
            removeEsterificationPoint(b);
            if (!isEsterParent(true)) {
              MolAtom defCon = findStrictlyDefaultConnectionPoint();
              if (defCon != null) {
                return new MolAtom[] {defCon};
              }
            }
            return new MolAtom[] {a, b};
          }
        }
        return new MolAtom[] {a};
      }
    }
    if (is("prop") && substituentCount() == 1 && forPart.isChain()) {
      return new MolAtom[] {getAtom(SimpleLocant.Two)};
    }
    MolAtom a = findDefaultConnectionPoint();
    if (a != null && a.getProperty(SAVED_LOCANT) != null && spaceSeparated && forPart != null && !forPart.isAcid()) {
      a = null;
    }
    if (!canSubstitute(a, false)) {
      a = getSomeConnectionPoint();
    }
    if (a != null) {
      return new MolAtom[] {a};
    }
    return null;
  }

  public boolean canSubstitute(MolAtom a, boolean prospective) {
    return canSubstitute(a, prospective, false);
  }
  
  /**
   * Ester-marked atoms are refused for prospective checks, as are "noCon" atoms and attachment
   * atoms. An atom below its maximum or standard valence accepts; at full valence only a complex
   * metal or an atom with implicit hydrogens does.
   */
  boolean canSubstitute(MolAtom a, boolean prospective, boolean onlyStandardValence) {
    if (a == null) {
      return false;
    }
    if (prospective && (Str.hasKeyword(a, "ester") || Str.hasKeyword(a, "defEster") || Str.hasKeyword(a, "ESTERIFIED"))) {
      return false;
    }
    if (a.containsPropertyKey("noCon")) {
      return false;
    }
    if (isAP(a)) {
      return false;
    }
    int max = onlyStandardValence ? Chem.standardValence(a.getAtno()) : Chem.maxValence(a.getAtno());
    if (a.getValence() < max) {
      return true;
    } else if (ElementStr.isComplexMetal(a)){
      return true;
    } else if (Util.getImplicitHcount(a) == 0) {
      return false;
    }
    return true;
  }

  /**
   * A second ester point is offered only with exactly one space-separated child, a name that is
   * not a glycol or sulfate, exactly one parent ester point, and the same element as the first.
   */
  protected MolAtom duplicateEsterConnection(MolAtom ester1) {
    if (spaceSeparatedSubstituents().size() != 1) {
      return null;
    }
    if (name.endsWith("glycol") || is("sulfate")) {
      return null;
    }
    MolAtom[] esters = getParentEsterificationPoints();
    if (esters.length != 1) {
      return null;
    }
    MolAtom ester2 = esters[0];
    if (ester1.getAtno() != ester2.getAtno()) {
      return null;
    }
    
    return ester2;
  }

  private ArrayList<Str> spaceSeparatedSubstituents() {
    ArrayList<Str> res = new ArrayList<Str>();
    if (substituents == null) {
      return res;
    }
    for (Str s : substituents) {
      if (s.spaceSeparated) {
        res.add(s);
      }
    }
    return res;
  }

  /**
   * An empty candidate list gives null, since allEquivalent is false for no atoms.
   */
  private MolAtom getSomeConnectionPoint() {
    List<MolAtom> candidates = getPossibleConnectionPoints();
    if (allEquivalent(candidates)) {
      return candidates.get(0);
    }
    return null;
  }
  
  /**
   * With a parent, a candidate equal to the radical atom means the choice matters, so false is
   * returned.
   */
  private boolean allEquivalent(List<MolAtom> candidates) {
    if (candidates.size() == 1) {
      return true;
    }
    Molecule m = getParentMol();
    if (hasParent()) {
      setRadical();
      MolAtom radical = Str.getRadical(getParentMol());
      for (MolAtom a : candidates) {
        if (a == radical) {
          return false;
        }
      }
    }
    return allEquivalent(m, candidates);
  }

  /**
   * All atoms must share one graph invariant from Util.getGraphInvariants; false for an empty
   * list.
   */
  static boolean allEquivalent(Molecule m, List<MolAtom> atoms) {
    if (atoms.size() == 0) {
      return false;
    }
    if (atoms.size() == 1) {
      return true;
    }
    int[] grinv = Util.getGraphInvariants(m);
    int uniqueInv = -1;
    for (MolAtom a : atoms) {
      int inv = grinv[m.indexOf(a)];
      if (uniqueInv == -1) {
	uniqueInv = inv;
      } else if (inv != uniqueInv) {
	return false;
      }
    }
    return true;
  }
  
  private List<MolAtom> getPossibleConnectionPoints() {
    ArrayList<MolAtom> res = new ArrayList<MolAtom>();
    for (MolAtom a : parentAtoms()) {
      if (canSubstitute(a, true)) {
        res.add(a);
      }
    }
    return res;
  }

  /**
   * The atom with more implicit hydrogens wins, ties go to a2, and a null side yields the other.
   */
  private MolAtom betterConnectionPoint(MolAtom a1, MolAtom a2) {
    if (a2 == null) {
      return a1;
    }
    if (a1 == null) {
      return a2;
    }
    if (Util.getImplicitHcount(a1) > Util.getImplicitHcount(a2)) {
      return a1;
    }
    return a2;
  }
  
  /**
   * Without locants, every parent atom is returned only when desiredNumber equals the parent's
   * atom count; otherwise null.
   */
  MolAtom[] getAllAtoms(LocantList locants, int desiredNumber) {
    if (locants != null && locants.hasLocant()) {
      return getAllAtoms(locants);
    }
    if (desiredNumber == getParentMol().getAtomCount()) {
      return getParentMol().getAtomArray();
    }
    return null;
  }

  MolAtom[] getAllAtoms(LocantList locants) {
    return getAllAtoms(locants, null);
  }
  
  /**
   * The Per marker returns every atom. Each other locant must resolve, or an exception names it;
   * the chosen atom remembers its locant under SAVED_LOCANT.
   */
  MolAtom[] getAllAtoms(LocantList locants, Token forPart) {
    if (locants.is(SimpleLocant.Per)) {
      return getAllAtoms();
    }
    MolAtom[] res = new MolAtom[locants.getLocantsList().size()];
    int n = 0;
    for (Locant l : locants.getLocantsList()) {
      MolAtom a = getAtom(l, true, forPart);
      if (a == null) {
        throw new RuntimeException("Could not find locant " +l + " in " + this);
      }
      a.putProperty(SAVED_LOCANT, l);
      res[n++] = a;
    }
    return res;
  }

  private MolAtom findStrictlyDefaultConnectionPoint() {
    return getLocantMap().get("defCon");
  }
  /**
   * Order: "defCon", then "defConA" only when defaultLocant ambiguity is allowed, then "def".
   */
  private MolAtom findDefaultConnectionPoint() {
    MolAtom res = findStrictlyDefaultConnectionPoint();
    if (res != null) {
      return res;
    }
    res = getLocantMap().get("defConA");
    if (res != null && Ambiguity.defaultLocant.allow()) {
      return res;
    }
    res = getLocantMap().get("def");
    if (res != null) {
      return res;
    }
    return null;
  }

  /** The reference to a Molecule used for this structure (if has). */
  private Molecule _mol;

  /**
   * Maps locant names to atoms.
   */
  private HashMap<String, MolAtom> _locantMap;

  /**
   * Built on first use: a single-atom skeleton gets "defCon", every atom's alias locants are
   * registered, and default "def", "ester" and N locants are added. Registration runs from the
   * last atom to the first, so if two atoms share a locant, the lower-indexed one is kept.
   */
  public HashMap<String, MolAtom> getLocantMap() {
    if (_locantMap == null) {
      _locantMap = new HashMap<String, MolAtom>();
      final Molecule m = getParentMol();
      if (m.getAtomCount() == 1) {
        _locantMap.put("defCon", m.getAtom(0));
      }
      int i = m.getAtomCount();
      while (--i >= 0) {
        final MolAtom a = m.getAtom(i);
        registerLocants(a);
      }
      addDefaultLocantsFrom(m, false);
    }
    return _locantMap;
  }

  /**
   * An atom without alias is given "ester" when it is the OH or analogue of a COOH in a name
   * ending " acid" or "ic"; otherwise it is skipped. Comma-separated aliases register every part.
   */
  void registerLocants(MolAtom a) {
    String locantList = getLocant(a);
    if (locantList == null) {
      if ((!name.endsWith(" acid") && !name.endsWith("ic")) || !Util.isOHOrAnalogInCOOH(a)) {
        return;
      }
      setLocant(a, "ester");
      locantList = "ester";
    }
    String[] locants = TextUtils.split(locantList, ',');
    for (String locant : locants) {
      registerLocant(a, locant);
    }
  }

  void registerLocant(MolAtom a, String locant) {
    _locantMap.put(locant, a);
  }

  /** Primes appended to the next N locant. */
  String          Nprimes          = "";

  /**
   * Structure this one was added to; substituent lookups by Greek letter fall back on it.
   */
  Str                 parent = null;

  public LocantList nonStdValence = new LocantList();

  /**
   * A single-atom parent molecule gets "def" if it has no alias. In the parent (suffix false), the
   * N locant is set only when there is exactly one nitrogen. In a suffix every nitrogen counts,
   * except named ones when there are several, and each takes "N" plus the growing prime string.
   * For example, two one-nitrogen amine suffixes give "N" and then "N'".
   */
  public void addDefaultLocantsFrom(Molecule m, boolean suffix) {
    if (m.getAtomCount() == 1 && !suffix) {
      MolAtom a = m.getAtom(0);
      if (getLocant(a) == null) {
        setLocant(a, "def");
      }
    }
    int nitrogenCount = 0;
    int i = m.getAtomCount();
    while (--i >= 0) {
      if (m.getAtom(i).getAtno() == 7) {
        nitrogenCount++;
      }
    }
    i = m.getAtomCount();
    while (--i >= 0) {
      MolAtom a = m.getAtom(i);
      String locant = getLocant(a);

      if (hasKeyword(a, "ester")) {
        getLocantMap().put("ester", a);
      }
      if (suffix && hasKeyword(a, "defaultRadical")) {
        getLocantMap().put("defaultRadical", a);
      }
      if (suffix && hasKeyword(a, "multiRadical")) {
        getLocantMap().put("multiRadical", null);
      }
      if (suffix && locant != null && nitrogenCount > 1) {
        continue;
      }
      if (a.getAtno() != 7 || (!suffix && nitrogenCount != 1)) {
        continue;
      }
      final String loc = "N" + Nprimes;
      if (suffix) {
        Nprimes += "'";
      }
      getLocantMap().put(loc, a);
    }
  }

  /** Returns the COMMA-SEPARATED list of atom locants. */
  public static String getLocant(MolAtom a) {
    return a.getAliasstr();
  }
  
  public String[] getLocants(MolAtom a) {
    return TextUtils.split(getLocant(a), ',');
  }
  
  /**
   * Writing the alias also re-indexes the map: old entries for this atom are removed and its new
   * locants registered.
   */
  public void setLocant(MolAtom a, String locant) {
    a.setAliasstr(locant);
    if (_locantMap != null) {
      Iterator<Map.Entry<String, MolAtom>> entries = _locantMap.entrySet().iterator();
      while (entries.hasNext()) {
	Map.Entry<String, MolAtom> entry = entries.next();
	if (entry.getValue() == a) { 
	  entries.remove();
	}
      }
      registerLocants(a);
    }
  }
  
  /**
   * Appends to an existing alias with a comma, so the atom keeps all its locants.
   */
  public void addLocant(MolAtom a, String locant) {
    String currentLocant = getLocant(a);
    if (currentLocant != null) {
      locant = currentLocant + "," + locant;
    }
    setLocant(a, locant);
  }

  /**
   * Entries are null for unresolved locants.
   */
  public MolAtom[] getAtoms(LocantList l) {
    MolAtom[] res = new MolAtom[l.size()];
    int n = 0;
    for (Locant loc : l.getLocantsList()) {
      res[n++] = getAtom(loc);
    }
    return res;
  }

  final MolAtom getAtom(LocantList l) {
    return getAtom(l, false);
  }

  /**
   * Only a single locant is allowed; a longer list throws.
   */
  protected MolAtom getAtom(LocantList l, boolean canRemovePrimes) {
    if (l.size() > 1) {
      throw new RuntimeException("Multiple locants unexpected");
    }
    return getAtom(l.getSingleLocant(), canRemovePrimes);
  }

  public boolean hasLocantForSubstituent(Locant l) {
    return hasLocant(l, true);
  }
  
  @Override
  public final boolean hasLocant(Locant l) {
    return hasLocant(l, true);
  }
  
  public boolean hasLocant(Locant l, boolean strictGreek) {
    return l.hasLocant(this, strictGreek);
  }

  /**
   * Sentinel compared by identity to tell an ambiguous chiral match from none.
   */
  private static final MolAtom ambiguous = new MolAtom(0);

  /**
   * An empty descriptor takes the parent's atoms with chirality 3. None gives null; one or all
   * graph-equivalent gives the first; otherwise the ambiguous sentinel.
   */
  public MolAtom getAtom(StereoNumber locant) {
    if (!locant.empty) {
      return getAtom(locant.getBasicLocant());
    }

    ArrayList<MolAtom> candidates = new ArrayList<MolAtom>();
    for (MolAtom a : parentAtoms()) {
      boolean canBecomeChiral = canBecomeChiral(a);
      if (!canBecomeChiral) {
        continue;
      }
      candidates.add(a);
    }
    if (candidates.size() == 0) {
      return null;
    }
    if (allEquivalent(getParentMol(), candidates)) {
      return candidates.get(0);
    }
    return ambiguous;
  }

  private boolean canBecomeChiral(MolAtom a) {
    Molecule m = getMol();
    int index = m.indexOf(a);
    return m.getChirality(index) == 3;
  }

  /**
   * Requires a double bond whose two atoms both have valence above 2.
   */
  private boolean canBeCT(MolBond b) {
    if (b.getType() != 2) {
      return false;
    }
    if (b.getAtom1().getValence() <= 2 || b.getAtom2().getValence() <= 2) {
        return false;
    }
    return true;
  }

  public final MolAtom getAtom(Locant l) {
    return getAtom(l, false, false);
  }

  public final MolAtom getAtom(Locant l, boolean canRemovePrimes) {
    return getAtom(l, canRemovePrimes, null);
  }

  /**
   * For substituents, a primed locant that finds nothing is retried without its primes.
   */
  public final MolAtom getAtom(Locant l, boolean canRemovePrimes, Token forPart) {
    MolAtom res = getAtom(l, false, false, forPart);
    if (canRemovePrimes && res == null && isSubstituent() && l.getPrimes() != 0) {
      res = getAtom(l.withoutPrimes(), false, forPart);
    }
    return res;
  }
  
  public final MolAtom getAtom(Locant l, boolean strictGreek, boolean testing) {
    return getAtom(l, strictGreek, testing, null);
  }

  /**
   * Lookup order: this structure's core, then each suffix other than forPart, then the locant's
   * own harder search, then Greek letters here, then Greek letters in the parent.
   */
  public MolAtom getAtom(Locant l, boolean strictGreek, boolean testing, Token forPart) {
    MolAtom res = getAtomInCore(l);
    if (res != null) {
      return res;
    }
    if (suffixes != null) {
      for (Suffix s : suffixes) {
        res = s.getLocantFromParent(l);
        if (res != null && s != forPart) {
          return res;
        }
      }
    }
    if (l != null) {
      res = l.getAtomHarder(this);
      if (res != null) {
        return res;
      }
    }
    res = getAtomGreek(l, strictGreek, testing);
    if (res != null) {
      return res;
    }
    if (parent != null) {
      res = parent.getAtomGreek(l, strictGreek, testing);
      if (res != null) {
        return res;
      }
    }
    return null;
  }

  /**
   * Primed Greek letters give null, as do cyclic structures in strict mode. The letter is turned
   * into a number through UtilLegacy.greekLetterToNumbering and moved one position further when
   * shiftGreekLocants says so.
   */
  private MolAtom getAtomGreek(Locant l, boolean strict, boolean testing) {
    if (l != null && l.isGreekLetter()) {
      if (l.getPrimes() != 0) {
	return null;
      }
      if (strict && isCyclic()) {
	return null;
      }
      Locant asNumber = new SimpleLocant(UtilLegacy.greekLetterToNumbering(l.getValue()));
      asNumber.setPrimes(l.getPrimes());
      if (shiftGreekLocants()) {
	asNumber.setValue(asNumber.getValue() + 1);
      }
      return getAtom(asNumber, false, testing);
    }
    return null;
  }

  /**
   * Among cyclic structures only piperidine and pyridine shift. Acyclic ones shift for acids,
   * acyl, nitrile, aldehyde or "al" endings, or when atom 1 has no implicit hydrogens.
   */
  boolean shiftGreekLocants() {
    if (isCyclic()) {
      if (is("piperidine") || is("pyridine")) {
	return true;
      }
      return false;
    }
    if (isAcid()) {
      return true;
    }
    if (getSuffix("oyl") != null || getSuffix("ionyl") != null || getSuffix("nitrile") != null) {
      return true;
    }
    if (hasSuffixName("aldehyde") || hasSuffixName("al")) {
      return true;
    } 
    MolAtom one = getAtom(SimpleLocant.One);
    if (one != null && Util.getImplicitHcount(one) == 0) {
      return true;
    }
    return false;
  }

  /**
   * A null locant means the default attachment atom: "defaultRadical", then locant "1".
   */
  public MolAtom getAtomInCore(Locant l) {
    if (l != null) {
      return l.getAtom(this);
    }
    MolAtom res = getLocantMap().get("defaultRadical");
    if (res != null) {
      return res;
    }
    res = getLocantMap().get("1");
    if (res != null) {
      return res;
    }
    return null;
  }

  /**
   * Leaves an existing radical atom alone. Otherwise order: a located radical suffix, whose atom
   * must be in this molecule; a located ylene, only under a parent; leading locants;
   * "defaultRadical" unless only multi-radicals exist; an order-9 attachment atom, removed; "def";
   * atom 1; "defCon". A space-separated part without explicit radical rejects an atom that cannot
   * take a substituent.
   */
  public void setRadical() {
    final Molecule m = getMol();
    if (getRadical(m) != null) {
      // already
      return;
    }
    if (radical != null) {
      m.properties().setObject(RADICAL_BOND, radical.getRadical());
      if (radical.hasLocant()) {
        MolAtom radicalAtom = getAtom(radical.getLocant(), true);
        if (radicalAtom.getParent() != m) {
          throw new RuntimeException("Radical not in own structure");
        }
        m.properties().setObject(RADICAL_ATOM, radicalAtom);
        return;
      }
    }
    Suffix ylene = getSuffix("ylene");
    if ( ylene != null ) {
      if ( parent == null ) {
	throw new RuntimeException("Ethylene and such not yet implemented");
      }

      m.properties().setObject( RADICAL_BOND, 2 );
      if ( ylene.hasLocant() ) {
	m.properties().setObject( RADICAL_ATOM, getAtom(ylene.getLocant()) );
	return;
      }
    }
    if (locantsBefore != null && locantsBefore.hasLocant()) {
      m.properties().setObject(RADICAL_ATOM, getAtom(locantsBefore));
      if (m.properties().getObject(RADICAL_BOND) == null) {
        m.properties().setObject(RADICAL_BOND, 1);
      }
      return;
    }
    MolAtom a = getLocantMap().get("defaultRadical");
    if (a == null && getLocantMap().containsKey("multiRadical")) {
      return;
    }
    if (a == null) {
      for (MolAtom candidate : m.getAtomArray()) {
        if (isAP(candidate)) {
          a = candidate.getLigand(0);
          m.removeAtom(candidate);
          break;
        }
      }
    }
    if (a == null) {
      a = getLocantMap().get("def");
    }
    if (a == null) {
      a = getAtom(SimpleLocant.One);
      if (a == null) {
        a = getLocantMap().get("defCon");
      }
      if (spaceSeparated && !hasExplicitRadical()) {
        if (!canSubstitute(a, true, true)) {
          a = null;
        }
      }
    }
    m.properties().setObject( RADICAL_ATOM, a );
    if (m.properties().getObject(RADICAL_BOND) == null) {
      int value;
      // A radical value of 6 becomes a double bond and 3 a triple bond, and the atom's radical is
      // then cleared; other values keep bond order 1.
      if (a != null && a.getRadical() == 6) {
        value = 2;
        a.setRadical(0);
        a.setValenceProp(-1);
      } else if (a != null && a.getRadical() == 3) {
        value = 3;
        a.setRadical(0);
        a.setValenceProp(-1);
      } else {
        value = 1;
      }
      
      m.properties().setObject(RADICAL_BOND, value);
    }
  }
  /**
   * Sets the radical atom and the bond type used when this
   * structure is connected to another one.
   * @param atomInParent the radical atom
   * @param bondType the bond type
   */
  public void setRadical(MolAtom atomInParent, int bondType) {
    getParentMol().properties().setObject(RADICAL_ATOM, atomInParent);
    getParentMol().properties().setObject(RADICAL_BOND, bondType);
  }
  
  public void setRadicalBond(int type) {
    final Molecule m = getMol();
    m.properties().setObject(RADICAL_BOND, type);
  }
  
  /**
   * Requires RADICAL_BOND to have been stored, since the Integer is unboxed.
   */
  int getRadicalBond() {
    return (Integer)getMol().properties().getObject(RADICAL_BOND);
  }
  
  private void connect(Molecule part) {
    getMol().fuse(part);
  }

  /**
   * Replaces the key as a substring of the whole alias, then drops the locant map so it is rebuilt
   * from the new aliases.
   */
  public void replaceKeyword(MolAtom a, String key, String newKey) {
    String loc = getLocant(a);
    if (loc != null && loc.contains(key)) {
      setLocant(a, getLocant(a).replace(key, newKey));
      _locantMap = null;
    }
  }

  /**
   * Null-safe; matches only a complete comma-separated element, so "defEster" does not match
   * "ester".
   */
  public static boolean hasKeyword(MolAtom a, String key) {
    if (a == null) {
      return false;
    }
    String locant = getLocant(a);
    if (locant == null) {
      return false;
    }
    String[] locants = TextUtils.split(locant, ',');
    for (String l : locants) {
      if (l.equals(key)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds the molecule as CXSMILES, "[]" when none is built, and "[exn]" when export fails.
   */
  public String toStringWithStructure() {
    String repr;
    if (_mol == null) {
      repr = "[]";
    } else {
      try {
	repr = _mol.toFormat("cxsmiles");
      } catch (Exception e) {
	repr = "[exn]";
      }
    }
    return super.toString() + " " + repr;
  }

  /**
   * True for an "ate" name or an "oate"/"ionate" suffix, including the name-ending shortcut of
   * hasSuffixName.
   */
  boolean isEster() {
    if (getName().endsWith("ate")) {
      return true;
    }
    if (hasSuffixName("oate") || hasSuffixName("ionate")) {
      return true;
    }
    return false;
  }

  public Str getParent() {
    return parent;
  }

  public void setParent(Str parent) {
    this.parent = parent;
  }

  public boolean hasParent() {
    return parent != null;
  }

  public LocantList getLocantInParent() {
    return locantInParent;
  }

  public int hydroCount() {
    return getHydros().size();
  }

  public List<Hydro> getHydros() {
    return modifiers.getAll(Hydro.class);
  }

  public void removeLocant(int i) {
    locantInParent.removeLocant(i);
  }

  public boolean isSeparate() {
    return false;
  }

  public boolean isSeparateFragment() {
    if (is("hemihydrate") || is("perchlorate")) {
      return true;
    }
    return false;
  }

  public boolean isPossiblySeparateFragment() {
    return false;
  }

  @Override
  public boolean cannotBeParent() {
    return isSeparateFragment();
  }

  protected void changeAtom(MolAtom atom, int atno) {
    atom.setAtno(atno);
    atom.setImplicitHcount(0);
  }

  protected void changeAtom(MolAtom atom, HeteroAtomStr into) {
    changeAtom(atom, into.getAtno());
    if (into.getCharge() != 0) {
      atom.setCharge(into.getCharge());
    }
  }

  /**
   * Only a one-character value, and only for a lonely atom, is taken in by renaming and re-valuing
   * an existing "ol" suffix.
   */
  public boolean consumeAtom(Str atom, boolean lonely) {
    String a = atom.getValue();
    if (a.length() != 1) {
      return false;
    }
    if (lonely) {
      Suffix ol = getSuffix("ol");
      if (ol != null) {
	ol.setName(atom.getName() + "ol");
	ol.setValue(a);
	return true;
      }
    }
    return false;
  }
  public boolean consume(LocantList locants, int mul) {
    return false;
  }

  public boolean consumeBracketedLocants(LocantList locants) {
    return false;
  }
  private boolean modified = false;

  public void markAsModified() {
    modified = true;
  }

  /**
   * Any substituent or suffix list, even emptied, counts as a modification; otherwise only
   * markAsModified does.
   */
  @Override
  public boolean isModified() {
    if (substituents == null && suffixes == null) {
      return modified;
    }
    return true;
  }

  public boolean isSimpleEther() {
    return false;
  }

  /**
   * Looks at the whole current parent molecule, while the next method sees only the original
   * skeleton bonds; both give null for no double bond or several.
   */
  public MolBond getSingleDoubleBond() {
    MolBond res = null;
    for (MolBond b : getParentMol().getBondArray()) {
      if (b.getType() == 2) {
        if (res != null) {
          return null;
        }
        res = b;
      }
    }
    return res;
  }

  public MolBond getSingleDoubleBondParent() {
    MolBond res = null;
    for (MolBond b : parentBonds()) {
      if (b.getType() != 2) {
        continue;
      }
      if (res == null) {
        res = b;
      } else {
        return null;
      }
    }
    return res;
  }

  /**
   * Counts one per suffix plus each child's multiplicity; for example two suffixes and a child
   * with multiplicity 3 give 5.
   */
  int getConnectionCount() {
    int res = 0;
    if (suffixes != null) {
      res += suffixes.size();
    }
    if (substituents != null) {
      for (Str s : substituents) {
        res += s.multiplicity;
      }
    }
    return res;
  }

  /**
   * changeStereo reverses existing chirality when the requested configuration differs from this
   * value.
   */
  int getDefaultStereo() {
    return 0;
  }

  public boolean isMultipliedStructure() {
    return endsWith("bis");
  }

  @Override
  public Str toStructure() {
    return this;
  }
  
  @Override
  public Str asStructure() {
    return this;
  }
  
  @Override
  public final Str getStructureMaybeInBrackets() {
    return asStructure();
  }
  
  public boolean isDetachedSubstituent() {
    return false;
  }

  public boolean isSubstituentOrSeparate() {
    return false;
  }

  /**
   * True for an end2 locant, an ylidene ending or an imino name.
   */
  public boolean connectsTwiceToParent() {
    if (hasLocant(SpecialLocant.end2)) {
      return true;
    }
    if (hasSuffixName("ylidene") || is("imino")) {
      return true;
    }
    return false;
  }

  /**
   * Null when no atom of that element can take a substituent at standard valence, or when more
   * than one can.
   */
  public MolAtom getSingleSubsituable(int atno) {
    MolAtom candidate = null;
    for (MolAtom a : getAllAtoms()) {
      if (a.getAtno() == atno && canSubstitute(a, true, true)) {
        if (candidate != null) {
          return null;
        }
        candidate = a;
      }
    }
    return candidate;
  }
}
