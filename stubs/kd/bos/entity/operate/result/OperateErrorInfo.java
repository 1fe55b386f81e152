// Stand-in for the host platform: an error of an operation's result.
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {
    private String message;
    private Object pkValue;

    public OperateErrorInfo() {
    }

    public OperateErrorInfo(String message, Object pkValue) {
        this.message = message;
        this.pkValue = pkValue;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Object getPkValue() {
        return pkValue;
    }
}
