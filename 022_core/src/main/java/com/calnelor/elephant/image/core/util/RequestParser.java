/*
 * Wraps a ConditionQueryRequest and edits it in place through chained calls: filter conditions on
 * the main entity and on related entities keyed by entity code, the fields returned for each,
 * paging, and sort order. The private constructor, reached only through parse, fills every null
 * container so the later methods can add and remove entries without null checks. Each mutator
 * returns this, and it changes the caller's own request object rather than building a new one.
 * value and subValue read back the values of the first matching condition and return an empty list
 * when none matches.
 */
package com.calnelor.elephant.image.core.util;

import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.Conditions;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.EntityItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldCondition;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.FieldSort;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.SubEntityItem;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.SubFieldCondition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class RequestParser implements IRequest<RequestParser> {

  /**
   * The request that every method mutates directly; it is the same object the caller passed to
   * parse.
   */
  private ConditionQueryRequest request;

  private RequestParser(ConditionQueryRequest request) {
    // A null request cannot be repaired, so it fails immediately with ElephantException instead of
    // later with a NullPointerException.
    if (request == null) {
      throw new ElephantException("request为空，无法转换");
    }
    this.request = request;

    // Fills in the condition container, its field and entity lists, the sort list, and the
    // returned-entity item and its lists, so every other method can assume none of them is null.
    if (request.getConditions() == null) {
      request.setConditions(new Conditions());
    }

    if (request.getConditions().getFields() == null) {
      request.getConditions().setFields(new ArrayList<>());
    }

    if (request.getConditions().getEntities() == null) {
      request.getConditions().setEntities(new ArrayList<>());
    }

    if (request.getSort() == null) {
      request.setSort(new ArrayList<>());
    }

    if (request.getEntity() == null) {
      request.setEntity(new EntityItem());
    }

    if (request.getEntity().getFields() == null) {
      request.getEntity().setFields(new ArrayList<>());
    }

    if (request.getEntity().getEntities() == null) {
      request.getEntity().setEntities(new ArrayList<>());
    }
  }

  public static RequestParser parse(ConditionQueryRequest request) {
    return new RequestParser(request);
  }

  /**
   * 设置主表查询字段请添加查询条件
   *
   * @param code code
   * @param op op
   * @param values values
   */
  @Override
  public RequestParser field(String code, ConditionOp op, Collection<?> values) {
    // Each value is converted with String.valueOf, so [1, true] becomes ["1", "true"] and a null
    // element becomes the text "null"; a null collection throws NullPointerException.
    List<String> strValues = values.stream().map(String::valueOf).collect(Collectors.toList());
    FieldCondition fieldCondition = new FieldCondition();
    fieldCondition.setCode(code);
    fieldCondition.setOperation(op);
    fieldCondition.setValue(strValues);
    // Appends without looking for an existing condition on the same code, so two calls with one
    // code add two conditions, and value() then returns only the first.
    this.request.getConditions().getFields().add(fieldCondition);
    return this;
  }

  @Override
  public RequestParser field(String code, ConditionOp op, Object... values) {
    List<String> strValues = Arrays.stream(values).map(String::valueOf).collect(Collectors.toList());
    // strValues is a List, so this resolves to the Collection overload rather than recursing into
    // the varargs one; re-stringifying strings leaves them unchanged.
    this.field(code, op, strValues);
    return this;
  }


  /**
   * 设置关联表查询字段，可以多次设置 请设置查询条件
   *
   * @param entityCode code
   * @param code code
   * @param op op
   * @param values values
   */
  @Override
  public RequestParser subField(String entityCode, String code, ConditionOp op, Collection<?> values) {
    List<String> strValues = values.stream().map(String::valueOf).collect(Collectors.toList());
    // Looks for a condition group already registered for this related entity, so repeated subField
    // calls with one entity code gather their conditions under a single group.
    boolean isExists = this.request.getConditions().getEntities().stream().anyMatch(field -> field.getCode().equals(entityCode));
    if (!isExists) {
      SubFieldCondition subFieldCondition = new SubFieldCondition();
      subFieldCondition.setCode(entityCode);
      subFieldCondition.setFields(new ArrayList<>());
      this.request.getConditions().getEntities().add(subFieldCondition);
    }
    // Adds the condition to every group with a matching code; after the step above there is at
    // least one.
    this.request.getConditions().getEntities().stream().filter(subField -> subField.getCode().equals(entityCode)).forEach(subField -> {
      FieldCondition fieldCondition = new FieldCondition();
      fieldCondition.setCode(code);
      fieldCondition.setOperation(op);
      fieldCondition.setValue(strValues);
      subField.getFields().add(fieldCondition);
    });

    return this;
  }

  @Override
  public RequestParser subField(String entityCode, String code, ConditionOp op, Object ... values) {
    List<String> strValues = Arrays.stream(values).map(String::valueOf).collect(Collectors.toList());
    this.subField(entityCode, code, op, strValues);

    return this;
  }


  /**
   * 移除主表查询字段
   *
   * @param codes codes
   */
  @Override
  public RequestParser removeField(Collection<String> codes) {
    // Removes every main condition whose code is listed, including duplicates added by repeated
    // field calls.
    this.request.getConditions().getFields().removeIf(field -> codes.contains(field.getCode()));
    return this;
  }

  @Override
  public RequestParser removeField(String ...codes) {
    return this.removeField(Arrays.asList(codes));
  }

  /**
   * 移除关联表查询字段
   *
   * @param entityCode code
   * @param codes codes
   */
  @Override
  public RequestParser removeSubField(String entityCode, Collection<String> codes) {
    // Only conditions inside groups with this entity code are removed; the group itself stays even
    // when it becomes empty.
    this.request.getConditions().getEntities().stream().filter(subField -> subField.getCode().equals(entityCode)).forEach(subField -> subField.getFields().removeIf(field -> codes.contains(field.getCode())));
    return this;
  }

  @Override
  public RequestParser removeSubField(String entityCode, String ... codes) {
    return this.removeSubField(entityCode, Arrays.asList(codes));
  }

  /**
   * 设置主表返回的字段
   *
   * @param fields fields
   */
  @Override
  public RequestParser item(Collection<String> fields) {
    // Replaces the returned-field list rather than merging into it: item("a") then item("b")
    // leaves only ["b"]; the copy keeps later removeItem calls from changing the caller's
    // collection.
    this.request.getEntity().setFields(new ArrayList<>(fields));
    return this;
  }

  @Override
  public RequestParser item(String ...fields) {
    this.item(Arrays.asList(fields));
    return this;
  }

  /**
   * 设置关联表返回字段
   *
   * @param entityCode code
   * @param fields fields
   */
  @Override
  public RequestParser subItem(String entityCode, Collection<String> fields) {
    if (this.request.getEntity().getEntities().isEmpty()) {
      this.request.getEntity().setEntities(new ArrayList<>());
    }

    // Creates the related-entity item once per entity code, then the step below overwrites its
    // field list with a copy of fields, replacing any earlier subItem call for that code.
    boolean isExists = this.request.getEntity().getEntities().stream().anyMatch(field -> field.getCode().equals(entityCode));
    if (!isExists) {
      SubEntityItem subEntityItem = new SubEntityItem();
      subEntityItem.setCode(entityCode);
      subEntityItem.setFields(new ArrayList<>());
      this.request.getEntity().getEntities().add(subEntityItem);
    }

    this.request.getEntity().getEntities().stream().filter(subField -> subField.getCode().equals(entityCode)).forEach(subField -> subField.setFields(new ArrayList<>(fields)));
    return this;
  }

  @Override
  public RequestParser subItem(String entityCode, String ... fields) {
    this.subItem(entityCode, Arrays.asList(fields));
    return this;
  }


  /**
   * 移除主表返回字段(指定字段)
   *
   * @param fields fields
   */
  @Override
  public RequestParser removeItem(Collection<String> fields) {
    // removeAll drops every occurrence of each named field; names that are not present are
    // ignored.
    this.request.getEntity().getFields().removeAll(fields);
    return this;
  }

  @Override
  public RequestParser removeItem(String ...fields) {
    return this.removeItem(Arrays.asList(fields));
  }

  /**
   * 移除关联表返回的指定字段
   *
   * @param entityCode code
   * @param fields fields
   */
  @Override
  public RequestParser removeSubItem(String entityCode, Collection<String> fields) {
    // Does nothing when no related-entity item has this code.
    this.request.getEntity().getEntities().stream().filter(subField -> subField.getCode().equals(entityCode)).forEach(subField -> subField.getFields().removeAll(fields));
    return this;
  }

  @Override
  public RequestParser removeSubItem(String entityCode, String ...fields) {
    return this.removeSubItem(entityCode, Arrays.asList(fields));
  }

  /**
   * 页码
   *
   * @param pageNo pageNo
   */
  @Override
  public RequestParser pageNo(Integer pageNo) {
    // Stored as given, with no range or null check.
    this.request.setPageNo(pageNo);
    return this;
  }

  /**
   * 页尺寸
   *
   * @param pageSize pageSize
   */
  @Override
  public RequestParser pageSize(Integer pageSize) {
    this.request.setPageSize(pageSize);
    return this;
  }

  /**
   * 排序字段
   *
   * @param field 字段名
   * @param order 排序 desc asc
   */
  @Override
  public RequestParser sort(String field, String order) {
    FieldSort fieldSort = new FieldSort();
    fieldSort.setField(field);
    fieldSort.setOrder(order);
    // Sort entries are appended in call order, so sort("a","desc").sort("b","asc") sorts by a,
    // then b; clearSort is the only way to drop them.
    this.request.getSort().add(fieldSort);
    return this;
  }

  /**
   * 移除所有排序字段
   */
  @Override
  public RequestParser clearSort() {
    this.request.getSort().clear();
    return this;
  }



  public List<String> value(String code) {
    // Returns the values of the first main condition with this code, or a new empty list when
    // there is none.
    Optional<FieldCondition> optional = this.request.getConditions().getFields().stream().filter(field -> field.getCode().equals(code)).findFirst();
    if (!optional.isPresent()) {
      return new ArrayList<>();
    }
    return optional.get().getValue();
  }

  public List<String> subValue(String entityCode, String code) {
    // An unknown entity code and a known entity without this field code both yield an empty list.
    Optional<SubFieldCondition> optional = this.request.getConditions().getEntities().stream().filter(subField -> subField.getCode().equals(entityCode)).findFirst();
    if (!optional.isPresent()) {
      return new ArrayList<>();
    }
    Optional<FieldCondition> fieldOptional =  optional.get().getFields().stream().filter(field -> field.getCode().equals(code)).findFirst();
    if (!fieldOptional.isPresent()) {
      return new ArrayList<>();
    }
    return fieldOptional.get().getValue();
  }
}
