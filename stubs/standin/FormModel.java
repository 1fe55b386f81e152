// Stand-in host machinery: the data model of one open form.
package standin;

import kd.bos.entity.datamodel.AbstractFormDataModel;

public class FormModel extends AbstractFormDataModel {
    public FormModel(String entityName, FormView view) {
        super(entityName, view);
    }
}
