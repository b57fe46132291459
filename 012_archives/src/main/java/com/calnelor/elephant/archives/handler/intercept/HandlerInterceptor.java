/*
 * Contract for search interceptors: an order, a hook before the search and a hook after it, with
 * the order also serving as the natural sort key.
 */
package com.calnelor.elephant.archives.handler.intercept;

import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import lombok.NonNull;

public interface HandlerInterceptor extends Comparable<HandlerInterceptor> {

    default int getOrder(){
        return 100;
    }

    default void preHandle(ConditionSearchCmd cmd){

    }

    default void afterCompletion(ConditionSearchCmd cmd, Either<String, Tuple2<Integer, List<Map<String, Object>>>> either){

    }

    @Override
    default int compareTo(@NonNull HandlerInterceptor handlerInterceptor) {
        // Ascending by order: for example, 0 against 100 gives -100, so RootInterceptor sorts
        // before default interceptors.
        return this.getOrder() - handlerInterceptor.getOrder();
    }
}
