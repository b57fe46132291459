/*
 * Checks whether a list of longs forms an unbroken consecutive run once sorted, and reports the
 * first missing value when it does not.
 */
package com.calnelor.elephant.archives.core.business.util;

import io.vavr.control.Either;

import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;

public class LongUtils {

    public static Either<Long, Boolean> isSerial(List<Long> nos) {
        // A null list is treated as empty. A null element makes the sort throw.
        List<Long>  sortList = ListUtils.emptyIfNull(nos).stream().sorted(Comparator.comparing(t -> t)).collect(Collectors.toList());
        for (int i = 0; i < sortList.size() - 1; i++) {
            if (sortList.get(i) + 1 != sortList.get(i + 1)) {
                // Example: [3, 1, 5, 2] sorts to 1, 2, 3, 5 and returns left(4). A duplicate also
                // breaks the run: [1, 1, 2] returns left(2).
                return Either.left(sortList.get(i) + 1);
            }
        }
        return Either.right(true);
    }
}
