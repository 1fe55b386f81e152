// Replacement of the common treasury layer: error codes of business exceptions.
package kd.tmc.fbp.common.errorcode;

import kd.bos.exception.ErrorCode;

public class TmcErrorCode {
    public static final ErrorCode COMMON = new ErrorCode("tmc.common", "%s");
}
