/*
 * Walks Spring AOP proxy layers through their Advised target sources until it reaches an object
 * that is not a CGLIB proxy.
 */
package com.calnelor.elephant.basecommon.help;

import org.springframework.aop.framework.Advised;
import org.springframework.aop.support.AopUtils;

/**
 * 取AOP代理背后的真实对象
 */
public class TargetUtils {

    /**
     * 逐层解开类代理（CGLIB，目标的方法可在代理上调用）；JDK代理（如Feign客户端）保留，其上只能调用它自己的方法；
     * 非代理或取不到目标时返回原对象
     */
    public static Object getTarget(Object bean) {
        Object target = bean;
        try {
            // Each pass peels one layer, so a bean under two CGLIB proxies needs two passes.
            while (AopUtils.isCglibProxy(target) && target instanceof Advised) {
                Object inner = ((Advised) target).getTargetSource().getTarget();
                if (inner == null) {
                    break;
                }
                target = inner;
            }
        } catch (Exception e) {
            // On failure the deepest object reached so far is returned.
            return target;
        }
        return target;
    }
}
