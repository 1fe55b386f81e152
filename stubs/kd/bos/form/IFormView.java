// Stand-in for the host platform: what a plugin sees of its form; standin.FormView carries it out and logs what it shows.
package kd.bos.form;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    FormShowParameter getFormShowParameter();

    String getEntityId();

    IPageCache getPageCache();

    void showForm(FormShowParameter parameter);

    void showMessage(String msg);

    void showTipNotification(String msg);

    void showTipNotification(String msg, int millis);

    void showSuccessNotification(String msg);

    void showSuccessNotification(String msg, int millis);

    void showErrorNotification(String msg);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener);

    void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void updateView();

    void updateView(String key);

    void updateView(String key, int row);

    void updateControlMetadata(String key, java.util.Map<String, Object> props);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void returnDataToParent(Object data);

    Object getReturnData();

    void close();
}
