/*
 * For the wilmar tenant, copies an image from its file URL into the wilmar image service and
 * points the local image record at the address that service returns. saveImageLocal downloads the
 * file, builds an upload map, calls the upload utility with the tenant and bill code, and on a
 * success reply with a non-empty result saves the prefixed URL through the inherited image
 * service. A missing stream, a failed reply or an empty result gives false.
 */
package com.calnelor.elephant.image.core.expand.impl.billimageticket;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

/**
 * 发票图片小票聚合角色-wilmar租户实现类
 *
 */
@Dispatch(tenantCode = "wilmar")
@Service
public class WilmarDefaultBillImageTicketServiceImpl extends DefaultBillImageTicketServiceImpl
{
    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;

    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;

    /**
     * 将影像上传到wilmar影像接口，并把返回的访问地址更新到本地影像记录
     *
     * @param entity 影像
     * @return 是否更新成功
     */
    @Override
    public boolean saveImageLocal(ImageEntity entity) {
        InputStream is = HttpUtils.doGetInputStream(entity.getFileUrlHandle());
        // With no readable download there is nothing to upload, so the record is left unchanged.
        if (is == null) {
            return false;
        }
        Map<String, Object> map = new HashMap<>();
        map.put("imageType", ImageTypeEnum.ATTACHMENT.getCode());
        // An id of 42 with file type ".jpg" gives "42.jpg".
        map.put("fileName", entity.getId() + entity.getFileTypeHandle());
        try {
            map.put("imageBase64", StreamUtils.copyToByteArray(is));
        } catch (IOException e) {
            // On a read failure the map has no imageBase64 entry and the upload still goes ahead.
            logger.error("imageBase64转换失败");
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                logger.error("关闭输入流失败");
            }
        }
        String response = openapiWilmarUtils.syncImageUploadInfo(entity.getTenantId(), entity.getBillCode(), "", "", map);

        JSONObject json = JSONObject.parseObject(response);
        JSONArray imageArray = null;

        // Short-circuit order matters: imageArray is assigned only once json is non-empty and code
        // equals 1, so an empty reply never reaches getJSONArray.
        if( ValidatorUtil.isEmpty( json ) || json.getIntValue( "code") != 1 ||
                ValidatorUtil.isEmpty( imageArray = json.getJSONArray( "result" ))){
            return false;
        }

        // Only the first returned image is used.
        JSONObject image = imageArray.getJSONObject(0);
        if( ValidatorUtil.isNotEmpty(image)){

            //在云平台的影像访问地址前面加上地址前缀
            String imgUrl = openapiWilmarSettings.getImageUrlPrefix() + image.getString("imgUrl");

            return imageService.updateImageFileUrlLocal(entity.getId(), imgUrl);
        }
        return false;
    }

}
