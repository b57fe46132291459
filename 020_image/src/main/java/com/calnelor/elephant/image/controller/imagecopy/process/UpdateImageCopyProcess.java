/*
 * Applies a batch of image copy updates, one per DTO in the request, and skips any record the
 * current tenant cannot see. check rejects an empty batch or an entry without an id. process then
 * maps each DTO to an update count, with 0 for skipped entries. It folds those counts into one of
 * three responses: full success, partial success or no update.
 */
package com.calnelor.elephant.image.controller.imagecopy.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.ImageCopyDTO;
import com.calnelor.elephant.image.client.model.UpdateImageCopyRequest;
import com.calnelor.elephant.image.core.domain.image.ImageCopyService;
import com.calnelor.elephant.image.repository.dao.ImageCopyDao;
import com.calnelor.elephant.image.repository.model.ImageCopyEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 根据实体更新影像Copy流程
 *
 */
@Service
public class UpdateImageCopyProcess extends AbstractProcess<UpdateImageCopyRequest, Boolean> {

    @Autowired
    private ImageCopyDao imageCopyDao;

    @Autowired
    private ImageCopyService imageCopyService;

    /**
     * 对请求参数进行校验
     *
     * @param request 请求参数
     * @throws ValidationException 校验异常
     */
    @Override
    protected void check(UpdateImageCopyRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getEntities())) {
            throw new ValidationException("操作对象不能为空");
        }
        for (ImageCopyDTO entity : request.getEntities()) {
            // Each entry needs an id because the lookups and the update below are all keyed on it.
            checkEmpty(entity.getImageCopyId(), "imageCopyId不能为空");
        }
    }

    /**
     * 根据实体更新影像Copy业务流程处理
     *
     * @param request 用户请求对象
     * @return 返回是否成功响应对象
     * @throws RuntimeException 全局封装的运行时基类异常
     */
    @Override
    protected CommonResponse<Boolean> process(UpdateImageCopyRequest request) throws RuntimeException {

        // The user is read once and shared by every entry. If it is null, every entry maps to 0
        // and the result is the no-update failure.
        IAuthorizedUser user = UserInfoHolder.get();
        List<Integer> results = request.getEntities().stream().map(dto -> {
            // 只更新当前租户的影像Copy，他租户的按无记录处理
            if (null == user || null == imageCopyDao.selectByPrimaryKey(dto.getImageCopyId())
                    || null == imageCopyService.selectOne(user.getTenantId(), dto.getImageCopyId())) {
                // The aggregation below reads 0 as not updated, so a skipped entry counts the same
                // as one whose update changed nothing.
                return 0;
            }
            ImageCopyEntity entity = new ImageCopyEntity();
            // The DTO's fields, including the image copy id used as the update key, are copied
            // onto a fresh entity.
            BeanUtils.copyProperties(dto, entity);
            return imageCopyDao.updateByPrimaryKeySelective(entity);
        }).collect(Collectors.toList());
        // Take three DTOs where two belong to the tenant and update one row each, and one belongs
        // to another tenant. They give [1, 1, 0], so both tests match and the reply is partial
        // success. [1, 1, 1] gives full success, and [0, 0, 0] falls through to the failure below.
        if (results.stream().anyMatch(result -> result == 1)) {
            if (results.stream().anyMatch(result -> result == 0)) {
                return CommonResponse.ok("部分更新成功", true);
            }
            return CommonResponse.ok("更新成功", true);
        }
        return CommonResponse.failed("无记录更新");
    }
}
