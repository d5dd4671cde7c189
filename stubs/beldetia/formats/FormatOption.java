// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field of an options class as a format option. A true boolean field contributes {@link #string()};
 * any other field contributes {@code String.format(string(), value)} when its value is not empty.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface FormatOption {
    String name();

    String description() default "";

    String string() default "";

    int order() default 0;
}
