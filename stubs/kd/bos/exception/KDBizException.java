// Stand-in for the host platform: a business error; the host shows its message to the user (the runner logs "error: ..").
package kd.bos.exception;

public class KDBizException extends KDException {
    private final ErrorCode errorCode;

    public KDBizException(String message) {
        super(message);
        this.errorCode = null;
    }

    public KDBizException(ErrorCode errorCode, Object... args) {
        super(args == null || args.length == 0 ? errorCode.getMessage() : String.format(errorCode.getMessage(), args));
        this.errorCode = errorCode;
    }
}
