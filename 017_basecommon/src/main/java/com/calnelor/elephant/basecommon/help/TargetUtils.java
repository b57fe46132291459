package com.calnelor.elephant.basecommon.help;

import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;

/**
 * 取AOP代理背后的真实对象
 */
public class TargetUtils {

    /**
     * 逐层解开代理；非代理或取不到目标时返回原对象
     */
    public static Object getTarget(Object bean) {
        Object target = bean;
        try {
            while (AopUtils.isAopProxy(target) && target instanceof Advised) {
                Object inner = ((Advised) target).getTargetSource().getTarget();
                if (inner == null) {
                    break;
                }
                target = inner;
            }
        } catch (Exception e) {
            return target;
        }
        return target;
    }
}
