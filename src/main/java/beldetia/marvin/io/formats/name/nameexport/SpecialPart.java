package beldetia.marvin.io.formats.name.nameexport;

import beldetia.struc.Molecule;

/**
 * Parts with retained (trivial) names, matched by a query molecule.
 * Currently only ferrocene is registered.
 */
class SpecialPart {

Molecule query;

/**
 * Creates the part from its query.
 * @param query SMILES string that represents the substituent.
 */
SpecialPart(String query) {
    // The query is parsed once per instance; dictionary entries are built when the class
    // initializes.
    this.query = Util.moleculeFromSmiles(query);
}

static SpecialPart dictionary[] = {
    new Ferrocene(),
};

public static void find(Molecule m) {
}

static class Ferrocene extends SpecialPart {
    Ferrocene() {
        super("*[#23,#24,#26,#27,#28,#44,#76]*.[#6]-c1cccc1.[#6]-c1cccc1 "
            + "|m:0:4.5.6.7.8,2:10.11.12.13.14,COORDINATE:0.0,1.1|");
    }
}
}
