/*
 * Wraps one ConditionQueryRequest and edits it in place through chainable calls that add or remove
 * top-level field conditions, per-sub-entity conditions, selected item fields, sort entries and
 * paging, each returning the same parser. The constructor first puts empty containers in place of
 * missing conditions, sort and entity parts so the editing methods have lists to work on. The
 * readers (getField, getSubField, value, subValue, the contains checks) look at that same object.
 * getRequest returns the instance given to parse, so callers and the parser share every change.
 */
package com.calnelor.elephant.archives.core.business.util;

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
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class RequestParser implements IRequest<RequestParser> {

  private final ConditionQueryRequest request;

  /**
   * A null request is rejected with ElephantException; any other request is kept by reference
   * rather than rebuilt, so the caller's object is the one being filled in.
   */
  private RequestParser(ConditionQueryRequest request) {
    if (request == null) {
      throw new ElephantException("request为空，无法转换");
    }
    this.request = request;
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
    // The entity field and sub-entity lists are replaced with fresh ArrayLists only when they are
    // empty; non-empty lists are kept, so item selections already present in the request survive
    // parsing.
    if (request.getEntity().getFields().isEmpty()) {
      request.getEntity().setFields(new ArrayList<>());
    }
    if (request.getEntity().getEntities().isEmpty()) {
      request.getEntity().setEntities(new ArrayList<>());
    }
  }

  public static RequestParser parse(ConditionQueryRequest request) {
    return new RequestParser(request);
  }

  @Override
  public RequestParser field(String code, ConditionOp op, Collection<?> values) {
    List<String> strValues = values.stream().map(String::valueOf).collect(Collectors.toList());
    FieldCondition fieldCondition = new FieldCondition();
    fieldCondition.setCode(code);
    fieldCondition.setOperation(op);
    fieldCondition.setValue(strValues);
    request.getConditions().getFields().add(fieldCondition);
    return this;
  }

  public RequestParser field(FieldCondition fieldCondition) {
    request.getConditions().getFields().add(fieldCondition);
    return this;
  }

  @Override
  public RequestParser field(String code, ConditionOp op, Object... values) {
    List<String> strValues = Arrays.stream(values).map(String::valueOf).collect(Collectors.toList());
    field(code, op, strValues);
    return this;
  }

  /**
   * Matching uses StringUtils.equals, so a null code finds a condition whose code is null; when
   * several conditions share the code, findAny may return any of them.
   */
  public Optional<FieldCondition> getField(String code) {
    return request.getConditions().getFields().stream()
        .filter(c -> StringUtils.equals(code, c.getCode())).findAny();
  }

  /**
   * Takes the field list of one sub-entity group with the given code, or an empty list when there
   * is none, then searches it for the field code. So a missing group and a missing field both give
   * Optional.empty().
   */
  public Optional<FieldCondition> getSubField(String subEntityCode, String subEntityFieldCode) {
    List<FieldCondition> fields = request.getConditions().getEntities().stream()
        .filter(field -> field.getCode().equals(subEntityCode)).map(SubFieldCondition::getFields)
        .findAny().orElse(Collections.EMPTY_LIST);
    return fields.stream()
        .filter(field -> StringUtils.equals(field.getCode(), subEntityFieldCode)).findAny();
  }

  @Override
  public RequestParser subField(String entityCode, String code, ConditionOp op,
      Collection<?> values) {
    List<String> strValues = values.stream().map(String::valueOf).collect(Collectors.toList());
    boolean isExists = request.getConditions().getEntities().stream()
        .anyMatch(field -> field.getCode().equals(entityCode));

    if (!isExists) {
      SubFieldCondition subFieldCondition = new SubFieldCondition();
      subFieldCondition.setCode(entityCode);
      subFieldCondition.setFields(new ArrayList<>());
      request.getConditions().getEntities().add(subFieldCondition);
    }

    request.getConditions().getEntities().stream()
        .filter(subField -> subField.getCode().equals(entityCode)).forEach(subField -> {
          FieldCondition fieldCondition = new FieldCondition();
          fieldCondition.setCode(code);
          fieldCondition.setOperation(op);
          fieldCondition.setValue(strValues);
          subField.getFields().add(fieldCondition);
        });
    return this;
  }

  @Override
  public RequestParser subField(String entityCode, String code, ConditionOp op, Object... values) {
    List<String> strValues = Arrays.stream(values).map(String::valueOf).collect(Collectors.toList());
    subField(entityCode, code, op, strValues);
    return this;
  }

  /**
   * Only top-level conditions are checked; sub-entity conditions are looked up through
   * containsSubEntityCode.
   */
  public boolean containsFieldCode(String fieldCode) {
    return request.getConditions().getFields().stream().map(FieldCondition::getCode)
        .anyMatch(c -> StringUtils.equals(c, fieldCode));
  }

  /**
   * Uses the same group-then-field lookup as getSubField, reduced to whether a match exists.
   */
  public boolean containsSubEntityCode(String subEntityCode, String subEntityFieldCode) {
    List<FieldCondition> fields = request.getConditions().getEntities().stream()
        .filter(field -> field.getCode().equals(subEntityCode)).map(SubFieldCondition::getFields)
        .findAny().orElse(Collections.EMPTY_LIST);
    return fields.stream()
        .filter(field -> StringUtils.equals(field.getCode(), subEntityFieldCode)).findAny()
        .isPresent();
  }

  @Override
  public RequestParser removeField(Collection<String> codes) {
    request.getConditions().getFields().removeIf(field -> codes.contains(field.getCode()));
    return this;
  }

  @Override
  public RequestParser removeField(String... codes) {
    return removeField(Arrays.asList(codes));
  }

  @Override
  public RequestParser removeSubField(String entityCode, Collection<String> codes) {
    request.getConditions().getEntities().stream()
        .filter(subField -> subField.getCode().equals(entityCode)).forEach(subField -> {
          subField.getFields().removeIf(field -> codes.contains(field.getCode()));
        });
    return this;
  }

  @Override
  public RequestParser removeSubField(String entityCode, String... codes) {
    return removeSubField(entityCode, Arrays.asList(codes));
  }

  /**
   * Uses StringUtils.equals, so it also matches groups whose code is null when entityCode is null.
   */
  public RequestParser removeSubField(String entityCode) {
    request.getConditions().getEntities().removeIf(
        subFieldCondition -> StringUtils.equals(subFieldCondition.getCode(), entityCode));
    return this;
  }

  @Override
  public RequestParser item(Collection<String> fields) {
    request.getEntity().getFields().removeAll(fields);
    request.getEntity().getFields().addAll(fields);
    return this;
  }

  @Override
  public RequestParser item(String... fields) {
    item(Arrays.asList(fields));
    return this;
  }

  @Override
  public RequestParser subItem(String entityCode, Collection<String> fields) {
    boolean isExists = request.getEntity().getEntities().stream()
        .anyMatch(field -> field.getCode().equals(entityCode));
    if (!isExists) {
      SubEntityItem subEntityItem = new SubEntityItem();
      subEntityItem.setCode(entityCode);
      subEntityItem.setFields(new ArrayList<>());
      request.getEntity().getEntities().add(subEntityItem);
    }
    request.getEntity().getEntities().stream()
        .filter(subField -> subField.getCode().equals(entityCode)).forEach(subField -> {
          subField.getFields().removeAll(fields);
          subField.getFields().addAll(fields);
        });
    return this;
  }

  @Override
  public RequestParser subItem(String entityCode, String... fields) {
    subItem(entityCode, Arrays.asList(fields));
    return this;
  }

  @Override
  public RequestParser removeItem(Collection<String> fields) {
    request.getEntity().getFields().removeAll(fields);
    return this;
  }

  @Override
  public RequestParser removeItem(String... fields) {
    return removeItem(Arrays.asList(fields));
  }

  @Override
  public RequestParser removeSubItem(String entityCode, Collection<String> fields) {
    request.getEntity().getEntities().stream()
        .filter(subField -> subField.getCode().equals(entityCode)).forEach(subField -> {
          subField.getFields().removeAll(fields);
        });
    return this;
  }

  @Override
  public RequestParser removeSubItem(String entityCode, String... fields) {
    return removeSubItem(entityCode, Arrays.asList(fields));
  }

  @Override
  public RequestParser pageNo(Integer pageNo) {
    request.setPageNo(pageNo);
    return this;
  }

  @Override
  public RequestParser pageSize(Integer pageSize) {
    request.setPageSize(pageSize);
    return this;
  }

  @Override
  public RequestParser sort(String field, String order) {
    FieldSort fieldSort = new FieldSort();
    fieldSort.setField(field);
    fieldSort.setOrder(order);
    request.getSort().add(fieldSort);
    return this;
  }

  public RequestParser sortAsc(String field) {
    FieldSort fieldSort = new FieldSort();
    fieldSort.setField(field);
    fieldSort.setOrder("asc");
    request.getSort().add(fieldSort);
    return this;
  }

  public RequestParser sortDesc(String field) {
    FieldSort fieldSort = new FieldSort();
    fieldSort.setField(field);
    fieldSort.setOrder("desc");
    request.getSort().add(fieldSort);
    return this;
  }

  @Override
  public RequestParser clearSort() {
    request.getSort().clear();
    return this;
  }

  /**
   * Returns the value list of the first condition with this code as getValue yields it. An absent
   * code gives a new empty list instead of null.
   */
  public List<String> value(String code) {
    Optional<FieldCondition> optional = request.getConditions().getFields().stream()
        .filter(field -> field.getCode().equals(code)).findFirst();
    if (!optional.isPresent()) {
      return new ArrayList<>();
    }
    return optional.get().getValue();
  }

  /**
   * An absent group or an absent field both give a new empty list; otherwise the first matching
   * field's value list is returned.
   */
  public List<String> subValue(String entityCode, String code) {
    Optional<SubFieldCondition> optional = request.getConditions().getEntities().stream()
        .filter(subField -> subField.getCode().equals(entityCode)).findFirst();
    if (!optional.isPresent()) {
      return new ArrayList<>();
    }
    Optional<FieldCondition> fieldOptional = optional.get().getFields().stream()
        .filter(field -> field.getCode().equals(code)).findFirst();
    if (!fieldOptional.isPresent()) {
      return new ArrayList<>();
    }
    return fieldOptional.get().getValue();
  }

  public ConditionQueryRequest getRequest() {
    return request;
  }



}
