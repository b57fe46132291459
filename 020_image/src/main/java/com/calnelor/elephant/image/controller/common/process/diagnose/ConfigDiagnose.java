/*
 * Checks that default, enabled recognition templates exist. It queries up to 100 configDataMapping
 * records whose is_default and enable equal YES. It then requires a salesBill record with
 * config_data_mapping_type "1", and after that a ticketInvoice record with type "2". The first
 * missing piece returns FAIL with the messages gathered so far; otherwise the result is OK with
 * both found messages.
 */
package com.calnelor.elephant.image.controller.common.process.diagnose;

import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

@Component
public class ConfigDiagnose extends AbstractDiagnose {

    public ConfigDiagnose() {
        super("系统配置");
    }

    @Override
    public Tuple2<String, List<String>> check() {

        List<String> result = new ArrayList<>();

        // 检查配置
        IEntityClass entityClass = entityClass("configDataMapping");
        ConditionQueryRequest request = new RequestBuilder()
                .field("is_default", ConditionOp.eq, YesOrNoEnum.YES.getCode()) // 默认的
                .field("enable", ConditionOp.eq, YesOrNoEnum.YES.getCode())
                .pageSize(100)
                .build();

        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either =
                entityService.findByCondition(entityClass, request);

        // A query error (Left) and a zero in the result's first element are reported the same way,
        // as a query failure.
        if(either.isLeft() || either.get()._1 == 0) {
            result.add( "默认识别模板查询失败");
            return new Tuple2<>(FAIL, result);
        }

        // Values are compared as strings, so a non-String value such as Integer 1 would not match.
        // Only the first page of 100 records is searched.
        boolean billExists = either.get()._2.stream().anyMatch(map ->
                "salesBill".equals(map.get("entity_code")) && "1".equals(map.get("config_data_mapping_type")));
        if(!billExists) {
            result.add("缺失默认业务单识别模板");
            return new Tuple2<>(FAIL, result);
        }
        // This success line is added before the ticket check. A missing ticket template therefore
        // shows this line followed by the missing-ticket line.
        result.add("存在默认业务单识别模板");

        boolean ticketExists = either.get()._2.stream().anyMatch(map ->
                "ticketInvoice".equals(map.get("entity_code")) && "2".equals(map.get("config_data_mapping_type")));
        if(!ticketExists) {
            result.add("缺失默认增值税发票识别模板");
            return new Tuple2<>(FAIL, result);
        }

        result.add("存在默认增值税发票识别模板");

        return new Tuple2<>(OK, result);
    }
}
