package com.calnelor.elephant.image.core.facade.dto.commit;

import cn.hutool.json.JSONObject;

import lombok.Data;

/**
 * The submit-cancel message of one ticket, as it is published: who cancels, the image (or its
 * recognition task) and the ticket it names, when, and extra info such as the user code.
 */
@Data
public class PubSubmitCancelDto {
    /**
     * The ids are text here, although collectionId and userTime are numbers, so convert them when
     * matching against Long ids.
     */
    private String tenantId;
    private String userId;
    private String userName;
    private String imageId;
    private String ticketId;
    private Long collectionId;
    private Long userTime;
    /**
     * This is hutool's JSONObject, not fastjson's; the two are different classes.
     */
    private JSONObject extendInfo;
}
