/*
 * Static helpers that move data between beans, maps and fastjson JSONObjects. copyProperties
 * copies matching properties through cached cglib BeanCopier instances, passing each value through
 * PropertyConverter to coerce its type. The convertObject overloads flatten dotted map keys,
 * rename them with NameUtils.firstLowerName and bind the result to a class through a JSON round
 * trip. convertJSON and convertUnlineJSON serialize an object and rename only its top-level keys,
 * while convertObjectToJSON reads getters itself and names keys with camelToUnderline.
 */
package com.calnelor.elephant.basecommon.help;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.log.LogApiEntity;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.beans.PropertyDescriptor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cglib.beans.BeanCopier;
import org.springframework.cglib.core.Converter;

public class BeanUtils {

  private static Logger logger = LoggerFactory.getLogger(BeanUtils.class);

  private static final char UNDERLINE = '_';

  /**
   * Cache of copiers keyed by source class name followed by destination class name, so each class
   * pair builds its BeanCopier only once.
   */
  private static Map<String, BeanCopier> copierMap = new HashMap<>();

  /**
   * One shared converter, which holds no state between calls.
   */
  private static PropertyConverter propertyConverter = new PropertyConverter();

  /**
   * Exceptions are logged and swallowed, so dest may be left partly filled; a null src or dest
   * fails inside the try and is only logged.
   */
  public static void copyProperties(Object src, Object dest) {
    try {
      String key = src.getClass().getName() + dest.getClass().getName();
      BeanCopier copier;
      if (copierMap.containsKey(key)) {
        copier = copierMap.get(key);
      } else {
        // Passing true makes the copier hand every property value to propertyConverter, with the
        // destination setter's type as target.
        copier = BeanCopier.create(src.getClass(), dest.getClass(), true);
        copierMap.put(key, copier);
      }
      copier.copy(src, dest, propertyConverter);
    } catch (Exception e) {
      e.printStackTrace();
      logger.error("属性复制发生异常!", e);
    }
  }

  private static class PropertyConverter implements Converter {

    @Override
    public Object convert(Object value, Class target, Object context) {
      if (value == null) {
        return null;
      }
      try {
        if (value.getClass().equals(target)) {
          return value;
        }
        if (target.equals(BigDecimal.class)) {
          // Goes through toString, so Double 0.1 becomes BigDecimal "0.1" and not its exact binary
          // value.
          return new BigDecimal(value.toString());
        }
        if (target.equals(Long.class)) {
          if (value.getClass().equals(Date.class)) {
            // A Date becomes epoch milliseconds; any other value is parsed from its text, so
            // Integer 5 gives 5L.
            return ((Date) value).getTime();
          } else {
            return Long.valueOf(value.toString());
          }
        }
        if (target.equals(Integer.class)) {
          return Integer.valueOf(value.toString());
        }
        if (target.equals(int.class)) {
          return Integer.valueOf(value.toString()).intValue();
        }
        if (target.equals(String.class)) {
          return value.toString();
        }
        if (target.isEnum()) {
          // Matches the constant by name, so the text must equal it exactly.
          return Enum.valueOf(target, value.toString());
        }
        if (target.equals(Date.class)) {
          // Only a Long becomes a Date; other sources fall through to the final return.
          if (value.getClass().equals(Long.class)) {
            return new Date(Long.parseLong(value.toString()));
          }
        }
        return value;
      } catch (Exception e) {
        logger.error("src value:[{}],target class:[{}]类型转换错误", value, target, e);
        // A failed conversion, such as "abc" to Long, is logged and yields null for that property.
        return null;
      }
    }
  }

  public static <T> T convertObject(Map<String, Object> entities, Class<T> tClass) {
    if (entities == null) {
      return null;
    }
    JSONObject obj = new JSONObject();
    entities.entrySet().forEach(entry -> {
          String key = entry.getKey();
          // Only the last dotted segment is kept: "a.b.c.method_code" becomes "method_code".
          if (key.contains(".")) {
            String[] keys = key.split("[.]");
            key = keys[keys.length - 1];
          }
          // A shortened key is dropped if obj already holds it as given, so a plain key wins over
          // a dotted one only when it is visited first; which is first depends on the map's
          // iteration order.
          if (obj.containsKey(key) && !key.equals(entry.getKey())) {
            return;
          }
          obj.put(NameUtils.firstLowerName(key), entry.getValue());
        }
    );
    // The JSON text round trip lets fastjson bind and convert values into tClass.
    return JSON.parseObject(obj.toJSONString(), tClass);
  }

