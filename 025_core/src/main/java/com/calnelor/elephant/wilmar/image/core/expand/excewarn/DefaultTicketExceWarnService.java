/*
 * Default ticket exception-warning hook: customHandle only writes a debug log with the tenant and
 * ticket code and leaves the passed buffers and update JSON unchanged.
 */
package com.calnelor.elephant.wilmar.image.core.expand.excewarn;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Dispatch(isDefault = true)
@Component
public class DefaultTicketExceWarnService {

    protected Logger logger = LoggerFactory.getLogger(this.getClass());

    public  void customHandle(Long tenantId, JSONObject ticketJson, String ticketCode, StringBuffer exceBuffer, StringBuffer warnBuffer, JSONObject updateJson) {

        logger.debug("执行了默认的租户校验单证自定义异常预警：【tenantId:{}, ticketCode:{}】", tenantId, ticketCode);
    }
}
