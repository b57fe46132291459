/*
 * Collects every bean method carrying @LogApi into one static registry keyed by its methodCode, so
 * other code can look up a method and its bean by code through getRegMethods. Spring calls
 * postProcessAfterInitialization once per bean after the bean is initialized. The method resolves
 * the object through TargetUtils.getTarget, scans the methods of that object's class, and
 * registers each annotated method. A second method whose methodCode is already in the map stops
 * the bean creation with a RuntimeException naming both methods.
 */
package com.calnelor.elephant.basecommon.log;

import com.calnelor.elephant.basecommon.annotation.LogApi;
import com.calnelor.elephant.basecommon.help.TargetUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;

@Component
public class StartupListener implements BeanPostProcessor {

    /**
     * Static, so every instance shares it; it holds the methods of beans processed so far.
     */
    private static Map<String, Target> regMethods = new HashMap<>();

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {

        //找到对象的真实实例
        Object realBean = TargetUtils.getTarget(bean);
        //获取所有声明的方法
        Method[] methods = ReflectionUtils.getUniqueDeclaredMethods(realBean.getClass());
        // getUniqueDeclaredMethods includes methods inherited from superclasses and drops
        // overridden duplicates, so an annotated method is seen once per class.
        if (methods != null) {
            for (Method method : methods) {
                //获取注解
                LogApi logApi = AnnotationUtils.findAnnotation(method, LogApi.class);
                // findAnnotation also picks up @LogApi declared on an overridden interface or
                // superclass method, not only on this method.
                if (null != logApi) {
                    // The check spans all beans: if bean A already registered code "x", any method
                    // of bean B or of A with "x" fails here.
                    if (regMethods.containsKey(logApi.methodCode())) {
                        //不允许注册重复code的方法
                        Target target = regMethods.get(logApi.methodCode());
                        String str = String.format("【%s.%s】和【%s.%s】存在重复methodCode:【%s】",
                                target.method.getDeclaringClass().getName(), target.method.getName(),
                                realBean.getClass().getName(), method.getName(), logApi.methodCode());

                        throw new RuntimeException(str);
                    } else {
                        // The stored bean is the object Spring passed in, while the method comes
                        // from the class of the resolved target object.
                        regMethods.put(logApi.methodCode(), new Target(bean, method));
                    }
                }
            }
        }
        return bean;
    }

    /**
     * Returns the live map itself, so callers see later registrations, and any change they make
     * alters the registry.
     */
    public static Map<String, Target> getRegMethods() {
        return regMethods;
    }


    /**
     * Pairs a bean instance with the annotated method to be invoked on it.
     */
    public static class Target {
        Object bean;
        Method method;

        public Target(Object bean, Method method) {
            this.bean = bean;
            this.method = method;
        }

        public Object getBean() {
            return bean;
        }

        public void setBean(Object bean) {
            this.bean = bean;
        }

        public Method getMethod() {
            return method;
        }

        public void setMethod(Method method) {
            this.method = method;
        }
    }

}
