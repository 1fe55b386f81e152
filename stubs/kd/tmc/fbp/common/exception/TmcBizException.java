// Replacement of the common treasury layer: a business error shown to the user, its message built from the code's pattern.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;

public class TmcBizException extends KDBizException {
    public TmcBizException(ErrorCode code, Object... args) {
        super(code, args);
    }
}
