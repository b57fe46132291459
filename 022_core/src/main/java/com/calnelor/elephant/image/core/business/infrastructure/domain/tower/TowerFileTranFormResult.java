/*
 * Holds the outcome of a file conversion: source and destination names, sizes and paths, plus a
 * numeric result code that decides success.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.tower;

import lombok.Data;

@Data
public class TowerFileTranFormResult {
    private String fileHash;
    private Integer code;
    private String destFileName;
    private String srcFileName;
    private String srcFileSize;
    private String destFileSize;
    private Integer convertType;
    private String srcStoragePath;
    private String destStoragePath;
    private String convertTime;
    private Object fileAttributeVO;
    private String viewUrl;
    private String fcsCustomData;
    private String signaturePath;
    private String suffix;

    //转换是否成功
    public boolean isSuccess() {
        // Only a code of exactly 0 counts as success; a null code gives false, because equals is
        // called on the fixed 0 rather than on code.
        return new Integer(0).equals(code);
    }
}
