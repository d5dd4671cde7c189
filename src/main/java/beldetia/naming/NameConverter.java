package beldetia.naming;

import beldetia.struc.Molecule;

/** Interface for "name to structure" utilities.
 */
public interface NameConverter
{
  /** Converts a chemical name to a molecular structure.
   *  @param chemicalName	a name
   *  @return {@link Molecule} corresponding to the specified name.
   *  @throws NameFormatException	if the specified name cannot be converted.
   */
  public Molecule convert(String chemicalName) throws NameFormatException;

  /** Sets the "prefix mode".
   *  @param prefixMode	flag indicating whether the "prefix mode" should be set.
   *  @return the previous value of the flag.
   */
  public boolean setPrefixMode(boolean prefixMode);
}
