package com.calnelor.elephant.image.core.domain.common;

import com.alibaba.fastjson.JSONObject;
import java.util.List;
import lombok.Data;

/** The departments (each with its orgId) configured for one purchaser tax number. */
@Data
public class UserDepartMentBean {
    private String purchaserTaxNo;
    /**
     * This is fastjson's JSONObject, a different class from the hutool JSONObject in the commit
     * messages. Reading orgId out of it is left to the caller.
     */
    private List<JSONObject> departments;
}
