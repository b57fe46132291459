/*
 * Offers static checks that turn a failed condition into a BusinessException carrying the caller's
 * message. Bean Validation runs through one shared fail-fast Hibernate Validator, so only the
 * first violation's message is reported: validate throws it and getValidateErrors returns it. The
 * check methods cover booleans, blank strings, empty maps or collections, and nulls.
 */
package com.calnelor.elephant.archives.core.business.util;

import com.google.api.client.util.Lists;
import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessException;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.hibernate.validator.HibernateValidator;
import org.hibernate.validator.HibernateValidatorConfiguration;

public final class ValidateUtils {
    /**
     * Built once when the class loads; failFast stops validation at the first violated constraint,
     * and a Validator is thread-safe under the Bean Validation spec, so one instance is shared.
     */
    private static final Validator failFastValidator = Validation.byProvider(HibernateValidator.class)
            .configure()
            .failFast(true)
            .buildValidatorFactory()
            .getValidator();

    private static final Validator validator = Validation.buildDefaultValidatorFactory().getValidator();

    private static <T> void failFastCheck(Set<ConstraintViolation<T>> constraintViolations) {
        // With fail-fast the set holds at most one violation, and its message becomes the
        // exception text.
        if (constraintViolations.size() > 0) {
            throw new BusinessException(constraintViolations.iterator().next().getMessage());
        }
    }

    /**
     * 验证参数; 如果在校验中有多个校验失败，只返回第一个校验失败的问题
     *
     * @param object 需要验证的参数
     */
    public static <T> void validate(T object, Class<?>... groups) {
        // Groups limit validation to the constraints in those groups; when no groups are given,
        // the Default group applies.
        failFastCheck(failFastValidator.validate(object, groups));
    }

    /**
     * 验证参数同上
     *
     * @param object 需要验证的对象
     * @return T 返回验证参数
     */
    public static <T> T validate(T object) {
        failFastCheck(failFastValidator.validate(object));
        // Returns the argument so the call can be chained, as in
        // save(ValidateUtils.validate(dto)).
        return object;
    }

    /**
     * 验证参数并返回错误信息（快速失败校验，最多一条）;
     *
     * @param object 需要验证的参数
     * @return 请求参数中验证错误问题
     */
    public static <T> List<String> getValidateErrors(T object) {
        List<String> errors = Lists.newArrayList();
        // Does not throw for violations: a valid object gives an empty list, and an invalid one
        // gives a single message because of fail-fast.
        Set<ConstraintViolation<T>> constraintViolations = failFastValidator.validate(object);
        if (constraintViolations.size() > 0) {
            for (ConstraintViolation<T> constraintViolation : constraintViolations) {
                errors.add(constraintViolation.getMessage());
            }
        }
        return errors;
    }

    public static void checkArgument(boolean isError, String errorMessage) {
        // Throws when the condition is true, the reverse of Guava's checkArgument, so callers pass
        // the error condition.
        if (isError) {
            throw new BusinessException(errorMessage);
        }
    }

    public static void checkNotBlank(String str, String errorMessage) {
        // Null, empty and whitespace-only strings all fail.
        if (StringUtils.isBlank(str)) {
            throw new BusinessException(errorMessage);
        }
    }

    public static void checkNotEmpty(Map map, String errorMessage) {
        // Both a null map and an empty map fail.
        if (MapUtils.isEmpty(map)) {
            throw new BusinessException(errorMessage);
        }
    }

    public static void checkNotEmpty(Collection collection, String errorMessage) {
        // Both a null collection and an empty collection fail.
        if (CollectionUtils.isEmpty(collection)) {
            throw new BusinessException(errorMessage);
        }
    }

    public static void checkNotNull(Object object, String errorMessage) {
        if (null == object) {
            throw new BusinessException(errorMessage);
        }
    }

    public static void throwMessage(String errorMessage) {
        // Always throws, so code after a call to it never runs.
        throw new BusinessException(errorMessage);
    }

    private ValidateUtils() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Exposes the shared fail-fast instance for callers that need the violations themselves.
     */
    public static Validator getFailFastValidator() {
        return failFastValidator;
    }
}
