/*
 * Re-queues a logged publish/subscribe message: it loads the log record by id, rejects it unless
 * it exists and belongs to the caller's tenant, then sends the stored record to a retry queue
 * through a direct exchange.
 */
package com.calnelor.elephant.image.controller.pubsublog.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.RetryPubSubRequest;
import com.calnelor.elephant.image.core.repository.dao.PubSubLogDao;
import com.calnelor.elephant.image.core.repository.model.PubSubLogEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 功能：发布订阅消息重试
 **/
@Service
public class PubSubRetryProcess extends AbstractProcess<RetryPubSubRequest, Boolean> {

	@Autowired
	private PubSubLogDao pubSubLogDao;
	
	@Autowired
	private RabbitmqUtils rabbitmqUtils;

    @Override
    protected CommonResponse<Boolean> process(RetryPubSubRequest request) throws RuntimeException {
    	
    	PubSubLogEntity entity = pubSubLogDao.selectByPrimaryKey(request.getLogId());
    	
    	// A record owned by another tenant gets the same "not found" failure as a missing one.
    	if(ValidatorUtil.isEmpty(entity) || !UserInfoHolder.get().getTenantId().equals(entity.getTenantId())) {
        	return CommonResponse.failed("重试失败,未查询到该条记录");
    	}
    	
    	Map<String,Object> prop = new HashMap<>();
    	// The tenant code travels as a message property beside the entity.
    	prop.put("tenantCode", UserInfoHolder.get().getTenantCode());

    	// The message body is the whole log entity as read, not the request.
    	rabbitmqUtils.sendByDirectExchange("imagePubSubRetryQueue",entity,prop);
    	
        // Success here only means the send returned without throwing.
        return CommonResponse.ok("重试成功");
    }

}
