// Stand-in for the host platform: what the balance service hands its plugins: the balance table and the ids of the
// rows it has just updated, read back from the database (standin.Sql).
package kd.bos.biz.balance.model;

import java.util.Collections;
import java.util.List;

import kd.bos.algo.DataSet;
import standin.Sql;

public class BalanceUpdateArgs {
    private final String table;
    private final List<Long> ids;

    public BalanceUpdateArgs(String table, List<Long> ids) {
        this.table = table;
        this.ids = ids;
    }

    /** The updated rows with the given columns. */
    public DataSet getUpdatedBalData(String fields) {
        String marks = String.join(",", Collections.nCopies(Math.max(ids.size(), 1), "?"));
        return Sql.query("SELECT " + fields + " FROM " + table + " WHERE FId IN (" + marks + ")",
                ids.isEmpty() ? new Object[]{null} : ids.toArray());
    }
}
