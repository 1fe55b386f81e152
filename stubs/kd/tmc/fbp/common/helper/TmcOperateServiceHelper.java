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
}
