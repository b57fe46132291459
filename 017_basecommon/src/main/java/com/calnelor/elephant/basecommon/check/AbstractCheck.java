/*
 * Base for Spring-managed checks. After injection, each check registers itself in CheckContext
 * under its own category and check code.
 */
package com.calnelor.elephant.basecommon.check;

import javax.annotation.PostConstruct;

import org.springframework.beans.factory.annotation.Autowired;

public abstract class AbstractCheck implements Check {

    @Autowired
    private CheckContext checkContext;


    @PostConstruct
    public void registry() {
        checkContext.registry(category(), checkCode(), this);
    }
}
