// Stand-in for the host platform: shows a bill editor, new or for a stored pk.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private Object pkId;
    private String billTypeId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public void setBillTypeId(String billTypeId) {
        this.billTypeId = billTypeId;
    }
}
