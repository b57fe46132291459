/*
 * Exercises the entity service against configDataMappingItem. It loads the entity class, fetches a
 * page of 20 records with no conditions, checks that each has at least five fields, then reads the
 * same records again by their ids and compares the counts. An error from either query returns FAIL
 * at once; the other checks set resultStatus to FAIL and let the later steps run.
 */
package com.calnelor.elephant.wilmar.image.controller.common.process.diagnose;

import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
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
public class UltramanDiagnose extends AbstractDiagnose {

    public UltramanDiagnose() {
        super("奥特曼");
    }

    @Override
    public Tuple2<String, List<String>> check() {
        // Reset first because the field still holds the outcome of any earlier run.
        resultStatus = OK;
        List<String> result = new ArrayList<>();
        // loadByCode测试
        IEntityClass entityClass = null;
        try {
            entityClass = entityClass("configDataMappingItem");
            result.add("loadByCode正常");
        } catch (Exception e) {
            result.add("loadByCode异常");
            resultStatus = FAIL;
        }
        // findByCondition测试
        ConditionQueryRequest request = new RequestBuilder()
                .pageSize(20)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either
                = entityService.findByCondition(entityClass, request);
        if (either.isLeft()) {
            result.add(String.format("findByCondition异常:【%s】,查询到【%s】个", either.getLeft(), 0));
            return new Tuple2<>(FAIL, result);
        }
        if (either.get()._2.size() == 0) {
            result.add("findByCondition异常:没有查询到数据");
            return new Tuple2<>(FAIL, result);
        }
        result.add(String.format("findByCondition正常:查询到【%s】个", either.get()._2.size()));
        // 查询结果字段是否缺失
        boolean less = either.get()._2.stream()
                .anyMatch(map -> map.size() < 5);
        if (!less) {
            result.add("查询结果正常");
        } else {
            result.add("查询结果少于5个字段");
            resultStatus = FAIL;
        }

        // findByConditionWithIds
        List<Long> ids = either.get()._2.stream()
                .map(map -> Long.parseLong(String.valueOf(map.get("id")))).collect(Collectors.toList());
        either = entityService.findByConditionWithIds(
                entityClass,
                ids,
                new RequestBuilder().build());
        if (either.isLeft()) {
            result.add("findByConditionWithIds异常");
            return new Tuple2<>(FAIL, result);
        }
        // Equal counts pass; for example, 20 ids returning 18 records adds the mismatch line and
        // sets FAIL, but the full list is still returned.
        if (either.get()._2.size() == ids.size()) {
            result.add(String.format("findByConditionWithIds正常:【%s】个id，查询到【%s】个", ids.size(), either.get()._2.size()));
        } else {
            result.add(String.format("findByConditionWithIds异常:【%s】个id，查询到【%s】个", ids.size(), either.get()._2.size()));
            resultStatus = FAIL;
        }

        return new Tuple2<>(resultStatus, result);
    }
}
