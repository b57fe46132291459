/*
 * Deletes one image by id for the calling tenant and answers with a boolean response. The image is
 * first looked up through ImageService, scoped by the tenant id from UserInfoHolder, and only then
 * deleted by primary key through ImageDao.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.repository.dao.ImageDao;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 删除图片
 */
@Service
public class DeleteImageProcess extends AbstractKeyProcess<Long, BaseRequest, Boolean> {

    @Autowired
    private ImageDao imageDao;

    @Autowired
    private ImageService imageService;

    @Override
    protected CommonResponse<Boolean> process(Long imageId, BaseRequest request) throws RuntimeException {
        // 只删除当前租户的影像，他租户的影像按无记录处理
        if (null == UserInfoHolder.get() || null == imageService.selectOne(UserInfoHolder.get().getTenantId(), imageId)) {
            return CommonResponse.failed("无记录删除");
        }
        int result = imageDao.deleteByPrimaryKey(imageId);
        // A count of zero gives the same failure message as the lookup check, so callers see one
        // outcome for every no-record case.
        if (result > 0) {
            return CommonResponse.ok("删除成功", true);
        } else {
            return CommonResponse.failed("无记录删除");
        }
    }
}
