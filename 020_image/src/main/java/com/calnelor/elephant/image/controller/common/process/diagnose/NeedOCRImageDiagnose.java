/*
 * Checks the images the image service lists as awaiting recognition. It reports the count and
 * flags any whose recStatus is not NOT_REC. It then submits the first listed image to the cloud
 * recognition service and reports the task id returned. A thrown exception or an empty task id
 * fails the section. Otherwise the status is FAIL if any image was flagged and OK if none was.
 */
package com.calnelor.elephant.image.controller.common.process.diagnose;

import com.calnelor.elephant.basecommon.enums.image.RecStatusEnum;
import com.calnelor.elephant.basecommon.system.paas.ImageCloudUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.web.util.HtmlUtils;

@Component
public class NeedOCRImageDiagnose extends AbstractDiagnose {

    @Autowired
    private ImageService imageService;
    @Autowired
    private ImageCloudUtils imageCloudUtils;

    public NeedOCRImageDiagnose() {
        super("待识别影像");
    }

    @Override
    public Tuple2<String, List<String>> check() {

        List<String> result = new ArrayList<>();

        // 待识别的影像
        List<ImageEntity> imageEntities = imageService.selectNeedOCRImages();
        result.add(String.format("查询到待识别影像：%d条", imageEntities.size()));

        List<ImageEntity> mismatchedImages = imageEntities.stream()
                .filter(entity -> !RecStatusEnum.NOT_REC.getCode().equals(entity.getRecStatus()))
                .collect(Collectors.toList());

        if(mismatchedImages.size() > 0) {
            result.add(String.format("查询到待识别影像数据并不属于待识别：%d条", mismatchedImages.size()));

            // Spring's HtmlUtils escapes markup characters in the records before they are embedded
            // in the page.
            result.add(HtmlUtils.htmlEscape(mismatchedImages.toString(), "UTF-8"));

            // Like the in-OCR check, the returned status also reports this mismatch as FAIL.
            resultStatus = "<p style='color:red;'>异常</p>";
        }

        // Every report run submits the first image again, which starts a real recognition task
        // each time.
        if(imageEntities.size() > 0) {

            ImageEntity imageEntity = imageEntities.get(0);
            // 发起识别
            String taskId = null;
            try {
               taskId = imageCloudUtils.invoiceGeneralPro(imageEntity.getImageCategory(),
                       imageEntity.getTenantId(), imageEntity.getId(),
                       imageEntity.getFileUrlHandle(), imageEntity.getFileTypeHandle());
                // A null id is formatted as the text null, and the empty-result line follows it.
                result.add(String.format("发起识别的任务id：%s", taskId));
            } catch (Exception e) {
                result.add("发起识别接口异常");
                return new Tuple2<>(FAIL, result);
            }

            if(ValidatorUtil.isEmpty(taskId)) {
                result.add("发起识别结果为空");
                return new Tuple2<>(FAIL, result);
            }
        }

        // Reached when the list was empty or the submission returned an id, so only the mismatch
        // list decides the status.
        return new Tuple2<>(mismatchedImages.size() > 0 ? FAIL : OK, result);
    }
}
