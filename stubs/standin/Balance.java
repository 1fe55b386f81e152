// Stand-in host machinery: the balance service. After it has updated (or rolled back) rows of a balance table it
// hands their ids to the named balance plugin, then logs the messages published meanwhile.
package standin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.biz.balance.model.BalanceUpdateArgs;
import kd.bos.biz.balance.model.IBalanceUpdatePlugin;
import kd.bos.mq.MQFactory;

public final class Balance {
    private Balance() {
    }

    public static void run(String pluginClass, String table, String event, String ids) {
        List<Long> rowIds = new ArrayList<>();
        for (String id : ids.split(",")) {
            rowIds.add(Long.parseLong(id.trim()));
        }
        IBalanceUpdatePlugin plugin;
        try {
            plugin = (IBalanceUpdatePlugin) Class.forName(pluginClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plugin " + pluginClass, e);
        }
        List<String> published = MQFactory.get().published();
        int from = published.size();
        if ("rollback".equals(event)) {
            plugin.afterRollback(new BalanceUpdateArgs(table, rowIds));
        } else {
            plugin.afterUpdate(new BalanceUpdateArgs(table, rowIds));
        }
        for (String message : published.subList(from, published.size())) {
            Host.log("mq " + message);
        }
    }
}
