// Stand-in host machinery: the one in-memory H2 database behind raw SQL. Tables of other applications are
// created by the script or test that seeds them.
package standin;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;

public final class Sql {
    private static Connection connection;

    private Sql() {
    }

    private static synchronized Connection connection() throws SQLException {
        if (connection == null) {
            connection = DriverManager.getConnection("jdbc:h2:mem:standin;DB_CLOSE_DELAY=-1");
        }
        return connection;
    }

    public static synchronized void reset() {
        update("DROP ALL OBJECTS", new Object[0]);
    }

    private static PreparedStatement prepare(String sql, Object[] params) throws SQLException {
        PreparedStatement ps = connection().prepareStatement(sql);
        for (int i = 0; params != null && i < params.length; i++) {
            Object p = params[i];
            ps.setObject(i + 1, p instanceof Date ? new Timestamp(((Date) p).getTime()) : p);
        }
        return ps;
    }

    public static synchronized int update(String sql, Object[] params) {
        try (PreparedStatement ps = prepare(sql, params)) {
            return ps.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    public static synchronized DataSet query(String sql, Object[] params) {
        List<Row> rows = new ArrayList<>();
        for (Map<String, Object> values : select(sql, params)) {
            rows.add(new Row(values));
        }
        return new DataSet(rows);
    }

    /** The rows of a query, column label -> value (a date as java.util.Date). */
    public static synchronized List<Map<String, Object>> select(String sql, Object[] params) {
        List<Map<String, Object>> rows = new ArrayList<>();
        try (PreparedStatement ps = prepare(sql, params); ResultSet rs = ps.executeQuery()) {
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    Object v = rs.getObject(c);
                    // JDBC's getObject gives a java.sql.Timestamp for a timestamp column; this
                    // stub hands out a plain java.util.Date in its place.
                    values.put(md.getColumnLabel(c), v instanceof Date ? new Date(((Date) v).getTime()) : v);
                }
                rows.add(values);
            }
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return rows;
    }
}
