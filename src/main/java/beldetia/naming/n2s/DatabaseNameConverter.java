/*
 * Converts names that match the superclass's regex to structures by running a parameterised SQL
 * query. The constructor loads the driver and opens and closes one connection, so a bad URL fails
 * right away. Each thread then lazily opens its own connection. convertMatchingName binds the name
 * to the query's first parameter, takes the first column of the first row and imports it as a
 * molecule.
 */
package beldetia.naming.n2s;

import beldetia.formats.MolFormatException;
import beldetia.formats.MolImporter;
import beldetia.naming.NameFormatException;
import beldetia.naming.util.DBUtils;
import beldetia.struc.Molecule;
import beldetia.util.LoggingUtil;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Uses a SQL database to map names to chemical structures.
 */
public class DatabaseNameConverter extends RegexNameConverter {

    private String sqlQuery;
    /**
     * One connection per thread, opened on that thread's first get().
     */
    private ThreadLocal<Connection> connection;

    public DatabaseNameConverter(String regex, final String jdbcConnectionURL, String sqlQuery)
            throws SQLException {
        super(regex);
        this.sqlQuery = sqlQuery;
        DBUtils.loadDriver(jdbcConnectionURL);
        // Test connection only; it is closed at once, so connection errors surface from the
        // constructor as SQLException.
        Connection c = DriverManager.getConnection(jdbcConnectionURL);
        c.close();
        connection = new ThreadLocal<Connection>() {
            @Override
            protected Connection initialValue() {
                try {
                    return DriverManager.getConnection(jdbcConnectionURL);
                } catch (SQLException e) {
                    // initialValue cannot throw checked exceptions, so later connection failures
                    // arrive as RuntimeException from connection.get().
                    throw new RuntimeException(e);
                }

            }
        };

    }

    @Override
    public Molecule convertMatchingName(String name) throws NameFormatException {
        logger.finer("Using database query to retrieve structure for " + name);
        try {
            // A fresh statement is prepared on every call and closed in the finally block, even on
            // the early null returns.
            PreparedStatement s = connection.get().prepareStatement(sqlQuery);
            try {
                s.setString(1, name);
                ResultSet rs = s.executeQuery();
                // Only the first row is used; no row means the name is not handled and null is
                // returned.
                if (!rs.next()) {
                    logger.fine("Database query returned no result for " + name);
                    return null;
                }
                String structure = DBUtils.getString(rs, 1);
                if (structure == null) {
                    logger.fine("Database query returned no structure for " + name);
                    return null;
                }
                try {
                    return MolImporter.importMol(structure);
                } catch (MolFormatException e) {
                    logger.log(Level.WARNING, String.format("Structure for name '%s' could not be imported:\n%s", name, structure), e);
                    // Import failures are logged with the offending structure text, then rethrown
                    // as NameFormatException.
                    throw new NameFormatException(e);
                }
            } finally {
                s.close();
            }
        } catch (SQLException e) {
            logger.log(Level.WARNING, "SQL exception while retrieving structure for '" + name + "'", e);
            throw new NameFormatException(e);
        }
    }

    private static final Logger logger = LoggingUtil.getLogger(DatabaseNameConverter.class);

    @Override
    public boolean setPrefixMode(boolean prefixMode) {
        return true;
    }
}
