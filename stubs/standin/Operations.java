// Stand-in host machinery: runs an operation on data entities. save stores, delete removes,
// submit/audit/unaudit set billstatus B/C/B and store, enable/disable set a basedata's enable 1/0 and store; any
// other key succeeds and changes nothing. The metadata's "ops" give an operation key its type (dosave runs save).
// An operation named by the fail verb fails once with its message, as when the host's validation rejects it.
package standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {
    private static final Map<String, String> FAILS = new HashMap<>();

    private Operations() {
    }

    /** The next run of the operation fails with this message. */
    public static void fail(String key, String message) {
        FAILS.put(key, message);
    }

    static void reset() {
        FAILS.clear();
    }

    public static OperationResult run(String key, String entity, DynamicObject[] objs) {
        OperationResult result = new OperationResult();
        String failure = FAILS.remove(key);
        if (failure != null) {
            result.setMessage(failure);
            for (DynamicObject o : objs) {
                result.addErrorInfo(new OperateErrorInfo(failure, o.getPkValue()));
            }
            return result;
        }
        for (DynamicObject o : objs) {
            switch (Meta.opType(entity, key)) {
                case "save":
                    Store.save(o);
                    break;
                case "delete":
                    Store.delete(entity, o.getPkValue());
                    break;
                case "submit":
                case "unaudit":
                    o.set("billstatus", "B");
                    Store.save(o);
                    break;
                case "audit":
                    o.set("billstatus", "C");
                    Store.save(o);
                    break;
                case "enable":
                case "disable":
                    o.set("enable", "enable".equals(Meta.opType(entity, key)) ? "1" : "0");
                    Store.save(o);
                    break;
                default:
                    break;
            }
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return result;
    }

    /** Runs the operation from the server side and logs it as a form does: op key, result, pks, option. */
    public static OperationResult execute(String key, String entity, DynamicObject[] objs, kd.bos.dataentity.OperateOption option) {
        OperationResult result = run(key, entity, objs);
        Host.log("op " + key + ": " + (result.isSuccess() ? "success" : "failed") + " " + result.getSuccessPkIds()
                + variables(option));
        return result;
    }

    /** The option's variables as the log shows them, or nothing. */
    static String variables(kd.bos.dataentity.OperateOption option) {
        return option == null || option.getVariables().isEmpty() ? ""
                : " " + new java.util.TreeMap<>(option.getVariables());
    }
}
