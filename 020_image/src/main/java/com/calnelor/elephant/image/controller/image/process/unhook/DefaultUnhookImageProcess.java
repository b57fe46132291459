/*
 * Detaches the selected images from a bill for the current tenant user and reports how many were
 * detached. check validates the request first. process then calls prepareOperateData to fill the
 * request's id list, checks the bill's status and the user's permission, and calls filter to drop
 * images without a recognition result. It then runs the unhook service. The request object is
 * shared state: prepareOperateData writes its ids, filter removes from them and unhookImages reads
 * what is left, so that order must hold.
 */
package com.calnelor.elephant.image.controller.image.process.unhook;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.BillSelectAllRequest;
import com.calnelor.elephant.image.core.business.enums.ResourceEnum;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.config.ConfigSettingsService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.elephant.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.image.core.facade.application.auth.DataResourceFacade;
import com.calnelor.elephant.image.core.facade.application.collect.image.ImageFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.mapper.ImageSearchMapper;
import com.calnelor.imagesaas.dict.ImageType;
import com.calnelor.imagesaas.dict.RecStatus;
import com.calnelor.imagesaas.entity.Image;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(isDefault = true)
@Service
public class DefaultUnhookImageProcess extends AbstractProcess<BillSelectAllRequest, Boolean> {

    @Autowired
    private ImageService imageService;

    @Autowired
    private BillImageTicketService billImageTicketService;

    @Autowired
    private ImageFacade imageFacade;

    @Autowired
    private ImageSearchMapper mapper;

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private DataResourceFacade dataResourceFacade;

    @Autowired
    private ConfigSettingsService configSettingsService;

    @Autowired
    private TicketService ticketService;


    @Override
    protected void check(BillSelectAllRequest request)  throws ValidationException {
        super.check(request);
        // Whole-selection mode needs the bill code to search by, while explicit selection needs
        // the included image ids.
        if(request.isAllSelected()) {
            checkEmpty(request.getBillCode(), "单据code不能为空");
        }
        if(!request.isAllSelected()){
            checkEmpty(request.getIncluded(), "影像id不能为空");
        }
    }

    /**
     * Keeps in the request's id list only images whose recStatus is RecStatus._2 or _3 and removes
     * the others in place. For example, 5 images found with 2 of another status gives count 2, and
     * the message reports 5 selected, 3 detached and 2 not detachable. The message is built before
     * the unhook actually runs.
     */
    protected String filter(BillSelectAllRequest request){
        String message = "成功";
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        List<ImageEntity> images = imageService.selectImages(authorizedUser.getTenantId(), request.getIds());
        // The map step exists for its side effect of removing each non-qualifying id from the
        // request list; count is the number of ids removed.
        long count = images.stream().filter(entity ->
                !Arrays.asList(RecStatus._2.getCode(), RecStatus._3.getCode())
                        .contains(String.valueOf(entity.getRecStatus())))
                .map(entity -> request.getIds().remove(entity.getId())).count();
        if (count>0){
            message = String.format("共勾选%d条，其中%d条脱挂成功，%d条未获取识别结果不可脱挂", images.size(),
                    (images.size()-count), count);
        }
        return message;
    }

