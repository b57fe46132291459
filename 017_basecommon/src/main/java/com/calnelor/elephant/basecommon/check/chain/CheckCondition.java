/*
 * Chain element whose SpEL expression, given the check parameters as #params, chooses by its
 * result the code of the next element to run.
 */
package com.calnelor.elephant.basecommon.check.chain;

/**
 * 运行条件：SpEL表达式（变量#params为检测参数），求值结果为下一个元素的code
 */
public class CheckCondition extends CheckElement {

    private String expression;

    public CheckCondition(String code, String expression) {
        this.setCode(code);
        this.expression = expression;
    }

    public String getExpression() {
        return expression;
    }
}
