// Replacement of the common treasury layer: runs a form operation on data entities from the server side.
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import standin.Operations;

public class TmcOperateServiceHelper {
    public static OperationResult execOperate(String opKey, String entity, DynamicObject[] objs, OperateOption option) {
        return Operations.execute(opKey, entity, objs, option);
    }

    /** Runs the operation on the stored bills of these ids; a failure raises an error when isThrow is set. */
    public static OperationResult execOperate(String opKey, String entity, Object[] ids, OperateOption option, boolean isThrow) {
        java.util.List<DynamicObject> bills = new java.util.ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = kd.bos.servicehelper.BusinessDataServiceHelper.loadSingle(id, entity);
            if (bill != null) {
                bills.add(bill);
            }
        }
        OperationResult result = Operations.execute(opKey, entity, bills.toArray(new DynamicObject[0]), option);
        if (isThrow && !result.isSuccess()) {
            throw new IllegalStateException(result.getMessage());
        }
        return result;
    }
}
