/*
 * Inspects images waiting for recognition. It lists those whose recStatus is not the NOT_REC code,
 * then submits the first image to the image cloud recognition call to confirm that a task id comes
 * back. A thrown exception or an empty task id returns FAIL immediately; otherwise FAIL is
 * returned only when mismatched records exist.
 */
package com.calnelor.elephant.wilmar.image.controller.common.process.diagnose;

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
        List<ImageEntity> imageEntities = imageService.selectNeedOCRImages();
        result.add(String.format("查询到待识别影像：%d条", imageEntities.size()));
        List<ImageEntity> mismatchedImages = imageEntities.stream()
                .filter(entity -> !RecStatusEnum.NOT_REC.getCode().equals(entity.getRecStatus()))
                .collect(Collectors.toList());
        if (mismatchedImages.size() > 0) {
            result.add(String.format("查询到待识别影像数据并不属于待识别：%d条", mismatchedImages.size()));
            result.add(HtmlUtils.htmlEscape(mismatchedImages.toString(), "UTF-8"));
            // Sets the field; the returned status also reports this mismatch as FAIL.
            resultStatus = FAIL;
        }

        if (imageEntities.size() > 0) {
            // 取集合第一条影像 发起一次识别
            ImageEntity imageEntity = imageEntities.get(0);
            String taskId = null;
            try {
                // Passes the first image's category, tenant, id and its file URL and type handles;
                // the returned task id is shown as is.
                taskId = imageCloudUtils.invoiceGeneralPro(imageEntity.getImageCategory(), imageEntity.getTenantId(),
                        imageEntity.getId(), imageEntity.getFileUrlHandle(), imageEntity.getFileTypeHandle());
                result.add(String.format("发起识别的任务id：%s", taskId));
            } catch (Exception e) {
                result.add("发起识别接口异常");
                return new Tuple2<>(FAIL, result);
            }
            // An empty task id counts as failure even when no exception was thrown.
            if (ValidatorUtil.isEmpty(taskId)) {
                result.add("发起识别结果为空");
                return new Tuple2<>(FAIL, result);
            }
        }
        // Example: three waiting images, one of them in another state, with a task id returned,
        // give FAIL with the count, mismatch, escaped list and task id lines.
        return new Tuple2<>(mismatchedImages.size() > 0 ? FAIL : OK, result);
    }
}
