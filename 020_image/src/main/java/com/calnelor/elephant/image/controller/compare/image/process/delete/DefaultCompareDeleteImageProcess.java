/*
 * Deletes images from a bill comparison set, taking either an explicit list of image ids or every
 * image that matches the request's bill search, minus an excluded list. process gets the current
 * user and calls prepareOperateData to fill the request ids. It then asks the overridable filter
 * hook for the response message and reads the images' bill codes before deleting the images and
 * their tickets. After a successful delete, a background task on the injected pool resets the
 * level of each bill for which noFinishRecImageCount returns a positive value.
 */
package com.calnelor.elephant.image.controller.compare.image.process.delete;

import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BillSelectAllRequest;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.elephant.image.core.expand.compare.CompareBillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.collect.image.ImageFacade;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.mapper.ImageSearchMapper;
import com.calnelor.imagesaas.dict.ImageType;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class DefaultCompareDeleteImageProcess extends AbstractProcess<BillSelectAllRequest, Boolean> {

    @Autowired
    private CompareBillImageTicketService billImageTicketService;

    @Autowired
    private ImageFacade imageFacade;

    @Autowired
    private ImageSearchMapper mapper;

    @Autowired
    private CompareImageService imageService;

    @Autowired
    private ExecutorService imageThreadPool;

    @Override
    protected void check(BillSelectAllRequest request) throws ValidationException {
        // The two branches are exclusive: select-all needs a bill code to search by, while an
        // explicit selection needs a non-empty included list.
        super.check(request);
        if (request.isAllSelected()) {
            checkEmpty(request.getBillCode(), "billCode参数不能为空");
        }
        if (!request.isAllSelected()) {
            checkEmpty(request.getIncluded(), "影像id不能为空");
        }
    }

    /**
     * Sets request ids in one of two ways. In select-all mode it searches the bill's compare
     * images for the caller's tenant, drops images whose type equals ImageType._1's code, then
     * removes the excluded ids. For example, a search returning 5, 6 and 7, with 6 of that type
     * and excluded ["7"], gives ids [5]. Otherwise the included strings are parsed to longs, and a
     * non-numeric id throws NumberFormatException.
     */
    private void prepareOperateData(BillSelectAllRequest request) {

        // process has already rejected a null user before calling this method.
        IAuthorizedUser user = UserInfoHolder.get();

        if (request.isAllSelected()) {
            ImageSearchBean searchBean = mapper.map(request);
            searchBean.setTenantId(user.getTenantId());
            DataCollection<Image> imageList = imageFacade.selectBillImagesByCustomTicketParams(searchBean, EntityMeta.CompareImage.code());
            List<Long> ids = imageList.getRows().stream().filter(imageEntity ->
                    !ImageType._1.getCode().equals(imageEntity.getImageType())).
                    map(imageEntity -> imageEntity.getId()).collect(Collectors.toList());
            if (ValidatorUtil.isNotEmpty(request.getExcluded())) {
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
        prepareOperateData(request);
        // filter runs after the ids are set, so an override sees the prepared ids; its return
        // value becomes the message of every response below.
        String message = filter(request);
        // An empty id list, for example when every matched image is excluded, returns a failed
        // response without querying or deleting anything.
        if (ValidatorUtil.isEmpty(request.getIds())) {
            return CommonResponse.failed(message);
        }

        // Bill codes are read before the delete, because the image rows are gone afterward.
        // Duplicates are kept, so a bill with several deleted images is checked once per image.
        List<ImageEntity> images = imageService.selectImages(authorizedUser.getTenantId(), request.getIds());
        List<String> billCodes = images.stream().map(ImageEntity::getBillCode).collect(Collectors.toList());
        boolean result = billImageTicketService.deleteImageAndTicketByImageIds(authorizedUser.getTenantId(), request.getIds());

        // The level reset runs asynchronously, so the response does not wait for it, and its
        // exceptions stay in the unobserved future rather than reaching the caller.
        if (result) {
            //判断是否有需要重置等级的单据
            CompletableFuture.runAsync(() -> billCodes.stream()
                            .filter(billCode -> imageService.noFinishRecImageCount(authorizedUser.getTenantId(), billCode)
                                    .intValue() > 0)
                            .forEach(billCode -> billImageTicketService.resetLevel(authorizedUser.getTenantId(), billCode))
                    , imageThreadPool);
            return CommonResponse.ok(message, result);
        }

        return CommonResponse.failed(message);

    }

    /**
     * Overridable hook; the default returns only the fixed success message and changes nothing on
     * the request.
     */
    protected String filter(BillSelectAllRequest request) {
        return "删除成功";
    }
}
