/*
 * Collects the Spring Validator beans whose first implemented generic interface is parameterized
 * with the given argument class. It returns them sorted by getOrder, ready for
 * EasyValidator.doValidate, and queries the application context again on every call.
 */
package com.calnelor.elephant.archives.core.business.validation;

import com.google.api.client.util.Lists;
import com.calnelor.elephant.archives.core.business.util.SpringContextUtils;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * 简单的校验器工厂
 */
public class EasyFactory {

    @SuppressWarnings("unchecked")
    public static <A> List<Validator<A, ? extends ValidatorResult>> getValidators(Class<?> argClazz) {

        final List<Validator<A, ? extends ValidatorResult>> validators =  Lists.newArrayList();

        Map<String, Validator> validatorMap =  SpringContextUtils.getBeansOfType(Validator.class);

        validatorMap.forEach((k,v)-> {
            // Only the first directly declared interface of the bean class is inspected, so a bean
            // that implements Validator through a superclass or as a later interface is skipped.
            Type para0 = v.getClass().getGenericInterfaces().length > 0 ? v.getClass().getGenericInterfaces()[0] : null;
            if(para0 instanceof ParameterizedType){
                Type genericType = ((ParameterizedType)para0).getActualTypeArguments()[0];
                // The type must match exactly; a validator typed for a supertype of argClazz is
                // not picked up.
                if(genericType.equals(argClazz)){
                    validators.add(v);
                }
            }

        });

        return validators.stream().sorted(Comparator.comparing(Validator::getOrder)).collect(Collectors.toList());
    }
}
