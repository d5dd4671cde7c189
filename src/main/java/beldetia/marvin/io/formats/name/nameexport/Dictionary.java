/*
 * Builds a table of named parent ring systems, each parsed from an extended SMILES string whose
 * atom aliases hold ring locants, and sorts it with dictionaryOrder when a Dictionary is
 * constructed. Each Structure keeps its parsed query, a bond-type flag, a saturation flag and a
 * lazily built StaticMolecule. Entries whose query allows several elements override getName. They
 * pick the name from the atomic number of a matched atom found through the mapping array, return
 * null to reject a match, and throw IUPACNamer.Failure for an element they do not list.
 * fusedCriteria and getHA compare hetero atoms, numbering each atom by the locant read from its
 * alias.
 */
package beldetia.marvin.io.formats.name.nameexport;

import beldetia.marvin.io.formats.smiles.CxsmilesImport;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import beldetia.struc.PeriodicSystem;
import beldetia.struc.StaticMolecule;

import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Each new Dictionary parses every SMILES string in the table again and sorts the result, so
 * building one costs a full pass over all entries.
 */
class Dictionary {
	/**
	 * Shared by every Structure built for this Dictionary; it is declared above structures so that
	 * it is initialized before the table's constructors call it, and moving it below would make
	 * them hit a null importer.
	 */
	private CxsmilesImport smiImporter = new CxsmilesImport();

	/**
	 * Non-static so that its constructors can reach the enclosing Dictionary's smiImporter.
	 */
	class Structure {
		String name;
		Molecule query;
		/**
		 * Defaults to true through the two-argument constructor; only entries built with the
		 * three-argument constructor and false, such as benzene and the saturated rings, change
		 * it.
		 */
		boolean ignoreBondType;
		/**
		 * Set only through notSaturated(), which the pyridazine and pyrimidine entries call in the
		 * table.
		 */
		boolean notSaturated;
		/**
		 * Cache for getStaticQuery; stays null until the first call.
		 */
		StaticMolecule sQuery;

		Structure(String name, String query) {
			this(name, query, true);
		}

