/*
 * Detaches selected images from a bill and reports how many could be detached. process first turns
 * the request into a list of image ids, then filter drops ids whose images have one of the
 * excluded statuses and builds the message. Finally the remaining ids are unhooked. The ids come
 * either from a one-page search by bill code, minus excluded ids and bill-type images, or from the
 * explicitly included ids. The request object carries the ids between these steps, so
 * prepareOperateData must run before filter, and filter before unhookImages. On success a level
 * reset is queued on the image thread pool and not waited for.
 */
package com.calnelor.elephant.image.controller.compare.image.process.unhook;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BillSelectAllRequest;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 取消单据原始影像关系(去挂接)功能
 */
@Dispatch(isDefault = true)
@Service
public class DefaultCompareUnhookImageProcess extends AbstractProcess<BillSelectAllRequest, Boolean> {


    @Autowired
    private CompareImageService imageService;

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    /**
     * Runs the level reset after a successful unhook, so the response returns without waiting for
     * it.
     */
    @Autowired
    private ExecutorService imageThreadPool;

    /**
     * 子类实现校验
     */
    @Override
    protected void check(BillSelectAllRequest request) throws ValidationException {
        super.check(request);
        // With all rows selected the ids come from a search by bill code, so the code is required;
        // otherwise the explicit included list must be non-empty.
        if (request.isAllSelected()) {
            checkEmpty(request.getBillCode(), "单据code不能为空");
        }

        if(!request.isAllSelected()){
            checkEmpty(request.getIncluded(), "影像id不能为空");
        }
    }

    protected String filter(BillSelectAllRequest request){

        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        // Loads images for the ids set by prepareOperateData; an id with no matching image is
        // neither counted nor removed.
        List<ImageEntity> images = imageService.selectImages(authorizedUser.getTenantId(), request.getIds());
        long count = images
                .stream()
                .filter(x->{
                    // Keeps only images whose rec status is neither of the two codes; the status
                    // is compared as a string.
                    return !Arrays.asList(RecStatus._2.getCode(),RecStatus._3.getCode()).contains(String.valueOf(x.getRecStatus()));
                })
                .map(x->{
                    // Removes each such image's id from the request's list in place, so the later
                    // unhook skips it; count then gives how many were removed.
                    return request.getIds().remove(x.getId());
                })
                .count();
        if (count > 0) {
           // For example, 5 images found and 2 removed gives 5 selected, 3 detached and 2 not
           // detachable.
           return String.format("共勾选%d条，其中%d条脱挂成功，%d条未获取识别结果不可脱挂",
                   images.size(),images.size()-count,count);
        }
        return "成功";
    }

    private void prepareOperateData(BillSelectAllRequest request) {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (request.isAllSelected()) {
            ImageSearchBean searchBean = new ImageSearchBean();
            searchBean.setTenantId(authorizedUser.getTenantId());
            searchBean.setBillCode(request.getBillCode());
            searchBean.setExceptionStatus(request.getExceptionStatus());
            searchBean.setPageNo(request.getPageNo());
            searchBean.setInvoiceType(request.getInvoiceType());
            // Only the page at the request's page number is searched, so ids on other pages are
            // not collected.
            List<ImageEntity> imageEntityList = imageService.selectImagePage(searchBean).getList();
            List<Long> ids = imageEntityList.stream().filter(imageEntity -> {
                return !ImageTypeEnum.BILL.getCode().equals(imageEntity.getImageType());
            }).map(imageEntity -> imageEntity.getId()).collect(Collectors.toList());
            if (ValidatorUtil.isNotEmpty(request.getExcluded())) {
                // Excluded ids arrive as strings; a non-numeric one makes Long.parseLong throw
                // NumberFormatException.
                List<Long> excludedList = request.getExcluded().stream().map(s -> Long.parseLong(s)).collect(Collectors.toList());
                ids.removeAll(excludedList);
            }
            request.setIds(ids);
        }
        if (!request.isAllSelected()) {
            List<Long> ids = request.getIncluded().stream().map(s -> Long.parseLong(s)).collect(Collectors.toList());
            request.setIds(ids);
        }
    }

    @Override
    protected CommonResponse<Boolean> process(BillSelectAllRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        if (null == authorizedUser) {
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // Ids must be resolved before filter, which reads and shrinks them.
        prepareOperateData(request);
        String message = filter(request);
        boolean result = billImageTicketService.unhookImages(authorizedUser.getTenantId(),
                request.getBillCode(), request.getIds());

        // runAsync keeps any failure of the level reset inside the future, so it does not change
        // the returned response.
        if (result) {
            // 更新层级
            CompletableFuture.runAsync(() -> billImageTicketService.resetLevel(authorizedUser.getTenantId(), request.getBillCode()), imageThreadPool);
            return CommonResponse.ok(message, result);
        }
        // On failure the message built by filter is still sent with the failed response.
        return CommonResponse.failed(message);
    }
}
