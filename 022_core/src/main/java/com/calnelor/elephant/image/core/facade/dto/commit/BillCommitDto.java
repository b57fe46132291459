package com.calnelor.elephant.image.core.facade.dto.commit;

import java.util.List;
import lombok.Data;

/** A bill commit by a user: the bills to commit, type 1 meaning "no return needed" with its back remark. */
@Data
public class BillCommitDto {
    private Long tenantId;
    private Long userId;
    private String userName;
    private List<String> billCodeList;
    /**
     * The field is boxed: type == 1 unboxes and throws on null, while
     * Integer.valueOf(1).equals(type) does not.
     */
    private Integer type;
    private String backRemark;
    private String commitRemark;
    private String billEntityCode;
    private String ticketEntityCode;
    private String imageEntityCode;
}
