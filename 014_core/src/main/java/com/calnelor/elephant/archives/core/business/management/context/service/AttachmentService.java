package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.business.entity.AttachementEntity;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import java.util.Map;

/**
 * <p>
 * 〈附件service〉
 */
public interface AttachmentService {

    /**
     * listAttachment:(附件查询).
     *
     * @param queryRequest
     * @return 附件数据集合
     */
    DataCollection<Map<String, Object>> listAttachment(ConditionQueryRequest queryRequest);

    /**
     * 判断附件是否需要更新报文类型相关信息
     *
     * @param attachment
     * @return
     */
    boolean judgeCustodyFormTypeUpdateFlag(AttachementEntity attachment);

}
