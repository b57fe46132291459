/*
 * Fluent builder that sets code, message and data on one DataResult. build returns that same
 * instance, so calls made after build change the result already returned.
 */
package com.calnelor.ultraman.bpm.support.common.builder;

import com.calnelor.ultraman.bpm.support.common.builder.vo.DataResult;

/**
 * Builds a DataResult.
 */
public class ResultBuilder<T> {

    private final DataResult<T> result = new DataResult<>();

    public ResultBuilder<T> code(Integer code) {
        result.setCode(code);
        return this;
    }

    public ResultBuilder<T> message(String message) {
        result.setMessage(message);
        return this;
    }

    public ResultBuilder<T> data(T data) {
        result.setData(data);
        return this;
    }

    public DataResult<T> build() {
        return result;
    }
}
