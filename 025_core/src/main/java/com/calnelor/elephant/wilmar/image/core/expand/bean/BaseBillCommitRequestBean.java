/*
 * Request body that commits base bills, each entity carrying only its bill code.
 */
package com.calnelor.elephant.wilmar.image.core.expand.bean;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import java.util.List;

import lombok.Data;

@Data
public class BaseBillCommitRequestBean extends BaseRequest {
    private List<EntityObj> entities;
}
