/*
 * Inspects images that the image service reports as in recognition. It counts them, lists any
 * whose recStatus is not the IN_REC code, and asks the image cloud for the result of the first
 * image's task. The reply must parse as a JSON array whose first object has discernStatus 1. An
 * exception, an empty reply or an unfinished status returns FAIL at once; otherwise the status is
 * FAIL only when mismatched records were found.
 */
package com.calnelor.elephant.wilmar.image.controller.common.process.diagnose;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.system.paas.ImageCloudUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

/**
 * 描述：识别中影像
 */
@Component
public class InOCRImageDiagnose extends AbstractDiagnose {

    @Autowired
    private ImageService imageService;
    @Autowired
    private ImageCloudUtils imageCloudUtils;

    public InOCRImageDiagnose() {
        super("获取识别结果");
    }

    @Override
    public Tuple2<String, List<String>> check() {
        List<String> result = new ArrayList<>();
        List<ImageEntity> imageEntities = imageService.selectInOCRImages(null);
        result.add(String.format("查询到识别中影像：%d条", imageEntities.size()));
        List<ImageEntity> mismatchedImages = imageEntities.stream()
                .filter(entity -> !RecStatusEnum.IN_REC.getCode().equals(entity.getRecStatus()))
                .collect(Collectors.toList());
        if (mismatchedImages.size() > 0) {
            result.add(String.format("查询到识别中影像数据并不属于识别中：%d条", mismatchedImages.size()));
            // The entities' toString output is HTML-escaped because report() inserts detail lines
            // into the markup without escaping.
            result.add(HtmlUtils.htmlEscape(mismatchedImages.toString(), "UTF-8"));
            // Sets the field; the returned status also reports this mismatch as FAIL.
            resultStatus = FAIL;
        }

        if (imageEntities.size() > 0) {
            // 取集合第一条影像 获取识别结果
            ImageEntity imageEntity = imageEntities.get(0);
            String httpResultStr = null;
            try {
                httpResultStr = imageCloudUtils.getBatchTaskId(imageEntity.getTenantId(), new String[]{imageEntity.getTaskId()});
                // String.valueOf turns a null reply into the text null for display, while the
                // emptiness check below still sees the real value.
                result.add(String.format("查询到识别结果：%s", HtmlUtils.htmlEscape(String.valueOf(httpResultStr), "UTF-8")));
            } catch (Exception e) {
                result.add("获取识别结果接口异常");
                return new Tuple2<>(FAIL, result);
            }
            if (ValidatorUtil.isEmpty(httpResultStr)) {
                result.add("获取识别结果为空");
                return new Tuple2<>(FAIL, result);
            }
            try {
                JSONArray array = JSONObject.parseArray(httpResultStr);
                if (ValidatorUtil.isEmpty(array)) {
                    result.add("识别结果为空");
                    return new Tuple2<>(FAIL, result);
                }
                JSONObject obj = array.getJSONObject(0);
                if (ValidatorUtil.isEmpty(obj)) {
                    result.add("识别结果为空");
                    return new Tuple2<>(FAIL, result);
                }
                // getIntValue yields 0 when discernStatus is missing, so a missing status counts
                // as not finished.
                if (obj.getIntValue("discernStatus") != 1) {
                    result.add("识别未完成");
                    return new Tuple2<>(FAIL, result);
                }
            } catch (Exception e) {
                // Reached when parsing throws, for example on a reply that is not a JSON array.
                result.add("发起识别接口异常");
                return new Tuple2<>(FAIL, result);
            }

        }
        // With an empty list no cloud call is made and the result is OK with only the count line.
        return new Tuple2<>(mismatchedImages.size() > 0 ? FAIL : OK, result);
    }
}
