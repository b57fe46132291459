/*
 * Accepts a batch of images from a phone and uploads each one to the file service under the
 * current user's tenant. The upload type picks how the image list is read: as base64 data strings
 * that are decoded in place, or as WeChat media ids that are downloaded with one access token.
 * Every image, from either source, goes through upload, which re-encodes it at half quality and
 * returns a JSON object with its URL, type and generated name. The result list keeps the order of
 * the input list, and the first failing image raises an error and stops the batch.
 */
package com.calnelor.elephant.image.controller.common.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.RandomUtil;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.MobileUploadHandleRequest;
import com.calnelor.elephant.image.core.business.enums.MobileUploadEnum;
import com.calnelor.elephant.image.core.business.infrastructure.domain.WechatInfoResponse;
import com.calnelor.elephant.image.core.business.infrastructure.port.FileService;
import com.calnelor.elephant.image.core.business.infrastructure.port.WechatInfoService;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.validation.ValidationException;

import net.coobird.thumbnailator.Thumbnails;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StreamUtils;

/**
 * 手机上传图片Process
 */
@Service
public class MobileUploadHandleProcess extends AbstractProcess<MobileUploadHandleRequest, List<JSONObject>> {

    @Value("${third.wechatUrl:https://api.weixin.qq.com}")
    private String wechatUrl;

    @Autowired
    private WechatInfoService wechatInfoService;

    @Autowired
    private FileService fileService;

    @Override
    protected void check(MobileUploadHandleRequest request) throws ValidationException {
        // Both fields are required; an empty image list is rejected here.
        checkEmpty(request.getUploadType(), "上传类型不能为空!");
        checkEmpty(request.getImageList(), "上传影像不能为空!");
    }

    @Override
    protected CommonResponse<List<JSONObject>> process(MobileUploadHandleRequest request) throws RuntimeException {
        // The user is read without a null check and is passed on to upload for its tenant id and
        // user id.
        IAuthorizedUser user = UserInfoHolder.get();
        List<JSONObject> fileList = new ArrayList<>();
        // An unknown upload code gives null, which is answered with a failed response rather than
        // an exception.
        MobileUploadEnum uploadEnum = MobileUploadEnum.fromCode(request.getUploadType());
        if(null == uploadEnum) {
            return CommonResponse.failed("暂不支持此上传方式");
        }

        switch (uploadEnum) {
            case BASE64:
                fileList = base64ForUrl(user, request.getImageList());
                break;
            case WECHAT:
                fileList = wechatForUrl(user, request.getImageList());
                break;
            // Reached only by enum constants other than BASE64 and WECHAT.
            default:
                return CommonResponse.failed("暂不支持此上传方式");
        }

        return CommonResponse.ok("成功", fileList);
    }

    /**
     * 将BASE64图片上传至文件服务
     */
    private List<JSONObject> base64ForUrl(IAuthorizedUser user, List<String> base64List) {
        List<JSONObject> fileList = new ArrayList<>();
        // Matches a data-URI prefix and captures the subtype: "data:image/png;base64,..." gives
        // group 2 "png".
        Pattern pattern = Pattern.compile("data:(image|application)/(\\w+);base64,");
        // A one-element array is used so the lambda can change the suffix. It is shared across the
        // loop, so a string without a prefix keeps the suffix found in an earlier string, or "jpg"
        // if none was found.
        String[] fileSuffix = {"jpg"};
        base64List.stream().forEach( file -> {
            Matcher matcher = pattern.matcher(file);
            if(matcher.find()) {
                fileSuffix[0] = matcher.group(2);
            }
            // Takes the text between the first and second comma; a string with no comma throws
            // ArrayIndexOutOfBoundsException.
            String imageContent = file.split(",")[1];
            byte[] imgBytes = Base64.getDecoder().decode(imageContent);
            fileList.add(upload(user, imgBytes, fileSuffix[0]));
        });

        return fileList;
    }

    /**
     * 将微信图片上传至文件服务
     */
    private List<JSONObject> wechatForUrl(IAuthorizedUser user, List<String> mediaIds) {
        List<JSONObject> fileList = new ArrayList<>();
        // One token lookup serves every media id in the request.
        WechatInfoResponse wechatInfoResponse = wechatInfoService.wechatInfo();
        // A failed token lookup raises an error, so the caller does not get a success response.
        if(!wechatInfoResponse.isSuccess()) {
            throw new ElephantException("获取微信AccessToken失败!");
        }

        String accessToken = wechatInfoResponse.getResult().getAccessToken();
        mediaIds.forEach( mediaId -> {
            String remoteUrl = StringUtils.join(new String[]{
                    wechatUrl, "/cgi-bin/media/get?access_token=", accessToken, "&media_id=", mediaId
            });
            try {
                InputStream input = HttpUtils.doGetInputStream(remoteUrl);
                byte[] bytes = StreamUtils.copyToByteArray(input);
                // WeChat downloads are always named with the "jpg" suffix.
                fileList.add(upload(user, bytes, "jpg"));
            } catch (Exception e) {
                throw new ElephantException("获取微信图片异常：" + e.getMessage());
            }
        });

        return fileList;
    }

    /**
     * 压缩后上传到文件服务
     */
    private JSONObject upload(IAuthorizedUser user, byte[] imgBytes, String fileSuffix) {
        // Millisecond time followed by a random number from RandomUtil.randomInt(99999), with no
        // separator; for example, time 1000 and random 42 give "100042".
        String batchNo = System.currentTimeMillis() + String.valueOf(RandomUtil.randomInt(99999));
        String fileName = StringUtils.join(new String[]{batchNo, ".", fileSuffix});

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // A scale of 1.0 keeps the pixel size, and a quality of 0.5 re-encodes the image at
            // lower quality. A read or write IOException becomes an ElephantException.
            Thumbnails.Builder builder = Thumbnails.of(new ByteArrayInputStream(imgBytes))
                    .scale(1.0)
                    .outputQuality(0.5);
            builder.toOutputStream(baos);
        } catch (IOException e) {
            throw new ElephantException("图片处理异常：" + e.getMessage());
        }

        // An empty key means the upload failed, so no URL is requested.
        Long fileKey = fileService.uploadFile(user.getTenantId(), user.getId(), fileName, new ByteArrayInputStream(baos.toByteArray()));
        if (ValidatorUtil.isEmpty(fileKey)) {
            throw new ElephantException("上传至文件服务失败!");
        }

        String url = fileService.getFileUrl(user.getTenantId(), user.getId(), fileKey);
        if(ValidatorUtil.isEmpty(url)) {
            throw new ElephantException("上传至文件服务失败!");
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("fileUrl", url);
        // The type keeps the leading dot, for example ".png", while fileName is the bare batch
        // number.
        jsonObject.put("fileType", StringUtils.join(new String[]{".", fileSuffix}));
        jsonObject.put("fileName", batchNo);
        return jsonObject;
    }
}
