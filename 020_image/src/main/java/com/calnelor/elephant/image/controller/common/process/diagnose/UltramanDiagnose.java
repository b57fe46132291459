/*
 * Exercises the entity service on configDataMappingItem. It loads the entity class, then runs a
 * query with no conditions and page size 20. Next it checks that every row has at least five
 * fields, then re-queries by the returned ids and compares the counts. Problems it can continue
 * past set resultStatus to FAIL and are returned at the end. A query error or an empty first
 * result returns at once.
 */
package com.calnelor.elephant.image.controller.common.process.diagnose;

import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;

@Component
public class UltramanDiagnose extends AbstractDiagnose{

    public UltramanDiagnose() {
        super("奥特曼");
    }

    @Override
    public Tuple2<String, List<String>> check() {

        // The status is reset on every run so that a failure from an earlier report does not carry
        // over.
        resultStatus = "<p style='color:green;'>正常</p>";
        List<String> result = new ArrayList<>();

        // 检查 loadByCode
        IEntityClass entityClass = null;
        // The helper returns null for a missing code instead of throwing, so a class that was not
        // found still logs the normal line. Only an exception marks failure here.
        try {
            entityClass = entityClass("configDataMappingItem");
            result.add("loadByCode正常");
        } catch (Exception e) {
            result.add("loadByCode异常");
            resultStatus = "<p style='color:red;'>异常</p>";
        }

        // 检查 findByCondition
        ConditionQueryRequest request = new RequestBuilder()
                .pageSize(20)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass, request);

        // A query error returns FAIL at once, and the count is shown as 0.
        if(either.isLeft()) {

            result.add(String.format("findByCondition异常:【%s】,查询到【%s】个",
                    either.getLeft(), 0));

            resultStatus = "<p style='color:red;'>异常</p>";
            return new Tuple2<>(resultStatus, result);
        }

        // An empty result returns the FAIL constant directly, before any field or id checks run.
        if(either.get()._2.size() == 0) {
            result.add("findByCondition异常:没有查询到数据");
            return new Tuple2<>(FAIL, result);
        } else {
            result.add(String.format("findByCondition正常:查询到【%s】个", either.get()._2.size()));
        }

        // A single row with fewer than five keys marks the section FAIL, but the checks continue.
        boolean less = either.get()._2.stream().anyMatch(map -> map.size() < 5);
        if(!less) {
            result.add("查询结果正常");
        } else {
            result.add("查询结果少于5个字段");
            resultStatus = "<p style='color:red;'>异常</p>";
        }

        // A row without an id turns into the text null, and parseLong then throws. That exception
        // escapes report and aborts the page.
        List<Long> ids = either.get()._2.stream()
                .map(map -> Long.parseLong(String.valueOf(map.get("id"))))
                .collect(Collectors.toList());


        // Reuses either for the id query, which has an empty request.
        either = entityService.findByConditionWithIds(entityClass, ids, new RequestBuilder().build());
        if(either.isLeft()) {
            result.add("findByConditionWithIds异常");
            resultStatus = "<p style='color:red;'>异常</p>";
            return new Tuple2<>(resultStatus, result);
        }

        // Only counts are compared, not which ids came back. For example, 20 ids with 20 rows is
        // normal, while 20 ids with 18 rows is FAIL.
        if(either.get()._2.size() == ids.size()) {
            result.add(String.format("findByConditionWithIds正常:【%s】个id，查询到【%s】个",
                    ids.size(), either.get()._2.size()));
        } else {

            result.add(String.format("findByConditionWithIds异常:【%s】个id，查询到【%s】个",
                    ids.size(), either.get()._2.size()));
            resultStatus = "<p style='color:red;'>异常</p>";
        }

        // Returns the status accumulated across the load, field and id checks.
        return new Tuple2<>(resultStatus, result);
    }
}
