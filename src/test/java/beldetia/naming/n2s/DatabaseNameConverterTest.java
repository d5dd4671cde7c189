package beldetia.naming.n2s;

import beldetia.naming.NameConverters;
import beldetia.naming.NameFormatException;
import beldetia.struc.Molecule;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import static beldetia.naming.n2s.ConverterChainTest.convert;
import static beldetia.naming.n2s.ConverterChainTest.smiles;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Names looked up in an SQL database (embedded Derby in memory).
 */
public class DatabaseNameConverterTest {

    /**
     * The in-memory database lasts as long as the JVM, so a second call of createTable would fail
     * on CREATE TABLE.
     */
    private static final String URL = "jdbc:derby:memory:names;create=true";

    static void createTable() throws Exception {
        // Derby's log goes to a temporary file, not to derby.log in the working folder
        System.setProperty("derby.stream.error.file", File.createTempFile("derby", ".log").getPath());
        try (Connection c = DriverManager.getConnection(URL); Statement s = c.createStatement()) {
            s.execute("CREATE TABLE compounds (code VARCHAR(20), structure CLOB)");
            // Alongside two good rows: one structure that does not parse and one NULL, for the
            // failure cases.
            s.execute("INSERT INTO compounds VALUES ('DB-0001', 'CC(=O)Oc1ccccc1C(=O)O'), ('DB-0002', 'CCO'),"
                    + " ('DB-0003', '<broken/>'), ('DB-0004', NULL)");
        }
    }

    @Test
    void registeredDatabaseConverterConvertsTheNamesOfItsPattern() throws Exception {
        createTable();
        // The pattern must match the whole name: "DB-" and exactly four digits. The name fills the
        // query's one parameter.
        DatabaseNameConverter converter = new DatabaseNameConverter("DB-\\d{4}", URL,
                "SELECT structure FROM compounds WHERE code = ?");
        NameConverters.add(converter, -120);
        try {
            assertEquals(smiles("CC(=O)Oc1ccccc1C(=O)O"), smiles(convert("DB-0001")));
            assertEquals(smiles("CCO"), smiles(convert("DB-0002")));
            // no row: the next converters are asked
            assertThrows(NameFormatException.class, () -> convert("DB-9999"));
            // a row without a structure is no structure either
            assertThrows(NameFormatException.class, () -> convert("DB-0004"));
        } finally {
            // Removed in finally so the chains of other tests do not ask this converter.
            NameConverters.remove(converter);
        }

        // Names outside the pattern give null, so the chain moves on.
        assertNull(converter.convert("aspirin"));
        assertTrue(converter.recognize("DB-1234"));
        assertFalse(converter.recognize("DB-12345"));
        // Called directly, a stored structure that does not parse throws instead of giving null.
        assertThrows(NameFormatException.class, () -> converter.convert("DB-0003"));
        DatabaseNameConverter badQuery = new DatabaseNameConverter(".*", URL, "SELECT structure FROM nothing WHERE code = ?");
        assertThrows(NameFormatException.class, () -> badQuery.convert("DB-0001"));
        // An unknown JDBC URL already fails in the constructor.
        assertThrows(RuntimeException.class, () -> new DatabaseNameConverter(".*", "jdbc:nosuchdb:x", "SELECT 1"));
    }
}
