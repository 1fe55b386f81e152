// Stand-in host machinery: runs an operation on data entities. save stores, delete removes,
// submit/audit/unaudit set billstatus B/C/B and store; any other key succeeds and changes nothing.
package standin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public final class Operations {
    private Operations() {
    }

    public static OperationResult run(String key, String entity, DynamicObject[] objs) {
        OperationResult result = new OperationResult();
        for (DynamicObject o : objs) {
            switch (key) {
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
                default:
                    break;
            }
            result.getSuccessPkIds().add(o.getPkValue());
        }
        return result;
    }
}
