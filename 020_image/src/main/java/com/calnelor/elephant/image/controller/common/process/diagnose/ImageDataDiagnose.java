/*
 * Counts image records whose image_category equals the UN_KNOW code. The result is FAIL with that
 * count when any exist, and otherwise OK.
 */
package com.calnelor.elephant.image.controller.common.process.diagnose;

import com.calnelor.elephant.basecommon.enums.image.ImageCategoryEnum;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class ImageDataDiagnose extends AbstractDiagnose {

    public ImageDataDiagnose() {
        super("影像数据");
    }

    @Override
    public Tuple2<String, List<String>> check() {

        List<String> result = new ArrayList<>();

        IEntityClass entityClass = entityClass("image");
        ConditionQueryRequest request = new RequestBuilder()
                .field("image_category", ConditionOp.eq, ImageCategoryEnum.UN_KNOW.getCode())
                .build();

        // The count covers every match, with no page limit. For example, 3 matching images give
        // FAIL and the message ending in 3个.
        int count = entityService.count(entityClass, request);

        if(count > 0) {
            result.add(String.format("存在未配置大类识别的客户端，目前存在此类影像：%s个", count));
            return new Tuple2<>(FAIL, result);
        }

        // OK carries an empty list, so the section shows only the title and the status.
        return new Tuple2<>(OK, result);
    }
}
