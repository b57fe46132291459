/*
 * Keeps registered checks in a two-level HashMap, keyed by category and then by check code.
 * Registration rejects a second check for the same pair by throwing ElephantException. A lookup
 * for a category with no entry returns an empty map and does not fail.
 */
package com.calnelor.elephant.basecommon.check;

import com.calnelor.elephant.basecommon.exception.ElephantException;

import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @ClassName DefaultCheckContext
 */
public class DefaultCheckContext implements CheckContext {

    Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * 类型分组Map
     */
    Map<String, Map<String, Check>> categoryCheckMaps = new HashMap<>();


    @Override
    public Map<String, Check> getChecks(String category) {
        // An unknown category yields a new empty map that is not stored here, so entries put into
        // it are lost. A null stored under a known category also yields an empty map.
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
     * 注册
     */
    @Override
    public void registry(String category, String checkCode, Check check) {

        if (!categoryCheckMaps.containsKey(category)) {
            categoryCheckMaps.put(category, new HashMap<>());
        }
        Map<String, Check> checkMaps = categoryCheckMaps.get(category);
        // The first registration for a category and code wins. A duplicate throws, and the message
        // names the class already registered and the class that was rejected.
        if (!checkMaps.containsKey(checkCode)) {
            checkMaps.put(checkCode, check);
            logger.debug("category:【{}】checkCode:【{}】由【{}】注册成功", category, checkCode, check.getClass().getName());
        } else {
            Check hasRegistry = checkMaps.get(checkCode);
            String errorMessage = String.format("category:%s,checkCode:%s,已被%s注册，%s注册失败", category, checkCode, hasRegistry.getClass().getName(), check.getClass().getName());
            throw new ElephantException(errorMessage);
        }
    }
}
