/*
 * Sets the tenant for each RabbitMQ listener call from the message it receives. It wraps every
 * method annotated with RabbitListener and takes the first Message argument. It copies that
 * message's tenantCode header into the ContextService and, when LogContext holds no tenant yet,
 * into a new TenantInfo. Then it runs the listener and clears the context afterwards.
 */
package com.calnelor.elephant.image.core.business.config.aop;

import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.xlog.core.model.LogContext;
import com.calnelor.xlog.core.model.TenantInfo;

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.MapUtils;
import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.core.Message;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

@Order
@Aspect
@Component
@AllArgsConstructor
public class MultiOQSAspect {

    private static final Logger log = LoggerFactory.getLogger(MultiOQSAspect.class);

    private final ContextService contextService;

    @Pointcut("@annotation(org.springframework.amqp.rabbit.annotation.RabbitListener)")
    public void rabbitMqPoint() {

    }


    @Around("rabbitMqPoint()")
    public void afterRun(JoinPoint joinPoint)   {
        // If no argument is a Message, no tenant is set, but the listener still runs.
        Message message = null;
        if(null != joinPoint.getArgs()) {
            for(Object obj: joinPoint.getArgs()) {
                if(obj instanceof Message) {
                    message = (Message) obj;
                    break;
                }
            }
        }

        if(null != message) {
            // 获取message中租户信息设置租户信息
            String tenantCode = MapUtils.getString(message.getMessageProperties().getHeaders(), "tenantCode");
            contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenantCode);
            TenantInfo tenantInfo = LogContext.getTenantInfo();
            // An existing TenantInfo is left as is, even if its code differs from this message's.
            if(tenantInfo == null) {
                tenantInfo = new TenantInfo();

                tenantInfo.setTenantCode(tenantCode);
                LogContext.setTenantInfo(tenantInfo);
            }
        }

        try{
            ((ProceedingJoinPoint) joinPoint).proceed();
        } catch (Throwable e) {
            log.error("多租户mq执行异常", e);
        } finally {
            // Runs in finally, so the values set above do not outlive this call, whether proceed
            // returns or throws.
            contextService.clear();
        }
    }

}
