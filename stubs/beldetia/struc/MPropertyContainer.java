// Stand-in for the outside core library: own code written from this project's callers (see README).
package beldetia.struc;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Named molecule properties in insertion order. Setting a value to null removes the key.
 */
public class MPropertyContainer {
    private final Map<String, Object> map = new LinkedHashMap<>();

    public Object getObject(String key) {
        return map.get(key);
    }

    public void setObject(String key, Object value) {
        if (value == null) {
            map.remove(key);
        } else {
            map.put(key, value);
        }
    }

    public void setString(String key, String value) {
        setObject(key, value);
    }

    public Object get(String key) {
        return map.get(key);
    }

    public void set(String key, Object value) {
        setObject(key, value);
    }

    public String[] getKeys() {
        return map.keySet().toArray(new String[0]);
    }

    public int size() {
        return map.size();
    }

    void copyFrom(MPropertyContainer other) {
        map.clear();
        map.putAll(other.map);
    }

    void clear() {
        map.clear();
    }
}
