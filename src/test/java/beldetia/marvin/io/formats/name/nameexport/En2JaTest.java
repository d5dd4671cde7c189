package beldetia.marvin.io.formats.name.nameexport;

import beldetia.license.LicenseException;
import beldetia.marvin.io.formats.name.tools.ToolsTest;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import static org.junit.jupiter.api.Assertions.*;

public class En2JaTest {

    /**
     * Translates with the rules of En2Ja (jk) on an instance made without its constructor, which holds the
     * licence check; the fields that the constructor and the initializers set are set here.
     */
    static String translate(String name, boolean invert) throws Exception {
        // allocateInstance runs no constructor and no field initializer, so every field that jk
        // reads must be set here.
        Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
        Field theUnsafe = unsafeClass.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Object unsafe = theUnsafe.get(null);
        Object en2ja = unsafeClass.getMethod("allocateInstance", Class.class).invoke(unsafe, En2Ja.class);
        set(en2ja, "inv", invert);
        set(en2ja, "invlev", 3);
        set(en2ja, "lenpct", 5);
        // jk is private, so it is called through reflection.
        Method jk = En2Ja.class.getDeclaredMethod("jk", String.class);
        jk.setAccessible(true);
        return (String) jk.invoke(en2ja, name);
    }

    private static void set(Object o, String field, Object value) throws Exception {
        Field f = En2Ja.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    @Test
    void mainEndsInTheLicenceRefusal() throws Exception {
        // The refusal comes before anything is printed, so the output stays empty.
        String out = ToolsTest.output(() -> {
            LicenseException e = assertThrows(LicenseException.class,
                    () -> IUPACNamerTest.withInput("ethanol\n", () -> En2Ja.main(new String[0])));
            assertTrue(e.getMessage().contains("Japanese"));
        });
        assertEquals("", out);
    }

    @Test
    void japaneseNamesAreRefusedBehindTheNamer() {
        S2NOptions options = S2NOptions.IUPAC();
        options.timeout = 0;
        // Asking for Japanese reaches the licence check even for ethanol.
        options.language = S2NOptions.Language.Japanese;
        assertThrows(LicenseException.class, () -> IUPACNamerTest.name("CCO", options));
    }

    @Test
    void theRulesTranslateAndInvertSalts() throws Exception {
        assertEquals("2-\u30e1\u30c1\u30eb\u30d7\u30ed\u30d1\u30f3-1-\u30aa\u30fc\u30eb", translate("2-methylpropan-1-ol", false));
        assertEquals("\u30a8\u30c1\u30eb \u30a2\u30bb\u30bf\u30fc\u30c8", translate("ethyl acetate", false));
        // The same name gives a different result when invert is set.
        assertEquals("\u9162\u9178\u30a8\u30c1\u30eb", translate("ethyl acetate", true));
        assertEquals("\u5869\u5316\u30ca\u30c8\u30ea\u30a6\u30e0", translate("sodium chloride", true));
        assertEquals("\u70ad\u9178\u6c34\u7d20\u30ca\u30c8\u30ea\u30a6\u30e0", translate("sodium hydrogencarbonate", true));
    }
}
