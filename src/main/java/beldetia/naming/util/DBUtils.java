/*
 * Converts JDBC column values to strings, binds character arrays as parameters, and loads a JDBC
 * driver class picked from the prefix of a connection URL. getString takes a String as it is,
 * decodes a Blob as ASCII, and reads a Clob through its character stream. Any other non-null type
 * is an error. loadDriver must run before a connection is opened for a URL type whose driver is
 * not yet registered.
 */
package beldetia.naming.util;

import beldetia.util.IO;

import java.io.CharArrayReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class DBUtils {
	
	/**
	 * Returns null for SQL NULL and throws SQLException for any value that is not a String, Blob
	 * or Clob. IOExceptions from reading large objects are wrapped in SQLException.
	 */
	static public String getString(ResultSet rs, int columnIndex) throws SQLException {
		Object obj= rs.getObject(columnIndex);
		if (obj instanceof String) {
			return (String) obj;
		} else if (obj instanceof Blob) {
			Blob blob= (Blob) obj;
			InputStream data= blob.getBinaryStream();
			try {
				byte[] bytes= IO.readBytes(data);
				return new String(bytes, IO.ASCII);
			} catch (IOException e) {
				throw new SQLException(e);
			}
		} else if (obj instanceof Clob) {
			Clob clob= (Clob) obj;
			Reader data= clob.getCharacterStream();
                        long length= clob.length();
                        // The length is checked before reading because the int cast below would
                        // otherwise wrap for a Clob over Integer.MAX_VALUE characters.
                        if (length > Integer.MAX_VALUE)
                          throw new RuntimeException("Clob length larger than 2GB, cannot fit in a String ("+length+")");
			try {
				return IO.readString(data, (int)clob.length());
			} catch (IOException e) {
				throw new SQLException(e);
			}
		} else if (obj == null) {
			return null;
		} else {
			throw new SQLException("Could not convert "+ obj.getClass()+ " to a String");
		}
	}
	
	/** Sets char arrays as a character stream, any other value as an object.
	 * 
	 */
	static public void setObject(PreparedStatement s, int columnIndex, Object value) throws SQLException {
		if (value instanceof char[]) {
			char[] chars= (char[]) value;
			// The array length is passed as the stream length, so the driver reads exactly
			// chars.length characters from the reader.
			s.setCharacterStream(columnIndex, new CharArrayReader(chars), chars.length);
		} else {
			s.setObject(columnIndex, value);
		}
	}
        
        /**
         * Class.forName initializes the named class, and JDBC drivers register themselves with
         * DriverManager while they are initialized. A missing class turns into an unchecked
         * RuntimeException.
         */
        public static void loadDriver(String jdbcConnectionURL){
            String driverClass= getDriverClass(jdbcConnectionURL);
            try {
                Class.forName(driverClass);
            } catch (ClassNotFoundException e) {
                throw new RuntimeException("JDBC driver not found: "+ driverClass);
            }            
        }
        
        /**
         * Matches the URL against eight known prefixes in order and returns the driver for the
         * first one that matches. Any other URL throws, so an unknown database fails here instead
         * of at connection time.
         */
        private static String getDriverClass(String jdbcConnectionURL){
            // The driver classes are referred by name and loaded at runtime.
            if (jdbcConnectionURL.startsWith("jdbc:oracle:thin:"))
                return "oracle.jdbc.OracleDriver";
            if (jdbcConnectionURL.startsWith("jdbc:mysql:"))
                return "com.mysql.jdbc.Driver";
            if (jdbcConnectionURL.startsWith("jdbc:odbc:"))
                return "sun.jdbc.odbc.JdbcOdbcDriver";
            if (jdbcConnectionURL.startsWith("jdbc:postgresql:"))
                return "org.postgresql.Driver";
            if (jdbcConnectionURL.startsWith("jdbc:db2:"))
                return "com.ibm.db2.jcc.DB2Driver";
            if (jdbcConnectionURL.startsWith("jdbc:interbase:"))
                return "interbase.interclient.Driver";
            if (jdbcConnectionURL.startsWith("jdbc:sqlserver:"))
                return "com.microsoft.sqlserver.jdbc.SQLServerDriver";
            if (jdbcConnectionURL.startsWith("jdbc:derby:"))
                return "org.apache.derby.jdbc.EmbeddedDriver";

            throw new RuntimeException("Unsupported JDBC database type: "+ jdbcConnectionURL);
        }

}
