package com.calnelor.elephant.archives.handler.dispatch;

import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

/**
 * Searches the entity engine the way one page (page code) lists its data.
 */
public interface PageCodeHandler {

    /**
     * Left carries an error text; right pairs an integer with the rows as maps.
     */
    Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd);
}
