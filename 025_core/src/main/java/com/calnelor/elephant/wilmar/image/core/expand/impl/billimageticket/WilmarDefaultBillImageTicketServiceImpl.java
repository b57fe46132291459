/*
 * Uploads a bill image through the open API for the tenant code "wilmar", then saves the URL it
 * gets back, overriding the inherited saveImageLocal. The bytes come from an HTTP fetch or from
 * the inherited file manager. They go into a map with the attachment image type and a file name,
 * and syncImageUploadInfo sends them. Only a reply with code 1 and a non-empty result array
 * reaches imageService.updateImageFileUrlLocal; every other path returns false.
 */
package com.calnelor.elephant.wilmar.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

/**
 * @Description 发票影像任务
 */
@Dispatch(tenantCode = "wilmar")
@Service
public class WilmarDefaultBillImageTicketServiceImpl extends DefaultBillImageTicketServiceImpl {

    /**
     * Gives the prefix that is put before the relative imgUrl from the upload reply.
     */
    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;

    /**
     * 发票影像存储至所里 调用openapi 上传文件接口
     */
    @Override
    public boolean saveImageLocal(ImageEntity entity) {
        InputStream is = null;
        // A handle starting with "http", which also matches "https", is downloaded; any other
        // handle is read as a stored file key.
        if (entity.getFileUrlHandle().startsWith("http")) {
            is = HttpUtils.doGetInputStream(entity.getFileUrlHandle());
        } else {
            is = fileManager.getFile(entity.getFileUrlHandle());
        }
        // Either source can give null, and returning here also keeps the finally block from
        // calling close on null.
        if (is == null) {
            return false;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("imageType", ImageTypeEnum.ATTACHMENT.getCode());
        // Id and file type handle are joined with no separator, so id 42 with a type handle of
        // ".pdf" gives "42.pdf".
        map.put("fileName", entity.getId() + entity.getFileTypeHandle());
        try {
            map.put("imageBase64", StreamUtils.copyToByteArray(is));
        } catch (IOException e) {
            logger.error("imageBase64转换失败");
            return false;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                logger.error("关闭输入流失败");
            }
        }
        String response = openapiWilmarUtils.syncImageUploadInfo(entity.getTenantId(), entity.getBillCode(),
                "", "", map);
        JSONObject json = JSONObject.parseObject(response);
        JSONArray imageArray = null;
        // Because && short-circuits, imageArray is assigned only after the reply is non-empty and
        // its code is 1.
        if (!ValidatorUtil.isEmpty(json) && json.getIntValue("code") == 1 &&
                !ValidatorUtil.isEmpty(imageArray = json.getJSONArray("result"))) {
            // Only the first result entry is used; any others are ignored.
            JSONObject image = imageArray.getJSONObject(0);
            if (ValidatorUtil.isNotEmpty(image)) {
                String imgUrl = openapiWilmarSettings.getImageUrlPrefix() + image.getString("imgUrl");
                return imageService.updateImageFileUrlLocal(entity.getId(), imgUrl);
            }
            return false;
        }
        return false;
    }
}
