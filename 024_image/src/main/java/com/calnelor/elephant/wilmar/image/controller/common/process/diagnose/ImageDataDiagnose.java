/*
 * Counts image records whose image_category equals 0 and fails when any exist, reporting the
 * count; when there are none, the status is OK and the detail list stays empty.
 */
package com.calnelor.elephant.wilmar.image.controller.common.process.diagnose;

import com.calnelor.elephant.wilmar.image.core.util.RequestBuilder;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.List;

import org.springframework.stereotype.Component;

/**
 * 描述：影像数据检查
 */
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
                .field("image_category", ConditionOp.eq, new Object[]{0})
                .build();
        // Only the count is used; a count of 3 adds one line naming 3 images and returns FAIL.
        int count = entityService.count(entityClass, request);

        if (count > 0) {
            result.add(String.format("存在未配置大类识别的客户端，目前存在此类影像：%s个", count));
            return  new Tuple2<>(FAIL, result);
        }
        return new Tuple2<>(OK, result);
    }
}
