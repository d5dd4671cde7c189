/*
 * Builds retained-name fused ring parts by trying Polyacene, Polyalene, Polyphenylene and
 * Polyhelicene in that order and returning the first match, or null. Instances are cyclic, have
 * retained names and no saturated base. SimplePart.bestNumberings gives them an extra fusion
 * ranking step.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Fused ring systems with retained names: polyacenes, polyalenes,
 * polyphenylenes and polyhelicenes.
 */
abstract
class SpecialFusedRingSystem extends SimplePart {

static SpecialFusedRingSystem create(
        Molecule m, int[] atomIndexMap, RingSystem rs) {
    SpecialFusedRingSystem res;
    if ((res = Polyacene.create(m, atomIndexMap, rs)) != null)
        return res;
    if ((res = Polyalene.create(m, atomIndexMap, rs)) != null)
        return res;
    if ((res = Polyphenylene.create(m, atomIndexMap, rs)) != null)
        return res;
    if ((res = Polyhelicene.create(m, atomIndexMap, rs)) != null)
        return res;
    return null;
}

SpecialFusedRingSystem(Molecule m, int[] atomIndexMap, RingSystem rs) {
    super(m, atomIndexMap);
    this.rs = rs;
}

@Override
boolean cyclic() {return true;}

@Override
boolean hasRetainedName() {return true;}

@Override
boolean hasSaturatedBase() {return false;}

RingSystem rs;
}
