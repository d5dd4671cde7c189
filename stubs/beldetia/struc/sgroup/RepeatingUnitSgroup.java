// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc.sgroup;

import beldetia.struc.Sgroup;

/**
 * A repeating unit (polymer bracket).
 */
public class RepeatingUnitSgroup extends Sgroup {
    public RepeatingUnitSgroup() {
        super(4);
    }
}
