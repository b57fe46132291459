/*
 * Checks that the default recognition-template mappings exist. It loads the configDataMapping
 * entity class, queries up to 100 records that are flagged both default and enabled, and then
 * looks for one record of each required kind. The checks run in order and stop at the first
 * failure, so the detail list holds each passed step plus the failing message.
 */
package com.calnelor.elephant.wilmar.image.controller.common.process.diagnose;

import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * 描述：检查识别配置
 */

@Component
public class ConfigDiagnose extends AbstractDiagnose {

    public ConfigDiagnose() {
        super("系统配置");
    }

    @Override
    public Tuple2<String, List<String>> check() {
        List<String> result = new ArrayList<>();
        IEntityClass entityClass = entityClass("configDataMapping");
        // Both conditions use the YES code, so only records that are default and enabled at the
        // same time match, and at most 100 come back in one page.
        ConditionQueryRequest request = new RequestBuilder()
                .field("is_default", ConditionOp.eq, new Object[]{YesOrNoEnum.YES.getCode()})
                .field("enable", ConditionOp.eq, new Object[]{YesOrNoEnum.YES.getCode()})
                .pageSize(100)
                .build();
        Either<String, Tuple2<Integer, List<Map<String, Object>>>> either
                = entityService.findByCondition(entityClass, request);
        // A left result or a total of zero fails before either stream runs, so the later get()
        // calls only ever run on a right result.
        if (either.isLeft() || either.get()._1 == 0) {
            result.add("默认识别模板查询失败");
            return new Tuple2<>(FAIL, result);
        }
        boolean billExists = either.get()._2.stream()
                .anyMatch(e -> "salesBill".equals(e.get("entity_code"))
                        && "1".equals(e.get("config_data_mapping_type")));
        if (billExists) {
            result.add("存在默认业务单识别模板");
        } else {
            result.add("缺失默认业务单识别模板");
            return new Tuple2<>(FAIL, result);
        }
        boolean ticketExists = either.get()._2.stream()
                .anyMatch(e -> "ticketInvoice".equals(e.get("entity_code"))
                        && "2".equals(e.get("config_data_mapping_type")));
        if (ticketExists) {
            result.add("存在默认增值税发票识别模板");
        } else {
            result.add("缺失默认增值税发票识别模板");
            return new Tuple2<>(FAIL, result);
        }

        return new Tuple2<>(OK, result);
    }

}
