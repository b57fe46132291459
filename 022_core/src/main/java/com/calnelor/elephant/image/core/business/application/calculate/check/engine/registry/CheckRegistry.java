/*
 * Keeps one static index of checks, keyed first by category and then by check code. Check.registry
 * fills it and getChecks reads it. A code can be taken only once per category, and a second
 * registration throws an error naming both classes.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry;

import com.calnelor.elephant.basecommon.exception.ElephantException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckRegistry {

    private static final Logger log = LoggerFactory.getLogger(CheckRegistry.class);

    static Map<String, Map<String, Check>> categoryCheckMaps = new HashMap<>();

    /**
     * For a known category this returns the stored inner map itself, so a caller's changes reach
     * the registry. For an unknown category it returns a new empty map that is not stored.
     */
    public static Map<String, Check> getChecks(String category) {
        Map<String, Check> checkMaps = null;
        if (categoryCheckMaps.containsKey(category)) {
            checkMaps = categoryCheckMaps.get(category);
        }

        if (checkMaps == null) {
            checkMaps = new HashMap<>();
        }

        return checkMaps;
    }

    /**
     * The inner map is created on a category's first registration. For example, registering code X
     * under category A twice: the first call stores X and logs at debug, and the second finds X
     * and throws ElephantException.
     */
    public static void registry(String category, String checkCode, Check check) {
        if (!categoryCheckMaps.containsKey(category)) {
            categoryCheckMaps.put(category, new HashMap<>());
        }

        Map<String, Check> checkMaps = categoryCheckMaps.get(category);
        if (!checkMaps.containsKey(checkCode)) {
            checkMaps.put(checkCode, check);
            log.debug("category:【{}】checkCode:【{}】由【{}】注册成功", category, checkCode, check.getClass().getName());
        } else {
            Check hasRegistry = checkMaps.get(checkCode);
            String errorMessage = String.format("category:%s,checkCode:%s,已被%s注册，%s注册失败", category, checkCode, hasRegistry.getClass().getName(), check.getClass().getName());
            throw new ElephantException(errorMessage);
        }
    }
}
