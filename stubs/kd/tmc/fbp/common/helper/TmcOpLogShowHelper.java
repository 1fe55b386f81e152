// Replacement of the common treasury layer: the show parameter of the operation log of one bill.
package kd.tmc.fbp.common.helper;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class TmcOpLogShowHelper {
    /** The list of the operation log rows of the app, entity and bill number. */
    public static FormShowParameter create(String appId, String entity, Object billNumber) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_operationlog");
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.getListFilterParameter().getQFilters().add(new QFilter("app", "=", appId)
                .and("entity", "=", entity).and("billno", "=", billNumber));
        return parameter;
    }
}
