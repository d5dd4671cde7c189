/*
 * Names a reaction by naming each reactant, agent and product with NamingCentral and joining them
 * around a text or Unicode arrow chosen by the reaction's arrow type. Molecules that are not
 * reactions, even after unwrapping R-group roots, yield null, and naming errors from any component
 * propagate.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;
import beldetia.struc.RgMolecule;
import beldetia.struc.RxnMolecule;

class ReactionNamer {

    public static String getName(Molecule m, S2NOptions options) throws IUPACNamer.Error {
        RxnMolecule rxn = getRxnMolecule(m);
        if (rxn==null)
            return null;
        return getReactionName(rxn, options);
    }

    private static String getReactionName(RxnMolecule rxn, S2NOptions options) throws IUPACNamer.Error {
        StringBuilder name = new StringBuilder();
        appendAll(rxn.getReactants(), name, options);
        Molecule[] agents = rxn.getAgents();
        if (agents.length==0) {
            name.append(" ").append(getArrow(rxn.getReactionArrowType(), options.unicode)).append(" ");
        } else {
            // With agents, the arrow is split into two halves around the parenthesized agent list.
            // For example, reactants A and B, agent D, product C and type 0 without Unicode give
            // "A + B -(D)-> C".
            String[] arrow = getSplitArrow(rxn.getReactionArrowType(), options.unicode);
            name.append(" ").append(arrow[0]).append("(");
            appendAll(agents, name, options);
            name.append(")").append(arrow[1]).append(" ");
        }
        appendAll(rxn.getProducts(), name, options);
        return name.toString();
    }

    /**
     * Only arrow types 0 to 3 are supported; any other value throws, as it also does in
     * getSplitArrow.
     */
    private static String getArrow(int reactionArrowType, boolean unicode) {
        switch (reactionArrowType) {
            case 0: return unicode ? "\u27f6" : "->";
            case 1: return unicode ? "\u27f7" : "<->";
            case 2: return unicode ? "\u27F9" : "=>";
            case 3: return unicode ? "\u27fa" : "<=>";
        }
        throw new RuntimeException("Unsupported reaction type: "+reactionArrowType);
    }

    private static String[] getSplitArrow(int reactionArrowType, boolean unicode) {
        switch (reactionArrowType) {
            case 0: return new String[] { unicode ? "\u2015" : "-", unicode ? "\u2192" : "->" };
            case 1: return new String[] { unicode ? "\u2190" : "<-", unicode ? "\u2192" : "->" };
            case 2: return new String[] { unicode ? "\u22A8" : "=", unicode ? "\u21D2" : "=>" };
            case 3: return new String[] { unicode ? "\u296b" : "<=", unicode ? "\u296c" : "=>" };
        }
        throw new RuntimeException("Unsupported reaction type: "+reactionArrowType);
    }

    /**
     * Separates components with " + " and appends nothing for an empty array; each component is
     * named by a new NamingCentral.
     */
    private static void appendAll(Molecule[] components, StringBuilder name, S2NOptions options) throws IUPACNamer.Error {
        boolean first = true;
        for (Molecule m : components) {
            if (!first) {
                name.append(" + ");
            }
            first = false;
            name.append(new NamingCentral().getName(m, options));
        }
    }

    private static RxnMolecule getRxnMolecule(Molecule m) {
        if (m instanceof RxnMolecule)
            return (RxnMolecule)m;
        // R-group molecules are unwrapped through their root, recursively, until a reaction or
        // another molecule type is reached.
        if (m instanceof RgMolecule)
            return getRxnMolecule(((RgMolecule)m).getRoot());
        return null;
    }

}
