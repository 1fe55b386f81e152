// Stand-in for the host platform: a transaction scope; H2 runs in auto-commit, so a rollback is only recorded.
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    private boolean rollback;

    public void markRollback() {
        rollback = true;
    }

    /**
     * Nothing ends here, unlike the host, where close commits the scope, or rolls it back after
     * markRollback.
     */
    public void close() {
    }
}
