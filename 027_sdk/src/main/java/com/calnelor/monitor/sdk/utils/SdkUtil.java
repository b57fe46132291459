/*
 * Reflection helpers that build a MonitorPoint from an arbitrary event object. create reads the
 * EventType annotation, fills the index map from an indexData field and from fields named after
 * IndexDataType codes, and copies tenantId. Field lookup walks superclasses and caches per class,
 * and the getters return null instead of throwing.
 */
package com.calnelor.monitor.sdk.utils;

import com.calnelor.monitor.sdk.annotation.EventType;
import com.calnelor.monitor.sdk.dto.MonitorPoint;
import com.calnelor.monitor.sdk.enums.IndexDataType;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.StringUtils;

public class SdkUtil {

    private SdkUtil() {

    }

    /**
     * invoke java method using reflection
     */
    public static Object invoke(Object methodObject, String methodName, Object[] args) {
        // Parameter types come from each argument's runtime class, and getMethod only finds public
        // methods with exactly those types, so one declared with a supertype or primitive
        // parameter is not found and null is returned.
        Class ownerClass = methodObject.getClass();

        Class[] argsClass = new Class[args.length];
        
        int j = args.length;
        for (int i = 0; i < j; i++) {
            argsClass[i] = args[i].getClass();
        }

        try {
            Method method = ownerClass.getMethod(methodName, argsClass);
            boolean accessible = method.isAccessible();
            if (!accessible) {
                method.setAccessible(true);
            }
            Object result = method.invoke(methodObject, args);
            // Restores the earlier accessible flag; any failure on the way yields null.
            method.setAccessible(accessible);
            return result;
        } catch (Exception e) {
        }

        return null;
    }

    public static Object getProperty(Object bean, String name) {
        try {
            // A missing field comes back as null, which fails on the next line and so also returns
            // null.
            Field field = getAllDeclareFieldByCache(bean.getClass(), name);

            boolean accessible = field.isAccessible();
            if (!accessible) {
                field.setAccessible(true);
            }
            Object value = field.get(bean);

            field.setAccessible(accessible);
            return value;
        } catch (Exception e) {
        }
        return null;
    }

    public static List<Field> getAllDeclareFields(Class<?> clazz) {
        List<Field> fieldList = new ArrayList<>();
        Class<?> clazzTemp = clazz;
        // Walks up to, but not including, Object; subclass fields come first, so a shadowed name
        // resolves to the subclass field.
        while (clazzTemp != null && clazzTemp != Object.class) {
            fieldList.addAll(new ArrayList(Arrays.asList(clazzTemp.getDeclaredFields())));
            clazzTemp = clazzTemp.getSuperclass();
        }
        return fieldList;
    }

    /**
     * Per-class list of all declared fields, shared across threads.
     */
    private static final Map<Class<?>, List<Field>> CACHE_FILED_MAP = new ConcurrentHashMap<>();

    public static Field getAllDeclareFieldByCache(Class<?> clazz, String fieldName) {
        List<Field> cacheFields = CACHE_FILED_MAP.get(clazz);
        List<Field> fields;
        // Only non-empty lists are cached, so a class with no fields is rescanned on every call.
        if (null == cacheFields || cacheFields.isEmpty()) {
            fields = getAllDeclareFields(clazz);
            if (!fields.isEmpty()) {
                CACHE_FILED_MAP.put(clazz, fields);
            }
        } else {
            fields = cacheFields;
        }
        // First field whose name equals fieldName, or null when none does.
        return fields.stream().filter(f -> org.apache.commons.lang3.StringUtils.equals(fieldName, f.getName())).findFirst().orElse(null);
    }

    private static String INVOICE_NO = "invoiceNo";
    private static String INVOICE_CODE = "invoiceCode";

    public static String asString(Object value) {
        return null == value ? null : value.toString();
    }

    public static Map<String, List<String>> asMap(Object value) {
        // Unchecked cast, no copy: a non-null indexData map from the event is filled in place by
        // create.
        return null == value ? new HashMap<>() : (Map<String, List<String>>) value;
    }

    public static boolean isBlank(String value) {
        return null == value || value.trim().length() == 0;
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static <T> MonitorPoint create(T eventInstance) {

        MonitorPoint monitorPoint = new MonitorPoint();

        EventType eventType = eventInstance.getClass().getAnnotation(EventType.class);
        if(null != eventType && isNotBlank(eventType.value())) {
            monitorPoint.setEventType(eventType.value());
        }

        // Starts from the event's own indexData, if any, and only adds entries it lacks.
        Map<String, List<String>> indexData = asMap(getProperty(eventInstance, "indexData"));

        Arrays.stream(IndexDataType.values()).forEach(p -> {
            // INVOICE is checked under the invoiceNo key but written under its code, invoice;
            // every other type uses its code for both.
            String key = IndexDataType.INVOICE.equals(p) ? INVOICE_NO : p.getCode();
            if (indexData.get(key) == null) {
                String value = null;
                // For example invoiceNo 123 and invoiceCode 456 give "123,456"; a null invoiceCode
                // gives "123,null", and a blank invoiceNo adds nothing.
                if (IndexDataType.INVOICE.equals(p)) {
                    // invoice index value is "invoiceNo,invoiceCode"
                    String invoiceNo = asString(getProperty(eventInstance, INVOICE_NO));
                    if (StringUtils.isNotBlank(invoiceNo)) {
                        String invoiceCode = asString(getProperty(eventInstance, INVOICE_CODE));
                        value = invoiceNo + "," + invoiceCode;
                    }
                } else {
                    value = asString(getProperty(eventInstance, p.getCode()));
                }
                // Each value is wrapped in a one-element immutable list; a null property adds no
                // key.
                if (value != null) {
                    indexData.put(p.getCode(), Collections.singletonList(value));
                }
            }
        });

        monitorPoint.setIndexData(indexData);

        // A blank or absent tenantId leaves the point's tenant unset.
        String tenantId = asString(getProperty(eventInstance, "tenantId"));
        if (isNotBlank(tenantId)) {
            monitorPoint.setTenantId(tenantId);
        }

        return monitorPoint;
    }
}
