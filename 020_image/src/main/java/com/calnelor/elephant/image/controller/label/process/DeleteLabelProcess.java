package com.calnelor.elephant.image.controller.label.process;

import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.repository.dao.LabelDao;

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

    /**
     * 删除标签业务流程处理
     *
     * @param labelId  标签Id
     * @param request 用户请求对象
     * @return 返回是否成功响应对象
     */
    @Override
    protected CommonResponse<Boolean> process(Long labelId, BaseRequest request) throws RuntimeException {

        // Any positive count is success; 0 means no row had this id and is reported as a failed
        // response, not an exception. The request is unused here.
        int result = labelDao.deleteByPrimaryKey(labelId);
        if (result > 0) {
            return CommonResponse.ok("删除成功", true);
        }
        return CommonResponse.failed("无记录删除");
    }
}
