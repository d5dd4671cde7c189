// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc.sgroup;

import beldetia.struc.Sgroup;

/**
 * A data group (attached data such as labels).
 */
public class DataSgroup extends Sgroup {
    public DataSgroup() {
        super(9);
    }
}
