/*
 * Deletes a label by id only when it belongs to the current user. The label service is asked for
 * the label data of that single id. The delete runs only if some returned label carries both the
 * user's tenant id and the user's id as creator. A label from another user or tenant, a missing
 * label, and a delete that removes nothing all give the same failure.
 */
package com.calnelor.elephant.image.controller.label.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.core.domain.label.LabelService;
import com.calnelor.elephant.image.repository.dao.LabelDao;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Collections;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 删除标签流程
 *
 */
@Service
public class DeleteLabelProcess extends AbstractKeyProcess<Long, BaseRequest, Boolean> {

    @Autowired
    private LabelDao labelDao;

    @Autowired
    private LabelService labelService;

    /**
     * 删除标签业务流程处理
     *
     * @param labelId  标签Id
     * @param request 用户请求对象
     * @return 返回是否成功响应对象
     */
    @Override
    protected CommonResponse<Boolean> process(Long labelId, BaseRequest request) throws RuntimeException {

        // A null user fails the condition below before the lambda runs, so getTenantId and getId
        // are never called on null.
        IAuthorizedUser user = UserInfoHolder.get();
        // 只删除当前用户的标签，他人的标签按无记录处理
        if (null == user || labelService.selectLabelDataList(Collections.singletonList(labelId)).stream()
                .noneMatch(label -> user.getTenantId().equals(label.getTenantId()) && user.getId().equals(label.getCreateUserId()))) {
            return CommonResponse.failed("无记录删除");
        }
        int result = labelDao.deleteByPrimaryKey(labelId);
        if (result > 0) {
            return CommonResponse.ok("删除成功", true);
        }
        return CommonResponse.failed("无记录删除");
    }
}
