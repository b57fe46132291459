/*
 * Returns the details of one image copy, looked up by its id, to a user of the same tenant. The
 * record is read by primary key, then the current user's tenant id and the id are passed to the
 * image copy service. Only when each step yields a value is the entity copied into a DTO;
 * otherwise the same not-found failure is returned.
 */
package com.calnelor.elephant.image.controller.imagecopy.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.ImageCopyDTO;
import com.calnelor.elephant.image.core.domain.image.ImageCopyService;
import com.calnelor.elephant.image.repository.dao.ImageCopyDao;
import com.calnelor.elephant.image.repository.model.ImageCopyEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 影像Copy详情流程
 *
 */
@Service
public class GetImageCopyDetailProcess extends AbstractKeyProcess<Long, BaseRequest, ImageCopyDTO> {

    @Autowired
    private ImageCopyDao imageCopyDao;

    @Autowired
    private ImageCopyService imageCopyService;

    /**
     * 影像Copy详情业务流程处理
     *
     * @param imageCopyId 影像CopyId
     * @param request     用户请求对象
     * @return 返回影像Copy详情响应对象
     */
    @Override
    protected CommonResponse<ImageCopyDTO> process(Long imageCopyId, BaseRequest request) throws RuntimeException {

        // A missing id gives a null entity here, which the condition below turns into the
        // not-found response.
        ImageCopyEntity entity = imageCopyDao.selectByPrimaryKey(imageCopyId);
        // 他租户的影像Copy按不存在处理
        if (entity == null || null == UserInfoHolder.get() || null == imageCopyService.selectOne(UserInfoHolder.get().getTenantId(), imageCopyId)) {
            // The null user test comes before getTenantId is called, so a request with no user
            // fails here instead of throwing. A missing record, no user and another tenant's
            // record all give this one message.
            return CommonResponse.failed("影像Copy不存在");
        }
        ImageCopyDTO dto = new ImageCopyDTO();
        // The properties come from the entity read by primary key, not from the tenant-scoped
        // result of the service.
        BeanUtils.copyProperties(entity, dto);
        return CommonResponse.ok("成功", dto);
    }

}
