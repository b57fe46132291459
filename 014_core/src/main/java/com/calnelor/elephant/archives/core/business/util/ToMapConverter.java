/*
 * Converts BaseEntity objects to flat maps and back. entity2map starts from the entity's toOQSMap
 * result, drops its ext entry, then merges in the ext values with renamed keys and finally any
 * extra values. map2entity builds the entity from the map with UltramanUtils, then gathers every
 * key that names no field of the class into a new ext map. The list overloads treat a null list as
 * empty.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.entity.BaseEntity;
import com.calnelor.elephant.basecommon.help.NameUtils;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;

public class ToMapConverter {

  public static Map<String, Object> entity2map(BaseEntity baseEntity) {
    return entity2map(baseEntity, Collections.EMPTY_MAP);
  }

  public static List<Map<String, Object>> entity2map(List<? extends BaseEntity> baseDtoList) {
    return ListUtils.emptyIfNull(baseDtoList).stream().map(baseDto -> entity2map(baseDto))
        .collect(Collectors.toList());
  }

  public static Map<String, Object> entity2map(BaseEntity baseEntity, Map<String, Object> addValue) {
    Map<String, Object> payload = MapUtils.emptyIfNull(baseEntity.toOQSMap());
    Map<String, Object> extMap = MapUtils.emptyIfNull(baseEntity.getExt());
    //转为小驼峰
    Map<String, Object> lowerExtMap = Maps.newHashMap();
    // Keys containing ".id" keep their exact spelling; every other ext key is renamed with
    // NameUtils.cameName before merging.
    extMap.forEach((key, value) -> {
      //subField.id
      if (StringUtils.contains(key, ".id")) {
        lowerExtMap.put(key, value);
        return;
      }
      lowerExtMap.put(NameUtils.cameName(key), value);
    });

    // The order sets precedence: ext values overwrite same-named payload entries, and addValue
    // overwrites both.
    payload.remove("ext");
    payload.putAll(lowerExtMap);
    payload.putAll(addValue);
    return payload;
  }

  public static List<Map<String, Object>> entity2map(List<? extends BaseEntity> baseDtoList,
      Map<String, Object> addValue) {
    return ListUtils.emptyIfNull(baseDtoList).stream().map(baseDto -> entity2map(baseDto, addValue))
        .collect(Collectors.toList());
  }

  public static <T extends BaseEntity> List<T> map2entity(List<Map<String, Object>> list,
      Class<T> clazz) {
    return ListUtils.emptyIfNull(list).stream().map(map -> map2entity(map, clazz))
        .collect(Collectors.toList());
  }

  public static <T extends BaseEntity> T map2entity(Map<String, Object> inputMap, Class<T> clazz) {
    // A null or empty map gives null rather than an empty entity.
    if (MapUtils.isEmpty(inputMap)) {
      return null;
    }
    Map<String, Object> map = MapUtils.emptyIfNull(inputMap);
    T t = UltramanUtils.convertObject(map, clazz);
    Map<String, Field> fieldMap = cn.hutool.core.util.ReflectUtil.getFieldMap(clazz);

    Map<String, Object> ext = Maps.newHashMap();
    Set<String> keySet = map.keySet();
    // A key counts as declared when NameUtils.firstLowerName(key) names a field of clazz.
    // Undeclared keys containing a dot are stored under their own name, and the rest under the
    // firstLowerName form.
    keySet.stream()
        .filter(key -> !Optional.ofNullable(fieldMap.get(NameUtils.firstLowerName(key))).isPresent())
        .forEach(key -> {
          if (StringUtils.contains(key, ".")) {
            ext.put(key, map.get(key));
          } else {
            ext.put(NameUtils.firstLowerName(key), map.get(key));
          }

        });

    // This ext replaces whatever convertObject set, so afterwards it holds only the undeclared
    // keys.
    t.setExt(ext);
    return t;
  }

}
