/*
 * Looks up one pub/sub log row by its key and answers it only if it belongs to the current user's
 * tenant.
 */
package com.calnelor.elephant.wilmar.image.controller.pubsublog.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.core.repository.dao.PubSubLogDao;
import com.calnelor.elephant.wilmar.image.core.repository.model.PubSubLogEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * One pub/sub log row of the user's tenant by its id.
 */
@Service
public class GetPubSubLogDetailProcess extends AbstractKeyProcess<Long, BaseRequest, PubSubLogEntity> {

    @Autowired
    private PubSubLogDao pubSubLogDao;

    @Override
    protected CommonResponse<PubSubLogEntity> process(Long logId, BaseRequest request) throws RuntimeException {
        PubSubLogEntity entity = pubSubLogDao.selectByPrimaryKey(logId);
        // A missing row and another tenant's row give the same "日志不存在" failure, so the caller
        // cannot tell the two apart.
        return entity == null || !UserInfoHolder.get().getTenantId().equals(entity.getTenantId()) ? CommonResponse.failed("日志不存在") : CommonResponse.ok("成功", entity);
    }
}
