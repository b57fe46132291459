/*
 * Defines the contract every check implements: a check names the categories it belongs to and a
 * code, and returns a list of results for a context, where an empty list means it passed. After
 * construction, an instance registers itself in CheckRegistry under each category it lists. The
 * nested builder collects results and drops any result whose message is empty.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry;

import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

public interface Check {

    List<CheckResult> PASS = Collections.unmodifiableList(new ArrayList<>(0));
    String CHECK_PARAM_IMAGE_FILE = "imageFile";

    List<String> category();

    String checkCode();

    List<CheckResult> check(CheckContext checkContext);

    default String group() {
        return "";
    }

    default int order() {
        return 0;
    }

    /**
     * A category list containing the same category twice would register this check twice under one
     * code, and the second registration throws.
     */
    @PostConstruct
    default void registry() {
        category().forEach(category ->
            CheckRegistry.registry(category, checkCode(), this));
    }

    default List<CheckResult> result(String type, String message) {
        return new CheckResultBuilder()
            .result(type, message)
            .build();
    }

    class CheckResultBuilder {
        private List<CheckResult> results = new ArrayList<>();

        public CheckResultBuilder result(String type, String message) {
            // An empty message adds nothing, so result(type, "") returns the same empty list a
            // passing check returns.
            if (ValidatorUtil.isEmpty(message)) {
                return this;
            }
            results.add(new CheckResult(type, message));
            return this;
        }

        public List<CheckResult> build() {
            return results;
        }
    }
}
