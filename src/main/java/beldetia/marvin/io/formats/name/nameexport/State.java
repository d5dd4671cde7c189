package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import java.util.HashMap;
import java.util.Map;

/**
 * Thread-local naming state.
 * Other objects may read state information from here instead of
 * passing it from caller to called functions.
*/
class State {
  /**
   * State is per thread, and getState returns null on a thread where nothing was set, so
   * getOptions fails there.
   */
  public static void setState(State newState) {
    state.set(newState);
  }
  /**
   * Replaces any earlier state on this thread with a fresh one.
   */
  static void setStateWithOptions(S2NOptions options) {
    state.set(new State(options));
  }

  static State getState() {return state.get();}
  static S2NOptions getOptions() {return getState().options;}

  State(S2NOptions options) {
    this.options = options;
  }

  /**
   * Each thread sees only its own State.
   */
  private static final ThreadLocal<State> state = new ThreadLocal<State>();

  /**
   * If <code>true</code>, only numbering is generated.
   * By default = <code>false</code>.
   */
  boolean numberingOnly = false;

  boolean fusedNumberingOnly = false;

  /**
   * The molecule that was passed in before a submolecule was selected.
   */
  Molecule globalMolecule;

  /**
   * Maps atoms to their atoms in the original molecule.
   */
  HashMap<MolAtom, MolAtom> originalAtoms = new HashMap<MolAtom, MolAtom>();

  /**
   * Relative stereo markers for particular stereocenters.
   */
  Map<Integer, String> relativeStereoMarkers;

  /**
   * Racemic stereo markers for particular stereocenters.
   */
  Map<Integer, String> racemicStereoMarkers;

  /**
   * This class contains information about topological equivalence
   * and configurational stereocenters.
   */
  TopologyAnalyser topologyAnalyser;

  boolean foreignCall = false;

  /** Store status of bonds after perception. */
  final Map<MolBond, Integer> bondStereo = new HashMap<MolBond, Integer>();
  
  /** Atropisomeric stereo information by atom. */
  Map<MolAtom, Integer> atropStereo = null;

  /**
   * The options are fixed when the state is created.
   */
  final S2NOptions options;

}
