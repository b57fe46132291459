/*
 * Error codes for the API layer, each pairing a numeric code with a user-facing message and
 * exposed through the ErrorCode interface.
 */
package com.calnelor.elephant.archives.errorcode;

import com.calnelor.elephant.archives.core.business.foundation.exception.ErrorCode;

public enum ApiErrorCode implements ErrorCode {
    /**
     * Codes are grouped by area: 1000 for authorization, the 9000 range for warehouse errors.
     */
    AUTHORIZATION_ERROR(1000,"没有权限"),
    WAREHOUSE_ADD_LOCATION(9000, "库位存在"),
    WAREHOUSE_NOT_EXIST(9001, "仓库不存在"),
    WAREHOUSE_NAME_HAS_EXIST(9002, "该档案室名字已经存在，请修改名字后重试")
    ;


    private final int errCode;

    private final String errDesc;

    ApiErrorCode(Integer errCode, String errDesc){
        this.errCode = errCode;
        this.errDesc = errDesc;
    }

    @Override
    public int getCode() {
        return errCode;
    }

    @Override
    public String getMessage() {
        return this.errDesc;
    }
}
