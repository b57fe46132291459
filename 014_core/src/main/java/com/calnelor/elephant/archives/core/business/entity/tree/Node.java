/*
 * Describes a nested-set tree entry that Tree reads and rewrites: id, name, parent id, level, left
 * and right bounds, and an order string, each with a setter.
 */
package com.calnelor.elephant.archives.core.business.entity.tree;

import com.google.common.collect.Maps;

import java.util.Map;

public interface Node {

  Long getId();

  String getName();

  Long getLevel();

  void level(Long level);

  Long getLeftValue();

  void leftValue(Long leftValue);

  Long getRightValue();

  void rightValue(Long rightValue);

  Long getParentId();

  void parentId(Long parentId);

  String getOrder();

  void order(String order);

  default boolean isRoot() {
    // A null or zero parent id marks the root.
    return getParentId() == null || getParentId() == 0;
  }

  /**
   * The keys name the two bound columns, so a caller can persist just the shifted values.
   */
  default Map<String, Object> updateMap() {
    Map<String, Object> update = Maps.newHashMap();
    update.put("left_value", getLeftValue());
    update.put("right_value", getRightValue());
    return update;
  }
}
