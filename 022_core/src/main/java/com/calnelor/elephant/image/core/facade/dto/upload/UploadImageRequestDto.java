/*
 * Request object for an image upload call, carrying the tenant, user and organization identity,
 * the images to upload, the bill they belong to, source and batch details, string-valued flags and
 * a free-form JSON extension. Lombok generates the accessors, equality, toString and a builder,
 * which is the usual way to create it; it also extends BaseRequest and is Serializable.
 */
package com.calnelor.elephant.image.core.facade.dto.upload;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import lombok.Builder;
import lombok.Data;
import lombok.ToString;

import java.io.Serializable;
import java.util.List;

/**
 * <p>
 * 用户上传图片业务时调用接口参数
 * </P>
 */
@Data
@Builder
@ToString
public class UploadImageRequestDto extends BaseRequest implements Serializable {
    /**
     * 租户ID
     */
    private Long tenantId;

    /**
     * 租户编码
     */
    private String tenantCode;

    /**
     * 用户ID
     */
    private Long userId;

    /**
     * 用户编码
     */
    private String userCode;

    /**
     * 用户姓名
     */
    private String userName;


    /**
     * The images sent in this one call; the bill, source and batch fields below are set once for
     * the whole request.
     */
    private List<UploadImageDto> uploadImageDtoList;
    /**
     * 单据编码
     */
    private String billCode;
    /**
     * 父影像id
     */
    private Long parentImageId;
    /**
     * 影像来源
     */
    private String imageSource;
    /**
     * 源系统
     */
    private String systemOrig;
    /**
     * 批次号
     */
    private String serialNumber;

    /**
     * 单据类型code
     */
    private String billEntityCode;
    /**
     * 是否公开
     */
    private String isPublic;
    /**
     * 扩展字段
     */
    private JSONObject ext;

    /**
     * 是否需要OCR识别
     */
    private String requireOcrFlag;


    /**
     * Organization id, code and name, kept alongside the tenant and user identity above.
     */
    private Long orgId;
    private String orgCode;
    private String orgName;

}
