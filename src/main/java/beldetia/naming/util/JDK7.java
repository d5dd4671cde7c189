package beldetia.naming.util;

import beldetia.util.LoggingUtil;

import java.awt.Frame;
import java.awt.Window;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

/** 
 * Class that contains functions invoked via reflection
 * that only exist on JDK7+.
 */
public class JDK7 {
 private static final Logger logger= LoggingUtil.getLogger(JDK7.class);

 /** The Method java.awt.Window.setType(Window$Type), but null if it does not exist, because the JDK version is below 1.7. */
 private static final Method methodWindowSetType;
 
  /** The enum constant Window.Type.POPUP, or null if it does not exist. */
  private static final Object popupType;
 

  static {
    // Locals keep each static final assigned exactly once, even if a lookup fails partway.
    Method methodWindowSetTypeValue = null;
    Object popupTypeValue = null;
    try {
      Class<?> WindowType= Class.forName("java.awt.Window$Type");
      for (Object enumValue: WindowType.getEnumConstants()){
	if (enumValue.toString().equals("POPUP")){
	    popupTypeValue= enumValue;
	}
      }
      methodWindowSetTypeValue= Window.class.getMethod("setType", new Class[]{ WindowType });
    } catch(Exception e) {
     // If Window$Type loads but setType is missing, popupType is set while the method stays null,
     // and the method is then never called.
     logger.log(Level.WARNING, "Could not make window floating", e);
    }

    methodWindowSetType = methodWindowSetTypeValue;
    popupType = popupTypeValue;
  }
  
  /**
   * Calls Window.setType(Window.Type.POPUP) on the frame via reflection, which makes
   * the frame appear as a floating window. Has no effect if Window.setType does not exist.
   * @param frame The frame to be set appearance POPUP
   */
  public static void setWindowTypePopup(Frame frame) {
   if (methodWindowSetType == null)
     return;
   try {
     // If no POPUP constant was found, popupType is null here. Anything thrown by invoke or by
     // setType itself is logged, not rethrown.
     methodWindowSetType.invoke(frame, popupType);
   } catch (Exception e) {
     logger.log(Level.WARNING, "Could not make window floating", e);
   }      
  }
}
