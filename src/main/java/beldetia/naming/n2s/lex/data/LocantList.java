/*
 * Holds the ordered locants of one locant group and keeps a single numbering type for the whole
 * group. The first locant accepted sets that type, and removing the last locant resets it.
 * tryAddLocant is the strict path and rejects a locant of another type. addLocant first reshapes
 * the incoming locant or the stored ones: simple locants become bond numbers or stereo numbers,
 * and a simple locant plus a stereo number merge into one stereo number over a complex locant. It
 * then hands the result to tryAddLocant. The type also sets the separator in toString, and the
 * first simple locant sets the ortho/meta/para flag.
 */
package beldetia.naming.n2s.lex.data;

import beldetia.naming.n2s.NameImportException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LocantList extends Token {

    /**
     * Codes kept in type; getLocantType maps each locant class to one of them, and toString picks
     * its separator from them.
     */
    public static final int NOT_SET = -1;
    public static final int RING_NUMBERING = 0;
    public static final int BOND_NUMBERING = 1;
    public static final int SIMPLE_LOCANTS = 12;
    public static final int COMPLEX_LOCANTS = 3;
    public static final int ION_NUMBERING = 4;

//  value also 12 for endo exo L
//  ComplexLocant separated by :
    private int type = NOT_SET;
    private ArrayList<Locant> locantList;

    /**
     * Looks only at the first locant; an empty list gives false because getLocant returns null
     * there.
     */
    public boolean isStereo() {
        return (getLocant(0) instanceof StereoNumber);
    }

    public boolean isStereoDL() {
        return isStereo() && ((StereoNumber) getLocant(0)).isDLconfiguration();
    }

    /**
     * True only when the first locant is a stereo number that is not cis/trans or has no atom
     * locant; an empty list or a leading non-stereo locant gives false.
     */
    public boolean isNotSubstituentLocant() {
        Locant loc1 = getLocant(0);
        if (loc1 instanceof StereoNumber) {
            StereoNumber sn = (StereoNumber) loc1;
            if (!sn.isCisOrTrans() || !sn.hasLocant()) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only for a list of exactly one simple locant that is a Greek letter.
     */
    public boolean isGreek() {
        SimpleLocant l = this.getSimpleLocant();
        return l != null && l.isGreekLetter();
    }

    /**
     * Set by setOrthoMetaPara from the first simple locant added to an empty list, or copied by
     * tryAddLocant(LocantList) when this list is empty.
     */
    boolean isOrthoMetaPara = false;

    public boolean isOrthoMetaPara() {
        return isOrthoMetaPara;
    }

    /**
     * Expands only when two locants are expected and this list is one ortho/meta/para locant, e.g.
     * a lone ortho 2 becomes 1,2 in a copy; every other case returns this same instance.
     */
    public LocantList expandOMP(int expectedSize) {
        if (expectedSize != 2) {
            return this;
        }
        if (isOrthoMetaPara() && size() == 1) {
            // Works on a copy so this list keeps its single locant.
            LocantList res = clone();
            res.locantList.add(0, new SimpleLocant(1));
            return res;
        }
        return this;
    }

    public LocantList() {
        super("[LocantList]");
        type = NOT_SET;
        locantList = new ArrayList<>();
    }

    @Override
    public LocantList clone() {
        LocantList res = new LocantList();
        for (Locant l : locantList) {
            res.tryAddLocant(l.clone());
        }
        return res;
    }

    public boolean hasLocant() {
        return locantList.size() > 0;
    }

    @Override
    public int getLocantListType() {
        return type;
    }

    /**
     * Returns the backing list itself, so changes made through it skip the type checks.
     */
    public ArrayList<Locant> getLocantsList() {
        return locantList;
    }

    /**
     * Returns null rather than throwing for an index past the end.
     */
    public Locant getLocant(int index) {
        if (locantList.size() > index) {
            return locantList.get(index);
        }
        return null;
    }

    /**
     * Removing the only remaining locant resets the type, so the next locant may be of any type;
     * an index past the end returns null.
     */
    public Locant removeLocant(int index) {
        if (locantList.size() > index) {
            if (locantList.size() == 1) {
                type = NOT_SET;
            }
            return locantList.remove(index);
        }
        return null;
    }

    /**
     * The steps below run in order, and each sees the type and contents left by the one before.
     */
    public void addLocant(Locant locant) {
        // Runs before any reshaping so an ortho/meta/para simple locant still counts when it is
        // the first one.
        setOrthoMetaPara(locant);
        // In a bond-numbered list a plain simple locant is wrapped so it matches the list type.
        if (getLocantListType() == BOND_NUMBERING && locant instanceof SimpleLocant) {
            locant = new BondNumber((SimpleLocant) locant);
        }
        // The first bond number arriving in a simple list converts the whole list: the type
        // switches and each earlier locant is cast to SimpleLocant and wrapped.
        if (getLocantListType() == SIMPLE_LOCANTS && locant instanceof BondNumber) {
            type = BOND_NUMBERING;
            ArrayList<Locant> oldList = locantList;
            locantList = new ArrayList<>();
            for (Locant old : oldList) {
                locantList.add(new BondNumber((SimpleLocant) old));
            }
        }
        // Once the list starts with a stereo number, an incoming locant is turned into one when
        // toStereoNumber allows; otherwise an incoming stereo number makes convertToStereo try to
        // convert the stored locants.
        if (getLocantListType() == SIMPLE_LOCANTS && isStereo()) {
            StereoNumber sn = locant.toStereoNumber();
            if (sn != null) {
                locant = sn;
            }
        } else if (getLocantListType() == SIMPLE_LOCANTS && locant instanceof StereoNumber) {
            convertToStereo();
        }

        // A stored simple locant followed by a stereo number merge into one stereo number over the
        // complex locant of both positions, e.g. 1 then a stereo number on 2 become one entry on 1
        // and 2; endo/exo data throws after the list was cleared.
        if (locantList.size() == 1 && locant instanceof StereoNumber && locantList.get(0) instanceof SimpleLocant) {
            StereoNumber stereo = (StereoNumber) locant;
            SimpleLocant prev = (SimpleLocant) locantList.get(0);
            Locant complex = new ComplexLocant(prev, (SimpleLocant) stereo.getLocant());
            locantList.clear();
            // stereo data 1 and 2 are the endo/exo descriptors
            if (stereo.getStereoData() == 1
                    || stereo.getStereoData() == 2) {
                throw new RuntimeException("Unsupported endo/exo case");
            }
            locant = new StereoNumber(complex, stereo.getStereoData());
        }

        // Whatever remains after reshaping must still match the list type, else
        // NameImportException is raised.
        if (!tryAddLocant(locant)) {
            throw new NameImportException("Invalid locant: " + locant);
        }
    }

    /**
     * All-or-nothing: the first pass checks that each locant converts, and only then does the
     * second pass replace them, so one failure leaves the list as it was.
     */
    private boolean convertToStereo() {
        for (Locant l : getLocantsList()) {
            if (l.toStereoNumber() == null) {
                return false;
            }
        }
        for (int i = 0; i < size(); i++) {
            locantList.set(i, locantList.get(i).toStereoNumber());
        }
        return true;
    }

    /**
     * The local type shadows the field; the field is set only while unset, and a locant whose
     * class maps to NOT_SET is never added.
     */
    public boolean tryAddLocant(Locant locant) {
        int type = getLocantType(locant);
        setOrthoMetaPara(locant);
        if (this.type == NOT_SET) {
            this.type = type;
        }

        if (this.type != NOT_SET && this.type == type) {
            locantList.add(locant);
            return true;
        }
        return false;
    }

    /**
     * A null list counts as success; both types must match after an unset one is adopted, and the
     * other list's locant objects are added by reference.
     */
    public boolean tryAddLocant(LocantList list) {
        if (list == null) {
            return true;
        }

        if (locantList.isEmpty()) {
            isOrthoMetaPara = list.isOrthoMetaPara;
        }

        if (type == NOT_SET) {
            type = list.type;
        }
        if (type != list.type) {
            return false;
        }
        locantList.addAll(list.locantList);
        return true;
    }

    /**
     * Inserts at the front with no type check and no ortho/meta/para update.
     */
    public void addFirstLocant(Locant locant) {
        locantList.add(0, locant);
    }

    private void setOrthoMetaPara(Locant locant) {
        if (locantList.isEmpty() && locant instanceof SimpleLocant) {
            isOrthoMetaPara = ((SimpleLocant) locant).isOrthoMetaPara();
        }
    }

    public void setParentIndex(int parentIndex) {
        for (int i = 0; i < locantList.size(); i++) {
            locantList.get(i).setParent(parentIndex);
        }
    }

    /**
     * Ring, bond, complex and ion numbers are matched by exact class; the simple group uses
     * instanceof and includes stereo numbers, which is why they can sit in simple lists.
     */
    private static int getLocantType(Locant locant) {
        if (locant.getClass() == RingNumber.class) {
            return RING_NUMBERING;
        } else if (locant.getClass() == BondNumber.class) {
            return BOND_NUMBERING;
        } else if (locant instanceof SimpleLocant
                || locant instanceof AtomLocant
                || locant instanceof LambdaValence
                || locant == SimpleLocant.Per
                || locant instanceof SpecialLocant
                || locant instanceof StereoNumber) // endo, exo, L-locant ...
        {
            return SIMPLE_LOCANTS;
        } else if (locant.getClass() == ComplexLocant.class) {
            return COMPLEX_LOCANTS;
        } else if (locant.getClass() == IonNumber.class) {
            return ION_NUMBERING;
        } else {
            return NOT_SET;
        }
    }

    public int size() {
        return locantList == null ? 0 : locantList.size();
    }
    /**
     * Zero means unbracketed; toString wraps the joined text only when openBracket is set.
     */
    private char openBracket = 0;
    private char closeBracket = 0;

    public void setBrackets(char open, char close) {
        openBracket = open;
        closeBracket = close;
    }

    public boolean isUnbracketed() {
        return openBracket == 0;
    }

    @Override
    public String toString() {
        // Ring locants join with dots, complex ones with colons; an ion-numbered list keeps the
        // default comma, and an unset type gives an empty string even when brackets are set.
        String stringValue = "";
        char separator = ',';
        switch (type) {
            case NOT_SET:
                return "";
            case RING_NUMBERING:
                separator = '.';
                break;
            case SIMPLE_LOCANTS:
            case BOND_NUMBERING:
                separator = ',';
                break;
            case COMPLEX_LOCANTS:
                separator = ':';
                break;
        }
        for (int i = 0; i < locantList.size(); i++) {
            if (i > 0) {
                stringValue += separator;
            }
            stringValue += locantList.get(i).toString();
        }
        if (openBracket != 0) {
            stringValue = openBracket + stringValue + closeBracket;
        }
        return stringValue;
    }

    @Override
    public String getValue() {
        return toString();
    }

    @Override
    public String getTypeInString() {
        switch (type) {
            case NOT_SET:
                return "NOT_SET";
            case RING_NUMBERING:
                return "RING_NUMBERING";
            case BOND_NUMBERING:
                return "BOND_NUMBERING";
            case COMPLEX_LOCANTS:
                return "COMPLEX_LOCANTS";
            case ION_NUMBERING:
                return "ION_NUMBERING";
            case SIMPLE_LOCANTS:
                return "SIMPLE_LOCANTS";
            default:
                return "ERROR " + type;
        }
    }

    public boolean contains(Locant locant) {
        return locantList.contains(locant);
    }

    public boolean containsAll(LocantList locantList) {
        return this.locantList.containsAll(locantList.locantList);
    }

    /**
     * Holds only for a simple-type list of exactly one locant equal to the shared Alpha constant;
     * isBeta and isGamma follow the same rule.
     */
    public boolean isAlpha() {
        if (type == SIMPLE_LOCANTS && size() == 1) {
            return getLocant(0).equals(SimpleLocant.Alpha);
        }
        return false;
    }

    public boolean isBeta() {
        if (type == SIMPLE_LOCANTS && size() == 1) {
            return getLocant(0).equals(SimpleLocant.Beta);
        }
        return false;
    }

    public boolean isGamma() {
        if (type == SIMPLE_LOCANTS && size() == 1) {
            return getLocant(0).equals(SimpleLocant.Gamma);
        }
        return false;
    }

    public boolean hasCis() {
        for (Locant l : locantList) {
            if (l.isCis()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasTrans() {
        for (Locant l : locantList) {
            if (l.isTrans()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A lone ortho/meta/para locant is not counted as single here.
     */
    public boolean isSingleLocant() {
        return locantList.size() == 1 && !isOrthoMetaPara;
    }

    /**
     * Yields -42 when the list is not exactly one simple locant.
     */
    public int getSimpleLocantValue() {
        SimpleLocant l = getSimpleLocant();
        if (l != null) {
            return l.getValue();
        }
        return -42;
    }

    public Locant getSingleLocant() {
        if (locantList.size() != 1) {
            return null;
        }
        Locant l = locantList.get(0);
        return l;
    }

    /** return the single SimpleLocant or null */
    public SimpleLocant getSimpleLocant() {
        Locant l = getSingleLocant();
        if (l instanceof SimpleLocant) {
            return (SimpleLocant) l;
        }
        return null;
    }

    /**
     * Results of tryAddLocant are ignored, so a locant whose type differs from the first one is
     * left out of the new list.
     */
    public static LocantList create(Locant... locants) {
        LocantList res = new LocantList();
        for (Locant locant : locants) {
            res.tryAddLocant(locant);
        }
        return res;
    }

    public static LocantList simpleList(int... locants) {
        LocantList res = new LocantList();
        for (int locant : locants) {
            res.tryAddLocant(new SimpleLocant(locant));
        }
        return res;
    }

    public static LocantList simpleList(Locant l) {
        LocantList res = new LocantList();
        res.tryAddLocant(l);
        return res;
    }

    public boolean isAllNumGreek() {
        for (Locant l : locantList) {
            if (!l.isNumGreekLocant()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sorts in place by ascending getSortOrder; Collections.sort is stable, so equal orders keep
     * their input order.
     */
    public static void sort(ArrayList<Locant> locants) {
        Collections.sort(locants, new Comparator<Locant>() {
            @Override
            public int compare(Locant o1, Locant o2) {
                int res = o1.getSortOrder() - o2.getSortOrder();
                return res;
            }
        });
    }

    /**
     * Called on the given locant, so a list without exactly one locant compares against null and
     * gives false.
     */
    public boolean is(Locant l) {
        return l.equals(getSingleLocant());
    }

    /**
     * Replaces the last element with no type check; an empty list throws
     * IndexOutOfBoundsException.
     */
    public void changeLastLocant(Locant locant) {
        locantList.set(locantList.size() - 1, locant);
    }

    // adds list of atom locants to stereolocants
    public boolean addLocantsToStereo(LocantList locants) {
        if (locants.size() != size()) {
            return false;
        }
        for (Locant l : getLocantsList()) {
            if (!((StereoNumber) l).isEmpty()) {
                return false;
            }
        }
        for (Locant l : locants.getLocantsList()) {
            if (!(l instanceof SimpleLocant)) {
                return false;
            }
        }
        for (int i = size(); --i >= 0;) {
            StereoNumber s = (StereoNumber) getLocant(i);
            locantList.set(i, s.withLocant((SimpleLocant) locants.getLocant(i)));
        }
        return true;
    }

    /**
     * Strips primes from the clones only, leaving this list's locants untouched.
     */
    public LocantList withoutPrimes() {
        LocantList res = clone();
        for (Locant l : res.getLocantsList()) {
            l.removePrimes();
        }
        return res;
    }

    /**
     * An empty list reports no empty locant.
     */
    public boolean hasEmptyLocant() {
        if (size() == 0) {
            return false;
        }
        for (Locant l : getLocantsList()) {
            if (l.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    public boolean hasEZStereo() {
        for (Locant l : getLocantsList()) {
            if (l.isEZStereo()) {
                return true;
            }
        }
        return false;
    }
}
