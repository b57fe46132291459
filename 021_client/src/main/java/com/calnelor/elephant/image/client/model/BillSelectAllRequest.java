/*
 * Selection request that can name rows by ids, or by included and excluded codes, alongside
 * filters such as bill code, page, scene and exception status.
 */
package com.calnelor.elephant.image.client.model;

import java.util.List;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Data;

@Data
public class BillSelectAllRequest extends BaseRequest {
    /**
     * A primitive boolean, so it is false whenever the input leaves it out.
     */
    private boolean allSelected;
    private List<Long> ids;
    private List<String> included;
    private List<String> excluded;
    private String billCode;
    private String pageCode;
    private String scene;
    private Integer exceptionStatus;
    private String invoiceType;
    private Integer pageNo;
}
