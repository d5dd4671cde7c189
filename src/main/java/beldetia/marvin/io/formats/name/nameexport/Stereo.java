/*
 * Packs a stereo int: the low 10 bits hold simple stereo, bit 10 flags a relative center, and the
 * higher bits hold the stereo group number.
 */
package beldetia.marvin.io.formats.name.nameexport;

/**
 * Stereo value whose bits above the low 10 bits hold
 * enhanced stereo information.
 */
class Stereo {
  private static final int ENHANCED_STEREO_BITS = 10;
  private static final int ENHANCED_STEREO_MASK = ~((1 << ENHANCED_STEREO_BITS) - 1);

  static boolean hasEnhancedStereo(int stereo) {
    return (stereo & ENHANCED_STEREO_MASK) != 0;
  }

  static int removeEnhancedStereo(int stereo) {
    return stereo & ~ENHANCED_STEREO_MASK;
  }

  static int getStereoGroupNumber(int stereo) {
    return stereo >> (ENHANCED_STEREO_BITS + 1);
  }

  static boolean isRelativeStereoCenter(int stereo) {
    return (stereo & (1 << ENHANCED_STEREO_BITS)) != 0;
  }
  
  /**
   * For example, group 3 and relative gives (3<<1|1)<<10 = 7168. getStereoGroupNumber(7168) =
   * 7168>>11 = 3.
   */
  static int makeEnhancedStereo(int stereoGroupNumber, boolean relative) {
    int res = stereoGroupNumber;
    res <<= 1;
    if (relative) {
      res |= 1;
    }
    res <<= ENHANCED_STEREO_BITS;
    return res;
  }
  
  static int setSimpleStereo(int stereo, int simpleStereo) {
    // simpleStereo is ORed in unmasked, so it must fit in the low 10 bits to leave the group bits
    // intact.
    return (stereo & ENHANCED_STEREO_MASK) | simpleStereo;
  }
}
