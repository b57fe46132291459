package com.calnelor.elephant.image.core.domain.image;

import com.calnelor.elephant.image.core.repository.model.ImageReturnEntity;

import java.util.List;

/**
 * 影像退回接口
 */
public interface ImageReturnService {

    /**
     * 通过影像的id来查出来退回的信息
     * @param tenantId 租户id
     * @param imageId 影像id
     * @param isLatest 是否为获取最近的数据 0否 1是
     * @return 影像退回实体
     */
    List<ImageReturnEntity> selectImageBackByImageId(Long tenantId, Long imageId, Integer isLatest);

    /**
     * 退回信息入库
     * @param imageReturnEntity 退回信息实体
     */
    void insertImageBack(ImageReturnEntity imageReturnEntity);

    /**
     * 影像退回
     * @param tenantId 租户id
     * @param billCode 发票代码8位+ 发票号码8位
     * @param imageId 影像PK
     * @param imageUrl 影像地址
     * @param fileName 文件名
     * @param fileType 文件类型 JPG/TIF/PDF
     * @param fileId 文件ID
     * @param isReturn 是否退回 true退回 false撤回
     * @param returnType 数据状态0正常，1已软删除
     * @param returnReason 退回原因
     * @param createUserName 操作人员名称
     * @param updateUserName 更新人员
     * @return 影像退回实体
     */
    ImageReturnEntity setImageReturnEntity(Long tenantId, String billCode, Long imageId, String imageUrl, String fileName, String fileType, Long fileId, String remark, boolean isReturn, Integer returnType, String returnReason, String createUserName, String updateUserName);

    /**
     * 查出修改过的影像
     * @param tenantId
     * @param billCode
     * @param isLatest
     * @return
     */
    List<ImageReturnEntity> selectImageBackByBillCode(Long tenantId, String billCode, Integer isLatest);
}