    /**
     * Fills request.ids. In whole-selection mode it searches the tenant's bill images, drops those
     * of ImageType._1 and then removes the excluded ids. For example, a search returning 10, 11
     * and 12, with 11 of type _1 and excluded ["12"], leaves [10]. Otherwise it parses the
     * included strings, and a non-numeric entry throws NumberFormatException.
     */
    private void prepareOperateData(BillSelectAllRequest request){
        IAuthorizedUser user = UserInfoHolder.get();
        if (request.isAllSelected()){
            ImageSearchBean searchBean = mapper.map(request);
            // The tenant is set after mapping so the search is limited to the user's tenant.
            searchBean.setTenantId(user.getTenantId());
            List<Image> imageList = imageFacade.selectBillImagesByCustomTicketParams(searchBean, EntityMeta.Image.code()).getRows();
            List<Long> ids = imageList.stream().filter(imageEntity -> !ImageType._1.getCode().equals(imageEntity.getImageType())).map(imageEntity -> imageEntity.getId()).collect(Collectors.toList());
            if (ValidatorUtil.isNotEmpty(request.getExcluded())){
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
        // The user is checked for null here, before any tenant id is read; prepareOperateData and
        // filter fetch the user again and rely on this check.
        if (null == authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        prepareOperateData(request);
        // This empty placeholder is used when no bill code is given; the status check after a
        // successful unhook still reads from it.
        BaseBillEntity billEntity = new BaseBillEntity();
        if (ValidatorUtil.isNotEmpty(request.getBillCode())) {
            billEntity = baseBillService.selectBaseBillByCode(authorizedUser.getTenantId(), request.getBillCode());
            // A locked or submitted bill rejects the request. A null lookup result skips this
            // check and goes on to the permission check.
            if(billEntity != null && Arrays.asList(BillDataStatusEnum.BENN_LOCKED.getCode(), BillDataStatusEnum.BEEN_SUBMITTED.getCode()).contains(billEntity.getBillDataStatus())){
                throw new ValidationException("单据已锁定/已完成状态不可脱挂影像");
            }
            if(!dataResourceFacade.existBillDetailResourceAuth(authorizedUser.getTenantId(), request.getPageCode(),request.getScene(), billEntity, ResourceEnum.BILL_DETAILS_UNHOOK.getCode())){
                throw new ValidationException("没有操作权限");
            }
        }
        String message = filter(request);
        // If the tenant has no multipurpose-ticket setting, it defaults to NO.
        Integer isMultipurposeTicket = configSettingsService.select(authorizedUser.getTenantId(),
                EntityMeta.ConfigSettings.IS_MULTIPURPOSE_TICKET.code(), Integer.class,
                YesOrNoEnum.NO.getCode());
        boolean result = false;
        if (YesOrNoEnum.NO.getCode().equals(isMultipurposeTicket)) {
            result = billImageTicketService.unhookImages(authorizedUser.getTenantId(), request.getBillCode(), request.getIds());
        } else {
            // In multipurpose-ticket mode, any ticket linked to these images whose exception
            // status matches the string form of YES stops the whole request before anything is
            // unhooked.
            List<Map<String, Object>> ticketEntityList = ticketService.selectTicketByImageIds(authorizedUser.getTenantId(), request.getIds());
            List<Map<String, Object>> exceptionList = ticketEntityList.stream()
                    .filter(ticketEntity -> YesOrNoEnum.YES.getCode().toString()
                            .equals(ticketEntity.get(EntityMeta.Ticket.EXCEPTION_STATUS.code())))
                    .collect(Collectors.toList());
            if (ValidatorUtil.isNotEmpty(exceptionList)) {
                return CommonResponse.failed("发票校验异常，不可将发票释放到个人单证池，请删除当前采集发票");
            }
            result = billImageTicketService.unhookImages(authorizedUser.getTenantId(), request.getBillCode(), request.getIds());
        }

        if(result){
            // The bill level is reset only after a successful unhook.
            billImageTicketService.resetLevel(authorizedUser.getTenantId(), request.getBillCode());
            //判断单据是否已提交，如果已提交，则将单据改为：待提交
            if (BillDataStatusEnum.fromCode(billEntity.getBillDataStatus())==BillDataStatusEnum.BEEN_SUBMIT) {
                JSONObject updater = new JSONObject();
                updater.put(EntityMeta.BaseBill.BILL_DATA_STATUS.code(), BillDataStatusEnum.TO_BE_SUBMIT.getCode());
                baseBillService.updateByBillIdSelective(billEntity.getId(), updater);
            }
            return CommonResponse.ok(message, result);
        } else {
            // On failure the message from filter is still returned.
            return CommonResponse.failed(message);
        }
    }

}
