/*
 * Validates a request to update a central user and passes it on by publishing it through the
 * RabbitMQ direct-exchange helper under the name "in.updateCentralUserQueue". The response only
 * confirms that the message was accepted for processing, not that the user was actually updated.
 */
package com.calnelor.bigproject.openapi.controller.supplier.process;

import com.calnelor.bigproject.openapi.client.model.UpdateCentralUserRequest;
import com.calnelor.elephant.basecommon.process.AbstractApiProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import javax.validation.ValidationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class UpdateCentralUserProcess extends AbstractApiProcess<UpdateCentralUserRequest, Boolean>{
	
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Autowired
	private RabbitmqUtils rabbitmqUtils;

	@Override
	protected void check(UpdateCentralUserRequest request) throws ValidationException {
		// The parent class's checks run first; this override only adds the rule that companyNo
		// must be non-empty.
		super.check(request);
		if(ValidatorUtil.isEmpty(request.getCompanyNo())){
			throw new ValidationException("公司编号【companyNo】不能为空");
		}
		
	}

	@Override
	protected CommonResponse<Boolean> process(UpdateCentralUserRequest request) throws RuntimeException {
		// Any exception from publishing is caught and turned into a failed response, so callers
		// never receive a thrown error from this step.
		try {
			rabbitmqUtils.sendByDirectExchange("in.updateCentralUserQueue",request );
			return CommonResponse.ok("更新中心用户信息接收成功");
		} catch (Exception e) {
			logger.error("更新中心用户信息接收异常成功: {}", e.getStackTrace());
			return CommonResponse.failed("更新中心用户信息接收异常成功");
		}
	}
}
