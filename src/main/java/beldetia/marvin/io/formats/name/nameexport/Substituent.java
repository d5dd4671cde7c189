/*
 * Holds one substituent part with its locant and the modifiers of the part it hangs on, and
 * decides how its name is written: whether it is bracketed, and a rewrite for detached names. The
 * comparator orders substituents detached first, then those with a locant, then alphabetically by
 * that name; getSortedRoots uses it to list roots in naming order.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.common.util.IntVector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

class Substituent {

    Part part;
    int root;
    boolean hasRoot;

    String extraLocant;
    Modifiers parentModifiers;

    Substituent(Part part, Modifiers parentModifiers, int root, boolean hasRoot, String extraLocant) {
        this.part = part;
        this.parentModifiers = parentModifiers;
        // A root of -899 counts as no locant (see hasLocant).
        this.root = root;
        this.hasRoot = hasRoot;
        if (extraLocant != null) {
            // Interned so equal locants share one instance.
            this.extraLocant = extraLocant == "" ? null : extraLocant.intern();        	
        }
    }

    boolean toRemove = false;
    
    Part parent() {
        return parentModifiers.part;
    }

    String getName() {
        String name = part.getPrefixName();
        // Brackets need all of: the part allows them, the parent parenthesizes substituents, the
        // substituent is attached or has a non-negative root with a name starting with a digit,
        // needsParen agrees, and the name does not end in a hyphen.
        if (!part.noBrackets() && parent().parenthesizeSubstituents() &&
            (!isDetached() || root >= 0 && Character.isDigit(name.charAt(0)))
            &&
            needsParen(name) && name.charAt(name.length() - 1) != '-') {
            name = Util.parenthesize(name);
        }
        if (isDetached()) {
            name = rewriteDetached(name);
        }
        return name;
    }

    private boolean needsParen(String name) {
        // With minimized brackets a complex part is bracketed unless it lacks a locant on a
        // non-amine parent; otherwise a hyphen triggers brackets only when locants will be shown.
        if (State.getOptions().minimizeBrackets) {
            if (part.complex() && (root != -899 || parent().isAmine())) {
                return true;
            }
            if (Util.letterLocant(root)
                || extraLocant != null
                || parent().needsLocants()) {
                return name.indexOf('-') != -1;
            }
            return false;
        } else {
            if (part.isAminoAcid()) {
                return part.complex() ||
                    (root < 0 || extraLocant != null || parent().needsLocants()) && name.indexOf('-') != -1;
            } else {
                if (name.indexOf('-') != -1) {
                    return true;
                }
                if (part.complex()) {
                    return true;
                }
                return false;
            }
        }
    }

    boolean isDetached() {
        // A trailing space in extraLocant marks a detached substituent.
        return extraLocant != null && extraLocant.endsWith(" ");
    }

    boolean hasLocant() {
        return root != -899;
    }

    String rewriteDetached(String name) {
        // Interned so the literal comparisons below match by identity.
        name = name.intern();
        if (name == "sodio") {
            return "sodium";
        }
        if (name == "potassio") {
            return "potassium";
        }
        return name;
    }

    static final Comparator comparator = new Comparator() {

            @Override
            public int compare(Object o1, Object o2) {

                Substituent s1 = (Substituent)o1;
                Substituent s2 = (Substituent)o2;

                // Names decide only between substituents equal in both detachment and having a
                // locant.
                if (s1.isDetached() != s2.isDetached()) {
                    return s1.isDetached()? -1 : 1;
                } 

                if (s1.hasLocant() != s2.hasLocant()) {
                    return s1.hasLocant()? -1 : 1;
                }

                String name1 = s1.getName();
                String name2 = s2.getName();

                return Util.alphabeticalOrder(name1, name2);
            }
        };

    static void sort(ArrayList substituents) {
        Collections.sort(substituents, comparator);
    }

    static int[] getSortedRoots(ArrayList substituents) {
        if (substituents == null) {
            return null;
        }
        // Sorts the caller's list in place, so its order changes too.
        sort(substituents);
        int[] res = new int[substituents.size()];
        int i = 0;
        for (Iterator it = substituents.iterator(); it.hasNext(); ) {
            Substituent s = (Substituent)it.next();
            res[i++] = s.root;
        }
        return res;
    }

    static int[] getDirectRoots(ArrayList substituents) {
        if (substituents == null) {
            return null;
        }
        IntVector res = new IntVector(substituents.size());
        for (Iterator it = substituents.iterator(); it.hasNext(); ) {
            Substituent s = (Substituent)it.next();
            // Drops negative roots and keeps list order, e.g. roots 2, -1, 5 give {2, 5}.
            if (s.root >= 0) {
                res.add(s.root);
            }
        }
        return res.toArray();
    }
}
