// Stand-in for the host platform: raw SQL on the one in-memory H2 database (standin.Sql); ids from the store's sequence.
package kd.bos.db;

import kd.bos.algo.DataSet;
import standin.Sql;
import standin.Store;

public class DB {
    public static long genLongId(String tableName) {
        return Store.genId();
    }

    public static int update(DBRoute route, String sql, Object[] params) {
        return Sql.update(sql, params);
    }

    public static boolean execute(DBRoute route, String sql) {
        Sql.update(sql, new Object[0]);
        return true;
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, String sql, Object[] params) {
        return Sql.query(sql, params);
    }

    public static DataSet queryDataSet(String algoKey, DBRoute route, SqlBuilder builder) {
        return Sql.query(builder.getSql(), builder.getParams());
    }
}
