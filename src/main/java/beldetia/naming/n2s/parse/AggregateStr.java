/*
 * Builds one parent molecule by fusing the complete structure of each component into a new
 * molecule, repeated by that component's multiplicity.
 */
package beldetia.naming.n2s.parse;

import beldetia.naming.n2s.Util;
import beldetia.naming.n2s.lex.data.Str;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;

public class AggregateStr extends Str {
	/** A molecule or several separately named molecules treated as a group */
	private List<Str> components;
	
	public AggregateStr(List<Str> components) {
		name = "AggregateStr";
		this.components = components;
	}

	public AggregateStr(Str s1, Str s2) {
		name = "AggregateStr";
		components = new ArrayList<Str>(2);
		components.add(s1);
		components.add(s2);
	}
	public void add(Str s) {
		components.add(s);
	}
	
	@Override
	public Molecule createParentMolecule() {
		Molecule res = Util.newMolecule();
		for (Str s : components) {
			Molecule m = s.getCompleteStructure();
			for(int i = 0; i < s.multiplicity; i++) {
				// The first copy fuses the structure itself and later copies fuse clones, so each
				// copy has its own atoms. A multiplicity of 0 adds nothing.
				if(i > 0)
					m = m.cloneMolecule();
				res.fuse(m, false);
			}
		}
		return res;
	}
	
	@Override
	public void connectToParent(Str parent) {
		throw new RuntimeException("AggregateStr cannot be a substitutent");
	}
	@Override
	public void checkToplevel() {
		// Every component is checked before the aggregate itself.
		for(Str s : components)
			s.checkToplevel();
		super.checkToplevel();
	}

}
