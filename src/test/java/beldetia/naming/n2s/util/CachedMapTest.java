package beldetia.naming.n2s.util;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CachedMapTest {
    /**
     * Key 0 computes to null, so the test can check that a miss is cached as well as a value.
     */
    static class Squares extends CachedMap<Integer, Integer, RuntimeException> {
        final List<Integer> computed = new ArrayList<Integer>();

        Squares(File file) {
            super(file);
        }

        public Integer compute(Integer key) {
            computed.add(key);
            return key == 0 ? null : key * key;
        }

        public Integer parseKey(String key) {
            return Integer.parseInt(key);
        }

        public Integer parseValue(String value) {
            return value.equals("null") ? null : Integer.parseInt(value);
        }
    }

    @Test
    void valuesAndMissesComeBackFromTheCacheFile(@TempDir Path dir) throws Exception {
        File file = dir.resolve("squares.cache").toFile();
        Squares first = new Squares(file);
        assertEquals(9, first.get(3));
        assertNull(first.get(0));
        // The repeated get(0) must not compute again: computed lists 0 only once.
        assertNull(first.get(0));
        assertEquals(List.of(3, 0), first.computed);
        // The file gets one tab-separated line per computed key, in compute order, with a miss
        // written as "null".
        assertEquals(List.of("3\t9", "0\tnull"), Files.readAllLines(file.toPath()));

        // A new map on the same file reads both entries back, so only the unseen key 4 is
        // computed.
        Squares second = new Squares(file);
        assertEquals(9, second.get(3));
        assertNull(second.get(0));
        assertEquals(16, second.get(4));
        assertEquals(List.of(4), second.computed);
    }
}
