/*
 * Rotates a stored image and then either replaces its handled file or records the result as a
 * copy. check runs first and rejects a request without a type or a rotation angle. process loads
 * the image row by id, downloads its handled file, rotates it by the requested angle and uploads
 * the result under a new name. The operation type then decides whether the image row is updated or
 * a new copy row is inserted.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.enums.image.ImageOperateTypeEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.SaveImageOrCopyRequest;
import com.calnelor.elephant.image.repository.dao.ImageCopyDao;
import com.calnelor.elephant.image.repository.dao.ImageDao;
import com.calnelor.elephant.image.repository.model.ImageCopyEntity;
import com.calnelor.elephant.image.repository.model.ImageEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.validation.ValidationException;

import net.coobird.thumbnailator.Thumbnails;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 保存图片
 */
@Service
public class SaveImageOrCopyProcess extends AbstractKeyProcess<Long, SaveImageOrCopyRequest, Boolean> {

    @Autowired
    private ImageDao imageDao;
    @Autowired
    private ImageCopyDao imageCopyDao;
    @Autowired
    private FileManager fileManager;

    @Override
    protected void check(Long imageId, SaveImageOrCopyRequest request) throws ValidationException {
        super.check(imageId, request);
        checkEmpty(request.getType(), "处理方式不能为空");
        checkEmpty(request.getRotate(), "旋转角度不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(Long imageId, SaveImageOrCopyRequest request) throws RuntimeException {
        ImageEntity entity = imageDao.selectByPrimaryKey(imageId);
        if (entity == null) {
            throw new ElephantException("图片不存在");
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        try {
            // The source is the handled URL, not the original, so repeated rotations build on the
            // previous result. An IOException while reading or encoding is rethrown as an
            // ElephantException.
            Thumbnails.of(HttpUtils.doGetInputStream(entity.getFileUrlHandle())).rotate(request.getRotate()).toOutputStream(baos);
        } catch (IOException e) {
            throw new ElephantException("图片处理异常");
        }
        // For example, image id 42 with handled type jpg gives image_42_<current millis>.jpg. The
        // timestamp keeps repeated operations on the same image from reusing a name.
        String fileName = new StringBuilder("image_").append(imageId).append("_").append(System.currentTimeMillis()).append(".").append(entity.getFileTypeHandle()).toString();
        //上传文件
        String fileKey = fileManager.uploadFile(fileName, new ByteArrayInputStream(baos.toByteArray()));
        // The upload has already happened before this switch, so the new file exists whichever
        // type is chosen.
        switch (ImageOperateTypeEnum.fromCode(request.getType())) {
            //替代原图
            case COVER_ORIGIN: {
                ImageEntity temp = new ImageEntity();
                temp.setImageId(imageId);
                //处理url放于原始图片url字段
                temp.setFileUrlOrigin(entity.getFileUrlHandle());
                temp.setFileUrlHandle(fileKey);
                imageDao.updateByPrimaryKeySelective(temp);
            }
            break;
            //生成副本
            case MAKE_COPY: {
                // The copy row links to the parent image and holds the uploaded key; the parent
                // image row itself is not written in this case.
                ImageCopyEntity copy = new ImageCopyEntity();
                copy.setParentImageId(imageId);
                copy.setFileUrl(fileKey);
                imageCopyDao.insertSelective(copy);
            }
            break;
        }
        return CommonResponse.ok("成功", true);
    }
}
