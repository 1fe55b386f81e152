// Stand-in for the host platform: an operation run from a form, with its option.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;

public class FormOperate extends AbstractOperate {
    private final OperateOption option;

    public FormOperate(String operateKey, OperateOption option) {
        super(operateKey);
        this.option = option == null ? OperateOption.create() : option;
    }

    public OperateOption getOption() {
        return option;
    }
}