		/**
		 * A malformed query string surfaces as a RuntimeException wrapping the IOException, so a
		 * bad table entry makes the whole Dictionary constructor fail.
		 */
		Structure(String name, String query, boolean ignoreBondType) {
			this.name = name;
			this.query = new Molecule();
			this.ignoreBondType = ignoreBondType;
			try {
				// The part after "|" carries one $-separated alias per atom in SMILES order, for
				// example "9a" or "11a^1"; getHA later turns these aliases into locant numbers.
				smiImporter.readMol(query, this.query);
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

		/**
		 * Leaves name null, so entries built this way must override getName; toString still
		 * returns null for them.
		 */
		Structure(String query) {
			this(null, query);
		}

		/**
		 * Returns this so the call can be chained onto a constructor inside the table initializer.
		 */
		Structure notSaturated() {
			notSaturated = true;
			return this;
		}

		/**
		 * Base version ignores both arguments; subclasses read the matched molecule, where
		 * mapping[k] is the index of the matched atom paired with query atom k.
		 */
		String getName(Molecule matched, int[] mapping) {
			return name;
		}

		public String toString() {
			return name;
		}

		public Molecule getQuery() {
			return query;
		}

		/**
		 * Synchronized so that concurrent first calls build one StaticMolecule; it is made from
		 * query as it stands then, and later edits to query are not seen.
		 */
		public synchronized StaticMolecule getStaticQuery() {
			if (sQuery == null) {
				sQuery = new StaticMolecule(query);
			}
			return sQuery;
		}
	}

	/**
	 * Written order does not matter because the constructor re-sorts it. Two entries are named
	 * adamantane, with different alias numberings, and both stay in the array.
	 */
	Structure[] structures = {
			new Structure("benzene", "c1ccccc1", false),
			new Structure("pyridazine", "n1ncccc1 |$1;2;3;4;5;6$|").notSaturated(),
			new Structure("pyrimidine", "n1cnccc1 |$1;2;3;4;5;6$|").notSaturated(),
			new Structure("imidazolidine", "N1CNCC1 |$1;2;3;4;5$|", false),
			new Structure("imidazole", "n1cncc1 |$1;2;3;4;5$|"),
			new Structure("piperazine", "C1CNCCN1 |$3;2;1;6;5;4$|", false),
			new Structure("pyrazine", "c1cnccn1 |$3;2;1;6;5;4$|"),
			new Structure("pyrazolidine", "N1NCCC1 |$1;2;3;4;5$|", false),
			new Structure("pyrazole", "n1nccc1 |$1;2;3;4;5$|"),
			new Structure("morpholine", "O1CCNCC1 |$1;2;3;4;5;6$|", false),
			new Structure("thiomorpholine", "S1CCNCC1 |$1;2;3;4;5;6$|", false),
			new Structure("selenomorpholine", "[Se]1CCNCC1 |$1;2;3;4;5;6$|", false),
			new Structure("telluromorpholine", "[Te]1CCNCC1 |$1;2;3;4;5;6$|", false),
			new Structure("adamantane", "C1C2CC3CC1CC(C2)C3 |$9;5;4;3;2;1;8;7;6;10$|"),
			new Structure("ovalene", "c1cc2ccc3cc4ccc5ccc6ccc7cc8ccc1c9c2c3c%10c4c5c6c7c%10c89 |$11;10;9a;9;8;7a;7;6a;6;5;4a;4;3;2a;2;1;14a;14;13a;13;12;11a;11a^1;9a^1;7a^1;6a^2;6a^1;4a^1;2a^1;14a^1;13a^2;13a^1$|"),
			new Structure("pyranthrene", "c1ccc2c(c1)cc3ccc4cc5c6ccccc6cc7ccc8cc2c3c4c8c57 |$10;11;12;12a;8a;9;8;7a;7;6;5a;5;4b;4a;4;3;2;1;16a;16;15a;15;14;13a;13;12b;7a^1;5a^1;13a^1;4b^1$|"),
			new Structure("coronene", "c1cc2ccc3ccc4ccc5ccc6ccc1c7c2c3c4c5c67 |$12;11;10a;10;9;8a;8;7;6a;6;5;4a;4;3;2a;2;1;12a;12a^1;10a^1;8a^1;6a^1;4a^1;2a^1$|"),
			new Structure("rubicene", "c1ccc2c(c1)c3cccc4c5c6ccccc6c7cccc(c2c34)c57 |$12;13;14;14a;10b;11;10a;10;9;8;7c;7b;7a;7;6;5;4;3b;3a;3;2;1;14c;14b;7c^1;3a^1$|"),
			new Structure("perylene", "c1cc2cccc3c4cccc5cccc(c(c1)c23)c45 |$5;4;3a;3;2;1;12b;12a;12;11;10;9a;9;8;7;6b;6a;6;3a^1;6b^1$|"),
			new Structure("picene", "c1ccc2c(c1)ccc3c2ccc4c5ccccc5ccc34 |$10;11;12;12a;8a;9;8;7;6b;12b;13;14;14a;14b;1;2;3;4;4a;5;6;6a$|"),
			new Structure("pleiadene", "c1ccc2cc3cccc4cccc(cc2c1)c34 |$10;9;8;7a;7;6a;6;5;4;3a;3;2;1;12a;12;11a;11;3a^1$|"),
			new Structure("chrysene", "c1ccc2c(c1)ccc3c4ccccc4ccc23 |$8;9;10;10a;6a;7;6;5;4b;4a;4;3;2;1;12a;12;11;10b$|"),
			new Structure("pyrene", "c1cc2ccc3cccc4ccc(c1)c2c34 |$2;1;10a;10;9;8a;8;7;6;5a;5;4;3a;3;3a^1;5a^1$|"),
			new Structure("fluoranthene", "c1ccc2c(c1)c3cccc4cccc2c34 |$8;9;10;10a;6b;7;6a;6;5;4;3a;3;2;1;10b;3a^1$|"),
			new Structure("anthracene", "c1ccc2cc3ccccc3cc2c1 |$7;6;5;10a;10;4a;4;3;2;1;9a;9;8a;8$|"),
			new Structure("phenanthrene", "c1ccc2c(c1)ccc3ccccc23 |$7;6;5;4b;8a;8;9;10;10a;1;2;3;4;4a$|"),
			new Structure("phenalene", "c1ccc2cccc3cccc1c23 |$1;2;3;3a;4;5;6;6a;7;8;9;9a;3a^1$|"),
			new Structure("fluorene", "c1c2ccccc2c3ccccc13 |$9;8a;8;7;6;5;4b;4a;4;3;2;1;9a$|"),
			new Structure("s-indacene", "c1cc2cc3cccc3cc2c1 |$2;3;3a;4;4a;5;6;7;7a;8;8a;1$|"),
			new Structure("as-indacene", "c1cc2ccc3cccc3c2c1 |$2;3;3a;4;5;5a;6;7;8;8a;8b;1$|"),
			new Structure("azulene", "c1cc2cccccc2c1 |$2;1;8a;8;7;6;5;4;3a;3$|"),
			new Structure("naphthalene", "c1ccc2ccccc2c1 |$7;6;5;4a;4;3;2;1;8a;8$|"),
			new Structure("indene", "c1cc2ccccc2c1 |$2;3;3a;4;5;6;7;7a;1$|"),
			new Structure("acenaphthylene", "c1cc2cccc3cccc1c23 |$1;2;2a;3;4;5;5a;6;7;8;8a;2b$|"),
			new Structure("aceanthrylene", "c1cc2c3c1cccc3cc4ccccc24 |$2;1;10b;2a^1;2a;3;4;5;5a;6;6a;7;8;9;10;10a$|"),
			new Structure("acephenanthrylene", "c1cc2cc3ccccc3c4cccc1c24 |$4;5;5a;6;6a;7;8;9;10;10a;10b;1;2;3;3a;3a^1$|"),
			new Structure("1,7-phenanthroline", "c1cnc2c(c1)ccc3ncccc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
			new Structure("1,8-phenanthroline", "c1cnc2c(c1)ccc3cnccc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
			new Structure("1,9-phenanthroline", "c1cnc2c(c1)ccc3ccncc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
			new Structure("1,10-phenanthroline", "c1cnc2c(c1)ccc3cccnc23 |$3;2;1;10b;4a;4;5;6;6a;7;8;9;10;10a$|"),
			new Structure("2,7-phenanthroline", "c1cnc2ccc3ccncc3c2c1 |$9;8;7;6a;6;5;4a;4;3;2;1;10b;10a;10$|"),
			new Structure("2,8-phenanthroline", "c1cc2ccc3cnccc3c2cn1 |$3;4;4a;5;6;6a;7;8;9;10;10a;10b;1;2$|"),
			new Structure("2,9-phenanthroline", "c1cc2ccc3ccncc3c2cn1 |$3;4;4a;5;6;6a;7;8;9;10;10a;10b;1;2$|"),
			new Structure("3,7-phenanthroline", "c1cnc2ccc3cnccc3c2c1 |$9;8;7;6a;6;5;4a;4;3;2;1;10b;10a;10$|"),
			new Structure("3,8-phenanthroline", "c1cc2c(ccc3cnccC23)cn1 |$2;1;10b;4a;5;6;6a;7;8;9;10;10a;4;3$|"),
			new Structure("4,7-phenanthroline", "c1cnc2ccc3ncccc3c2c1 |$2;3;4;4a;5;6;6a;7;8;9;10;10a;10b;1$|"),
			new Structure("perimidine", "c1cc2cccc3ncnc(c1)c23 |$5;6;6a;7;8;9;9a;1;2;3;3a;4;3a^1$|"),

			new Structure("c1ccc2[n,as,p]c3ccccc3cc2c1 |$2;3;4;4a;10;10a;5;6;7;8;8a;9;9a;1$|") {
				// Query atom 4 is the [n,as,p] position, alias locant 10; for example a matched
				// phosphorus, atomic number 15, gives "acridophosphine".
				String getName(Molecule matched, int[] mapping) {
					final int atno = matched.getAtom(mapping[4]).getAtno();
					switch (atno) {
					case 7:
						return "acridine";
					case 15:
						return "acridophosphine";
					case 33:
						return "acridarsine";
					default:
						throw new IUPACNamer.Failure("Unhandled case");
					}
				}
			},
			new Structure("c1ccc2c(c1)c[n,as,p]c3ccccc23 |$8;9;10;10a;6a;7;6;5;4a;4;3;2;1;10b$|") {
				// Counting atoms in the SMILES, index 7 is the bracketed hetero position, alias
				// locant 5.
				String getName(Molecule matched, int[] mapping) {
					final int atno = matched.getAtom(mapping[7]).getAtno();
					switch (atno) {
					case 7:
						return "phenanthridine";
					case 15:
						return "phosphanthridine";
					case 33:
						return "arsanthridine";
					default:
						throw new IUPACNamer.Failure("Unhandled case");
					}
				}
			},

			new Structure("carbazole", "c1ccc2c(c1)nc3ccccc23 |$2;3;4;4a;9a;1;9;8a;8;7;6;5;4b$|"),
			new Structure("pteridine", "c1cnc2ncncc2n1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
			new Structure("cinnoline", "c1ccc2nnccc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
			new Structure("quinazoline", "c1ccc2ncncc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
			new Structure("quinoxaline", "c1ccc2nccnc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
			new Structure("1,5-naphthyridine", "c1cnc2cccnc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
			new Structure("1,6-naphthyridine", "c1cnc2ccncc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
			new Structure("1,7-naphthyridine", "c1cnc2cnccc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
			new Structure("1,8-naphthyridine", "c1cnc2ncccc2c1 |$3;2;1;8a;8;7;6;5;4a;4$|"),
			new Structure("2,6-naphthyridine", "c1cc2cnccc2cn1 |$3;4;4a;5;6;7;8;8a;1;2$|"),
			new Structure("2,7-naphthyridine", "c1cc2ccncc2cn1 |$3;4;4a;5;6;7;8;8a;1;2$|"),
			new Structure("phthalazine", "c1ccc2cnncc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|"),
			new Structure("c1ccc2[n,as,p]cccc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|") {
				// Index 4 is the hetero atom at locant 1.
				String getName(Molecule matched, int[] mapping) {
					final int atno = matched.getAtom(mapping[4]).getAtno();
					switch (atno) {
					case 7:
						return "quinoline";
					case 15:
						return "phosphinoline";
					case 33:
						return "arsinoline";
					default:
						throw new IUPACNamer.Failure("Unhandled case");
					}
				}
			},
			new Structure("c1ccc2c[n,as,p]ccc2c1 |$6;7;8;8a;1;2;3;4;4a;5$|") {
				// Index 5 is the hetero atom at locant 2.
				String getName(Molecule matched, int[] mapping) {
					final int atno = matched.getAtom(mapping[5]).getAtno();
					switch (atno) {
					case 7:
						return "isoquinoline";
					case 15:
						return "isophosphinoline";
					case 33:
						return "isoarsinoline";
					default:
						throw new IUPACNamer.Failure("Unhandled case");
					}
				}
			},
			new Structure("c1cc[n,as,p]2ccccc2c1 |$2;3;4;5;6;7;8;9;9a;1$|") {
				// Index 3 is the bridgehead hetero atom at locant 5; unlike its neighbours, this
				// failure message names the element through PeriodicSystem.getName.
				String getName(Molecule matched, int[] mapping) {
					final int atno = matched.getAtom(mapping[3]).getAtno();
					switch (atno) {
					case 7:
						return "quinolizine";
					case 15:
						return "phosphinolizine";
					case 33:
						return "arsinolizine";
					default:
						throw new IUPACNamer.Failure("Unhandled case: " + PeriodicSystem.getName(atno));
					}
				}
			},

			new Structure("purine", "c1nc2cncnc2n1 |$8;7;5;6;1;2;3;4;9$|"),
			new Structure("indazole", "n1ncc2ccccc12 |$1;2;3;3a;4;5;6;7;7a$|"),

			new Structure("c1cc2ccccc2[n,as,p]1 |$2;3;3a;4;5;6;7;7a;1$|") {
				// Index 8 is the last atom of the SMILES, alias locant 1.
				String getName(Molecule matched, int[] mapping) {
					final int atno = matched.getAtom(mapping[8]).getAtno();
					switch (atno) {
					case 7:
						return "indole";
					case 15:
						return "phosphindole";
					case 33:
						return "arsindole";
					default:
						throw new IUPACNamer.Failure("Unhandled case");
					}
				}
			},
			new Structure("c1[n,as,p]cc2ccccc12 |$3;2;1;7a;7;6;5;4;3a$|") {
				// Index 1 is the hetero atom at locant 2.
				String getName(Molecule matched, int[] mapping) {
					final int atno = matched.getAtom(mapping[1]).getAtno();
					switch (atno) {
					case 7:
						return "isoindole";
					case 15:
						return "isophosphindole";
					case 33:
						return "isoarsindole";
					default:
						throw new IUPACNamer.Failure("Unhandled case");
					}
				}
			},
			new Structure("c1cc2cccc[n,as,p]2c1 |$2;1;8a;8;7;6;5;4;3$|") {
				// Index 7 is the bridgehead hetero atom, alias locant 4.
				String getName(Molecule matched, int[] mapping) {
					final int atno = matched.getAtom(mapping[7]).getAtno();
					switch (atno) {
					case 7:
						return "indolizine";
					case 15:
						return "phosphindolizine";
					case 33:
						return "arsindolizine";
					default:
						throw new IUPACNamer.Failure("Unhandled case");
					}
				}
			},

			new Structure("pyrrolizine", "c1cc2cccn2c1 |$2;1;7a;7;6;5;4;3$|"),

			new Structure("xanthene", "c1ccc2oc3ccccc3cc2c1 |$2;3;4;4a;10;10a;5;6;7;8;8a;9;9a;1$|"),
			new Structure("thioxanthene", "c1c2ccccc2sc3ccccc13 |$9;9a;1;2;3;4;4a;10;10a;5;6;7;8;8a$|"),
			new Structure("selenoxanthene", "c1c2ccccc2[Se]c3ccccc13 |$9;9a;1;2;3;4;4a;10;10a;5;6;7;8;8a$|"),
			new Structure("telluroxanthene", "c1c2ccccc2[Te]c3ccccc13 |$9;9a;1;2;3;4;4a;10;10a;5;6;7;8;8a$|"),
			new Structure("C1[O,S,Se,Te]c2ccccc2CC1 |$2;1;8a;8;7;6;5;4a;4;3$|") {
				// Query indices 0, 9 and 8 carry locants 2, 3 and 4, so b1 is the 2–3 ring bond
				// and b2 the 3–4 bond, read from the matched molecule. If either is double, the
				// name comes from the element at index 1, locant 1.
				String getName(Molecule matched, int[] mapping) {
					final MolAtom atom2 = matched.getAtom(mapping[0]);
					final MolAtom atom3 = matched.getAtom(mapping[9]);
					final MolAtom atom4 = matched.getAtom(mapping[8]);
					final MolBond b1 = atom2.getBondTo(atom3);
					final MolBond b2 = atom3.getBondTo(atom4);
					// both ring bonds single: no chromene
					if (b1.getType() == 1 && b2.getType() == 1) {
						return null;
					}
					switch (matched.getAtom(mapping[1]).getAtno()) {
					case 8:
						return "chromene";
					case 16:
						return "thiochromene";
					case 34:
						return "selenochromene";
					case 52:
						return "tellurochromene";
					default:
						throw new IUPACNamer.Failure("Unhandled case");
					}
				}
			},
			new Structure("C1[O,S,Se,Te]C=Cc2ccccc12 |$1;2;3;4;4a;5;6;7;8;8a$|") {
				// Indices 2, 3 and 4 carry locants 3, 4 and 4a; bond orders are read from the
				// matched molecule, not from the query's written C=C.
				String getName(Molecule matched, int[] mapping) {
					final MolAtom atom3 = matched.getAtom(mapping[2]);
					final MolAtom atom4 = matched.getAtom(mapping[3]);
					final MolAtom atom4a = matched.getAtom(mapping[4]);
					final MolBond b34 = atom3.getBondTo(atom4);
					final MolBond b44a = atom4.getBondTo(atom4a);
					// Both bonds single means neither ring double bond is present, so the match is
					// rejected with null.
					if (b34.getType() == 1 && b44a.getType() == 1) {
						return null;
					}
					switch (matched.getAtom(mapping[1]).getAtno()) {
					case 8:
						return "isochromene";
					case 16:
						return "isothiochromene";
					case 34:
						return "isoselenochromene";
					case 52:
						return "isotellurochromene";
					default:
						throw new IUPACNamer.Failure("Unhandled case");
					}
				}
			},

			new Structure("c1ccc2[N,O,S,Se,Te,P,As,Si,B]c3ccccc3[N,O,S,Se,Te,P,As,Si,B]c2c1 |$2;3;4;4a;5;5a;6;7;8;9;9a;10;10a;1$|") {
				// Indices 4 and 11 are the two bracketed positions, locants 5 and 10. Only
				// identical pairs are named here; a mixed pair returns null, and the table has
				// separate entries, such as the phenoxazine one, for N paired with O.
				String getName(Molecule matched, int[] mapping) {
					final int atno1 = matched.getAtom(mapping[4]).getAtno();
					final int atno2 = matched.getAtom(mapping[11]).getAtno();
					if (atno1 != atno2) {
						return null;
					}
					switch (atno1) {
					case 5:
						return "boranthrene";
					case 7:
						return "phenazine";
					case 8:
						return "oxanthrene";
					case 14:
						return "silanthrene";
					case 15:
						return "phosphanthrene";
					case 16:
						return "thianthrene";
					case 33:
						return "arsanthrene";
					case 34:
						return "selenanthrene";
					case 52:
						return "telluranthrene";
					default:
						throw new IUPACNamer.Failure("Unhandled case");
					}
				}
			},

			new Structure("n1c2ccccc2[O,S,Se,Te]c3ccccc13 |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|") {
				// Index 7 is the chalcogen at locant 5; the nitrogen at index 0 is fixed by the
				// query.
				String getName(Molecule matched, int[] mapping) {
					final int atno = matched.getAtom(mapping[7]).getAtno();
					switch (atno) {
					case 8:
						return "phenoxazine";
					case 16:
						return "phenothiazine";
					case 34:
						return "phenoselenazine";
					case 52:
						return "phenotellurazine";
					default:
						throw new IUPACNamer.Failure("Unhandled case");
					}
				}
			},
			new Structure("n1c2ccccc2[P,As]c3ccccc13 |$5;4a;4;3;2;1;10a;10;9a;9;8;7;6;5a$|") {
				// Index 7 is the P or As atom, alias locant 10.
				String getName(Molecule matched, int[] mapping) {
					final int atno = matched.getAtom(mapping[7]).getAtno();
					switch (atno) {
					case 15:
						return "phenophosphazinine";
					case 33:
						return "phenarsazinine";
					default:
						throw new IUPACNamer.Failure("Unhandled case");
					}
				}
			},
			new Structure("[S,Se,Te,P,As,Sb]1~c2ccccc2Oc3ccccc13 |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|") {
				// Index 0 is the variable atom at locant 10; its "~" bond matches any bond order.
				String getName(Molecule matched, int[] mapping) {
					final int atno = matched.getAtom(mapping[0]).getAtno();
					switch (atno) {
					case 15:
						return "phenoxaphosphinine";
					case 16:
						return "phenoxathiine";
					case 33:
						return "phenoxarsinine";
					case 34:
						return "phenoxaselenine";
					case 51:
						return "phenoxastibinine";
					case 52:
						return "phenoxatellurine";
					default:
						throw new IUPACNamer.Failure("Unhandled case");
					}
				}
			},
			new Structure("phenothiarsinine", "[As]1~c2ccccc2Sc3ccccc13 |$10;10a;1;2;3;4;4a;5;5a;6;7;8;9;9a$|"),
			new Structure("phenomercurazine", "c1ccc2[hg]c3ccccc3nc2c1 |$3;2;1;10a;10;9a;9;8;7;6;5a;5;4a;4$|"),

			new Structure("adamantane", "C1C2CC3CC1CC(C2)C3 |$2;3;4;5;9;1;8;7;10;6$|"),
			new Structure("cubane", "C12C3C4C1C5C2C3C45 |$1;2;3;4;7;6;5;8$|"),
			new Structure("prismane", "C12C3C1C4C2C34 |$1;2;6;5;4;3$|"),
	};

	/**
	 * Sorts the array in place; the raw Comparator casts each element to Structure and orders by
	 * the parsed queries.
	 */
	Dictionary() {
		Arrays.sort(structures, new Comparator() {
			public int compare(Object o1, Object o2) {
				Structure s1 = (Structure) o1;
				Structure s2 = (Structure) o2;
				return dictionaryOrder(s1.query, s2.query);
			}
		});
	}

	/**
	 * Returns the sorted array itself, so changes a caller makes to it affect this Dictionary.
	 */
	public Structure[] getStructures() {
		return structures;
	}

	/**
	 * First compares with ParentFinder.compareCyclic1 using the true flag. Only on a tie does it
	 * use compareCyclic2, negated so that the molecule ranked higher by that test sorts first. It
	 * returns 0 when both tests tie.
	 */
	public static int dictionaryOrder(Molecule m1, Molecule m2) {
		int diff;
		diff = ParentFinder.compareCyclic1(m1, m2, true);
		if (diff != 0) {
			return diff;
		}
		diff = -ParentFinder.compareCyclic2(m1, m2);
		if (diff != 0) {
			return diff;
		}
		return diff;
	}

	/**
	 * Compares the two molecules by the hetero atoms found through their alias locants and returns
	 * HeteroAnalyser's result directly.
	 */
	static int fusedCriteria(Molecule m1, Molecule m2) {
		HeteroAnalyser.HeteroAtom[] ha1 = getHA(m1);
		HeteroAnalyser.HeteroAtom[] ha2 = getHA(m2);
		return HeteroAnalyser.compareHeteroAtoms(ha1, ha2);
	}

	/**
	 * Builds one locant per atom index from its alias string and passes that numbering, with null
	 * as the third argument, to HeteroAnalyser.findHeteroAtoms; a molecule with no atoms yields an
	 * empty numbering array.
	 */
	private static HeteroAnalyser.HeteroAtom[] getHA(Molecule m) {
		int[] numbering = new int[m.getAtomCount()];
		// Runs from the last index down to 0; each slot is written independently, so the direction
		// does not affect the result.
		for (int i = numbering.length; --i >= 0;) {
			numbering[i] = Util.locant(m.getAtom(i).getAliasstr());
		}
		return HeteroAnalyser.findHeteroAtoms(m, numbering, null);
	}
}
