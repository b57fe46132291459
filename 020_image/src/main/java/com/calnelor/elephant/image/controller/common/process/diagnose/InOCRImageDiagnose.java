/*
 * Checks the images the image service lists as in recognition. It reports how many were found and
 * flags any whose rec_status is not IN_REC. It then queries the cloud recognition result for the
 * first listed image by tenant and task id. The probe fails at the first problem: an exception, an
 * empty response, an empty array or first element, or a discernStatus other than 1. Past the
 * probe, the status is FAIL if any image was flagged and OK otherwise.
 */
package com.calnelor.elephant.image.controller.common.process.diagnose;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.system.paas.ImageCloudUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.image.ImageService;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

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

        // 识别中的影像
        List<JSONObject> imageEntities = imageService.selectInOCRImages();
        result.add(String.format("查询到识别中影像：%d条", imageEntities.size()));

        // A record without rec_status yields null from getInteger. That never equals the code, so
        // such a record counts as mismatched.
        List<JSONObject> mismatchedImages = imageEntities.stream()
                .filter(entity -> !RecStatusEnum.IN_REC.getCode().equals(entity.getInteger("rec_status")))
                .collect(Collectors.toList());

        if(mismatchedImages.size() > 0) {
            result.add(String.format("查询到识别中影像数据并不属于识别中：%d条", mismatchedImages.size()));

            // The whole list is escaped because record text goes straight into the HTML.
            result.add(escapeHtml(mismatchedImages.toString()));

            // Sets the field; the returned status also reports this mismatch as FAIL.
            resultStatus = "<p style='color:red;'>异常</p>";
        }

        // Only the first image is probed, which means one remote call per report. An empty list
        // skips the probe and leaves no mismatches, giving OK.
        if(imageEntities.size() > 0) {

            JSONObject imageEntity = imageEntities.get(0);
            // 查询识别结果
            String httpResultStr = null;
            try {
                httpResultStr = imageCloudUtils.getBatchTaskId(
                        imageEntity.getLong("tenant_id"),
                        new String[]{imageEntity.getString("task_id")});
                result.add(String.format("查询到识别结果：%s", escapeHtml(httpResultStr)));
            } catch (Exception e) {
                result.add("获取识别结果接口异常");
                return new Tuple2<>(FAIL, result);
            }

            // This is reached only when the call returned without throwing. A response the
            // validator treats as empty fails here.
            if (ValidatorUtil.isEmpty(httpResultStr)) {
                result.add("获取识别结果为空");
                return new Tuple2<>(FAIL, result);
            }

            try {
                // Text that is not a JSON array throws while parsing and is reported as FAIL by
                // the catch below.
                final JSONArray array = JSONObject.parseArray(httpResultStr);
                if (ValidatorUtil.isEmpty(array)) {
                    result.add("识别结果为空");
                    return new Tuple2<>(FAIL, result);
                }
                final JSONObject obj = array.getJSONObject(0);
                if (ValidatorUtil.isEmpty(obj)) {
                    result.add("识别结果为空");
                    return new Tuple2<>(FAIL, result);
                }
                // getIntValue returns 0 when the key is absent, so a missing discernStatus is also
                // reported as unfinished.
                if (obj.getIntValue("discernStatus") != 1) {
                    result.add("识别未完成");
                    return new Tuple2<>(FAIL, result);
                }
            } catch (Exception e) {
                result.add("发起识别接口异常");
                return new Tuple2<>(FAIL, result);
            }
        }

        // Reached when the list was empty or the probe passed, so only the mismatch list decides
        // the status.
        return new Tuple2<>(mismatchedImages.size() > 0 ? FAIL : OK, result);
    }

    /**
     * The ampersand is replaced first, so entities produced by the later replacements are not
     * escaped twice. For example, <a> becomes &lt;a&gt;, and null passes through.
     */
    private static String escapeHtml(String s) {
        if (s == null) {
            return null;
        }
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
