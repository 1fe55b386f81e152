// Stand-in for the host platform: a plugin of the balance service, called after it has updated or rolled back
// balance rows.
package kd.bos.biz.balance.model;

public interface IBalanceUpdatePlugin {
    void afterUpdate(BalanceUpdateArgs args);

    void afterRollback(BalanceUpdateArgs args);
}