  public static JSONObject convertJSON(Object obj) {
    if (obj == null) {
      return new JSONObject();
    }
    // Serializing then parsing gives a map of the object's properties; only top-level keys are
    // renamed and nested objects keep theirs.
    JSONObject json = JSON.parseObject(JSON.toJSONString(obj));
    JSONObject result = new JSONObject();
    json.entrySet().forEach(entry -> {
          result.put(NameUtils.cameName(entry.getKey()), entry.getValue());
        }
    );
    return result;
  }

  public static JSONObject convertUnlineJSON(Object obj) {
    if (obj == null) {
      return new JSONObject();
    }
    JSONObject json = JSON.parseObject(JSON.toJSONString(obj));
    JSONObject result = new JSONObject();
    json.entrySet().forEach(entry -> {
          result.put(NameUtils.firstLowerName(entry.getKey()), entry.getValue());
        }
    );
    return result;
  }

  /**
   * Applies the single-map conversion to each element; when ValidatorUtil.isEmpty reports the list
   * empty, a new empty list is returned.
   */
  public static <T> List<T> convertObject(List<Map<String, Object>> entityMaps, Class<T> tClass) {
    if (ValidatorUtil.isEmpty(entityMaps)) {
      return new ArrayList<>();
    }
    return entityMaps.stream().map(entityMap -> {
          JSONObject obj = new JSONObject();
          entityMap.entrySet().forEach(entry -> {
                String key = entry.getKey();
                if (key.contains(".")) {
                  String[] keys = key.split("[.]");
                  key = keys[keys.length - 1];
                }
                if (obj.containsKey(key) && !key.equals(entry.getKey())) {
                  return;
                }
                obj.put(NameUtils.firstLowerName(key), entry.getValue());
              }
          );
          return JSON.parseObject(obj.toJSONString(), tClass);
        }
    ).collect(Collectors.toList());
  }

  public static List<JSONObject> convertJSON(List<?> objs) {
    if (ValidatorUtil.isEmpty(objs)) {
      return new ArrayList<>();
    }
    return objs.stream().map(obj -> {
          JSONObject json = JSON.parseObject(JSON.toJSONString(obj));
          JSONObject result = new JSONObject();
          json.entrySet().forEach(entry -> {
                result.put(NameUtils.cameName(entry.getKey()), entry.getValue());
              }
          );
          return result;
        }
    ).collect(Collectors.toList());
  }

  public static JSONObject convertObjectToJSON(Object obj, Class clazz) {
    JSONObject jsonObject = new JSONObject();
    try {
      // Only fields declared on obj's own runtime class are visited, but getters are looked up on
      // clazz; a field with no getter there is logged and skipped.
      Field[] fields = obj.getClass().getDeclaredFields();
      for (Field field : fields) {
        try {
          String dstName = camelToUnderline(field.getName());
          PropertyDescriptor pd = new PropertyDescriptor(field.getName(), clazz);
          Method method = pd.getReadMethod();
          jsonObject.put(dstName, method.invoke(obj));
        } catch (Exception e) {
          logger.warn("field:[{}],target class:[{}]属性读取失败", field.getName(), clazz, e);
        }
      }
    } catch (Exception e) {
      // Reached when obj is null, leaving an empty result.
      logger.error("src value:[{}],target class:[{}]类型转换错误", obj, clazz, e);
    }
    return jsonObject;
  }

  public static String camelToUnderline(String param) {
    if (StringHelp.safeIsEmpty(param)) {
      return "";
    }
    StringBuilder sb = new StringBuilder();
    int len = param.length();
    for (int i = 0; i < len; i++) {
      char c = param.charAt(i);
      // Each capital becomes an underscore plus its lowercase: "userId" gives "user_id", "UserId"
      // gives "_user_id", "URL" gives "_u_r_l".
      if (Character.isUpperCase(c)) {
        sb.append(UNDERLINE);
        sb.append(Character.toLowerCase(c));
      } else {
        sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * Sample run of convertObject, including a dotted key shortened to "method_code".
   */
  public static void main(String[] args) {

    Map<String, Object> map = new HashMap<>();
    map.put("is_retry", 0);
    map.put("a.b.c.method_code", "code");
    map.put("method_description", "test");
    LogApiEntity entity = convertObject(map, LogApiEntity.class);
    System.out.println(entity);
  }

}
