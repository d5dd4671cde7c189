// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.formats;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Base of the export option classes. {@link #toString()} builds the format string from the class's
 * {@link Format} and its {@link FormatOption} fields, e.g. {@code name:common,ascii}.
 */
public abstract class GeneralExportOptions {

    /** Builder of an options object; {@code T} is the concrete builder type. */
    public abstract static class Builder<T extends Builder<T>> {
        public abstract T self();

        public abstract GeneralExportOptions build();
    }

    protected GeneralExportOptions(Builder<?> builder) {
    }

    @Override
    public String toString() {
        String name = "";
        String separator = ",";
        List<Field> fields = new ArrayList<>();
        for (Class<?> c = getClass(); c != null; c = c.getSuperclass()) {
            Format f = c.getAnnotation(Format.class);
            if (f != null && name.isEmpty()) {
                name = f.name();
                separator = f.separator();
            }
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(FormatOption.class)) {
                    fields.add(field);
                }
            }
        }
        fields.sort(Comparator.comparingInt(f -> f.getAnnotation(FormatOption.class).order()));
        List<String> options = new ArrayList<>();
        for (Field field : fields) {
            String option = optionText(field);
            if (option != null && !option.isEmpty()) {
                options.add(option);
            }
        }
        return options.isEmpty() ? name : name + ":" + String.join(separator, options);
    }

    private String optionText(Field field) {
        FormatOption opt = field.getAnnotation(FormatOption.class);
        Object value;
        try {
            field.setAccessible(true);
            value = field.get(this);
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? opt.string() : null;
        }
        if (value == null || String.valueOf(value).isEmpty()) {
            return null;
        }
        return String.format(opt.string(), value);
    }
}
