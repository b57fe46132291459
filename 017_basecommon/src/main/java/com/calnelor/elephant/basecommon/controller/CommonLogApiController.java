/*
 * Exposes a POST endpoint that replays a logged call. The entity's method code selects a bean
 * method registered in StartupListener, the stored JSON params are parsed into that method's
 * parameter types, and the method is invoked reflectively. An unknown code, a parse error or an
 * invocation failure all produce a failed response; only a completed invocation produces success.
 */
package com.calnelor.elephant.basecommon.controller;

import com.alibaba.fastjson.JSON;
import com.calnelor.elephant.basecommon.log.LogApiEntity;
import com.calnelor.elephant.basecommon.log.StartupListener;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class CommonLogApiController {

    protected Logger logger = LoggerFactory.getLogger(getClass());

    @RequestMapping(value = "/common/retryLogApi", method = RequestMethod.POST)
    public CommonResponse logApiRetry(@RequestBody LogApiEntity request) {
        try {
            if (!retryInterfaces(request)) {
                return CommonResponse.failed("重试失败!");
            }
        } catch (Exception e) {
            logger.error("重试失败", e);
            return CommonResponse.failed("重试失败!");
        }
        return CommonResponse.ok("重试成功!");
    }

    private boolean retryInterfaces(LogApiEntity logApiEntity){
        Map<String, StartupListener.Target> map =  StartupListener.getRegMethods();
        // An unregistered method code returns false, which the endpoint reports as a plain
        // failure.
        if(map.containsKey(logApiEntity.getMethodCode())){
            StartupListener.Target target = map.get(logApiEntity.getMethodCode());
            // Params must be a JSON array whose items line up with the method's parameters in
            // order. Generic types keep element types for collection parameters. Parse errors
            // propagate to logApiRetry's catch.
            Object[] objects = JSON.parseArray(logApiEntity.getParams(), target.getMethod().getGenericParameterTypes()).toArray();
            try {
                // The method's return value is ignored. An exception thrown inside the method
                // arrives wrapped in InvocationTargetException.
                target.getMethod().invoke(target.getBean(),objects );
                return true;
            } catch (IllegalAccessException e) {
                logger.error("重试失败", e);
                return false;
            } catch (InvocationTargetException e) {
                logger.error("重试失败", e);
                return false;
            }
        }
        return  false;
    }
}
