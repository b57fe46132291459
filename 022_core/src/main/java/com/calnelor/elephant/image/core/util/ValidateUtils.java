/*
 * Bean Validation helpers backed by one shared Hibernate Validator in fail-fast mode, plus simple
 * argument checks. Every failure is reported as a javax.validation.ValidationException, carrying
 * either the given message or a violation's message. The validate methods run the validator and
 * pass the result to failFastCheck, which throws; getValidateErrors collects messages instead of
 * throwing. The class cannot be instantiated.
 */
package com.calnelor.elephant.image.core.util;

import com.google.api.client.util.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.ValidationException;
import javax.validation.Validator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.HibernateValidatorConfiguration;

/**
 * 参数校验工具类
 */
public final class ValidateUtils {

  /**
   * failFast check
   * @param constraintViolations
   * @param <T>
   */
  private static <T> void failFastCheck(Set<ConstraintViolation<T>> constraintViolations) {
    // In fail-fast mode validation stops at the first violation, so this set holds at most one
    // entry, and its message becomes the exception text.
    if (constraintViolations.size() > 0) {
      throw new ValidationException(constraintViolations.iterator().next().getMessage());
    }
  }

  /**
   * 带校验组
   * @param object object
   * @param groups groups
   * @param <T>
   */
  public static <T> void validate(final T object, Class<?>... groups) {
    // With no groups the Default group is validated; unlike the single-argument overload this
    // returns nothing.
    failFastCheck(failFastValidator.validate(object, groups));
  }

  /**
   * validate object
   * @param object object
   * @param <T>
   */
  public static <T> T validate(final T object) {
    // Returns the argument unchanged so validation can be used inline, such as in return
    // validate(dto).
    failFastCheck(failFastValidator.validate(object));
    return object;
  }

  /**
   * 获取校验的错误信息
   * @param object object
   * @param <T>
   */
  public static <T> List<String> getValidateErrors(T object) {
    List<String> errors = Lists.newArrayList();
    // Because the shared validator is fail-fast, this list holds at most one message even when
    // several constraints fail; an empty list means the object is valid.
    Set<ConstraintViolation<T>> constraintViolations = failFastValidator.validate(object);
    if (constraintViolations.size() > 0) {
      for (Iterator iterator = constraintViolations.iterator(); iterator.hasNext(); ) {
        ConstraintViolation next = (ConstraintViolation) iterator.next();
        errors.add(next.getMessage());
      }
    }
    return errors;
  }

  //快速失败校验器，遇到第一个校验错误即停止
  private static final Validator failFastValidator = Validation.byProvider(HibernateValidator.class)
          .configure()
          .failFast(true)
          .buildValidatorFactory()
          .getValidator();

  public static void checkArgument(boolean isError, String errorMessage) {
    // Throws when the condition is true, so pass the error condition, such as checkArgument(count
    // < 0, msg), not the expected state.
    if (isError)
      throw new ValidationException(errorMessage);
  }

  public static void checkNotBlank(String str, String errorMessage) {
    // isBlank treats null, "" and whitespace-only strings as blank.
    if (StringUtils.isBlank(str))
      throw new ValidationException(errorMessage);
  }

  public static void checkNotEmpty(Map map, String errorMessage) {
    // A null map fails the same way as an empty one.
    if (MapUtils.isEmpty(map))
      throw new ValidationException(errorMessage);
  }

  public static void checkNotEmpty(Collection collection, String errorMessage) {
    // A null collection fails the same way as an empty one.
    if (CollectionUtils.isEmpty(collection))
      throw new ValidationException(errorMessage);
  }

  public static void checkNotNull(Object object, String errorMessage) {
    if (null == object)
      throw new ValidationException(errorMessage);
  }

  /**
   * 直接抛出校验的错误消息
   *
   * @param errorMessage
   */
  public static void throwMessage(String errorMessage) {
    throw new ValidationException(errorMessage);
  }

  private ValidateUtils() {
    // Also stops instantiation through reflection, which can bypass the private modifier.
    throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
  }

  /**
   * Gives callers the shared fail-fast validator when they need the violation set itself rather
   * than an exception.
   */
  public static Validator getFailFastValidator() {
    return failFastValidator;
  }
}
