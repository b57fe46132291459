// Stand-in for the platform general library (com.calnelor.general), which is not served.
package com.calnelor.general.core.common.copier;

import com.google.common.base.CaseFormat;
import com.google.common.base.Converter;

import java.beans.PropertyDescriptor;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.BeansException;
import org.springframework.core.convert.support.DefaultConversionService;

/** Copies beans to entity maps (lower_underscore keys) and back. */
public class MapCopier {

    /** Every readable property under its lower_underscore name, each value passed through the editor. */
    public Map<String, Object> beanToMap(Object bean, BiFunction<String, Object, Object> editor) {
        Map<String, Object> map = new LinkedHashMap<>();
        BeanWrapper wrapper = new BeanWrapperImpl(bean);
        for (PropertyDescriptor pd : wrapper.getPropertyDescriptors()) {
            if (pd.getReadMethod() == null || "class".equals(pd.getName())) {
                continue;
            }
            String key = CaseFormat.LOWER_CAMEL.to(CaseFormat.LOWER_UNDERSCORE, pd.getName());
            map.put(key, editor.apply(key, wrapper.getPropertyValue(pd.getName())));
        }
        return map;
    }

    /**
     * A new bean whose properties take the map's values, each looked up under the converted
     * property name; missing keys and values that do not fit the property are left out.
     */
    public <T> T mapToBeanIgnoreMatch(Map<String, Object> map, Converter<String, String> converter, Class<T> type) {
        T bean = BeanUtils.instantiateClass(type);
        BeanWrapper wrapper = new BeanWrapperImpl(bean);
        wrapper.setConversionService(DefaultConversionService.getSharedInstance());
        for (PropertyDescriptor pd : wrapper.getPropertyDescriptors()) {
            String key = converter.convert(pd.getName());
            if (pd.getWriteMethod() == null || !map.containsKey(key)) {
                continue;
            }
            Object value = map.get(key);
            if (value instanceof Number && LocalDateTime.class == pd.getPropertyType()) {
                value = LocalDateTime.ofInstant(Instant.ofEpochMilli(((Number) value).longValue()), ZoneId.systemDefault());
            }
            try {
                wrapper.setPropertyValue(pd.getName(), value);
            } catch (BeansException ignored) {
                // a value that does not fit the property is left out
            }
        }
        return bean;
    }
}
