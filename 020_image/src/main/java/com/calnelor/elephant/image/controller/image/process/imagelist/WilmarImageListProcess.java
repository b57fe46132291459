/*
 * Lists the images of one bill for the "wilmar" tenant. process takes the tenant and user from
 * UserInfoHolder, copies bill code, exception status and paging into an ImageSearchBean, and
 * passes it to select. select builds a RequestBuilder query on tenant and bill code, sorted by
 * file order. When the bill exists, addFilter narrows the query by page code and by the bill's
 * return and check status. On the scan-manage page, select then drops exempt and blank-returned
 * images and lowers the total to match, and process copies each entity to an ImageDTO with a
 * rebuilt file URL.
 */
package com.calnelor.elephant.image.controller.image.process.imagelist;

import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.annotation.Dispatch;
import com.calnelor.elephant.basecommon.enums.bill.BackReasonEnum;
import com.calnelor.elephant.basecommon.enums.bill.BackTypeEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillCheckStatusEnum;
import com.calnelor.elephant.basecommon.enums.bill.BillDataStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.PageCodeEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetImageListRequest;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchResultBean;
import com.calnelor.elephant.image.core.facade.application.collect.image.ImageFacade;
import com.calnelor.elephant.image.core.facade.application.collect.ticket.TicketFacade;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.image.core.util.RequestBuilder;
import com.calnelor.elephant.image.mapper.ImageSearchMapper;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Dispatch(tenantCode = "wilmar")
@Service
public class WilmarImageListProcess extends DefaultImageListProcess {

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private ImageService imageService;

    public WilmarImageListProcess(ImageFacade imageFacade, TicketFacade ticketFacade, ImageSearchMapper mapper) {
        super(imageFacade, ticketFacade, mapper);
    }

    @Override
    protected void check(GetImageListRequest request) throws ValidationException {
        super.check(request);
        // pageCode is required here because select and addFilter choose their filters by it.
        checkEmpty(request.getPageCode(), "pageCode不能为空");
    }

    @Override
    protected CommonResponse<ImageSearchResultBean> process(GetImageListRequest request) throws RuntimeException {
        IAuthorizedUser authorizedUser = UserInfoHolder.get();
        ImageSearchBean searchBean = new ImageSearchBean();
        searchBean.setTenantId(authorizedUser.getTenantId());
        searchBean.setBillCode(request.getBillCode());
        searchBean.setExceptionStatus(request.getExceptionStatus());
        searchBean.setPageNo(request.getPageNo());
        searchBean.setPageSize(request.getPageSize());
        ListResult<ImageEntity> imageList = select(searchBean, authorizedUser.getTenantId(), request.getBillCode(), request.getPageCode(), authorizedUser.getId());
        ListResult<ImageDTO> result = new ListResult<>(imageList.getTotal(), imageList.getList().stream().map(entity -> {
            ImageDTO dto = new ImageDTO();
            BeanUtils.copyProperties(entity, dto);
            // The default URL joins the image id and getFileTypeHandle with no separator, and adds
            // rid set to the current millis, so the same image gets a different URL on each
            // request.
            String imageUrl = "/api/image-saas/v1/image/" + entity.getId() + entity.getFileTypeHandle() + "?rid=" + System.currentTimeMillis();
            // A non-empty local file URL replaces the endpoint path, and it also gets a fresh rid.
            if (ValidatorUtil.isNotEmpty(entity.getFileUrlLocal())) {
                imageUrl = entity.getFileUrlLocal() + "?rid=" + System.currentTimeMillis();
            }
            dto.setFileUrl(imageUrl);
            // The handle and origin URLs are cleared, so callers see only fileUrl.
            dto.setFileUrlHandle(null);
            dto.setFileUrlOrigin(null);
            return dto;
        }).collect(Collectors.toList()));
        ImageSearchResultBean resultBean = new ImageSearchResultBean();
        resultBean.setTotal(result.getTotal());
        resultBean.setList(result.getList());
        return CommonResponse.ok("成功", resultBean);
    }

    /**
     * select returns the current page of entities together with a total. If imageService returns
     * null, it returns an empty list with total 0.
     */
    protected ListResult<ImageEntity> select(ImageSearchBean searchBean, Long tenantId, String billCode, String pageCode, Long userId) {
        RequestBuilder builder = new RequestBuilder()
                .field("tenant_id", ConditionOp.eq, new Object[]{searchBean.getTenantId()})
                .field("bill_code", ConditionOp.eq, new Object[]{searchBean.getBillCode()})
                .sort("file_order", "asc");// 先加入排序字段
        // Paging is set only when the request gives it; a null field leaves the builder's paging
        // as it was.
        if (searchBean.getPageNo() != null) {
            builder.pageNo(searchBean.getPageNo());
        }
        if (searchBean.getPageSize() != null) {
            builder.pageSize(searchBean.getPageSize());
        }
        if (searchBean.getExceptionStatus() != null) {
            builder.field("exception_status", ConditionOp.eq, new Object[]{searchBean.getExceptionStatus()});
        }
        // The page and status filters need the bill row; with no bill, only tenant, bill code and
        // the optional exception status apply.
        BaseBillEntity billEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
        if (null != billEntity) {
            addFilter(tenantId, billCode, pageCode, builder, userId, billEntity);
        }
        Tuple2<Integer, List<Map<String, Object>>> tuple2 = imageService.selectImageByRequestBuilder(builder);
        if (null == tuple2) {
            return new ListResult<>(0L, new ArrayList<>());
        }
        // count is the total reported by the query, not the size of the returned page.
        long count = tuple2._1();
        List<ImageEntity> imageEntities = BeanUtils.convertObject(tuple2._2, ImageEntity.class);

        // 扫描管理影像列表过滤空白页及免检，返回剔除过滤后数量
        Long[] num = new Long[]{0L};
        // num is a one-element array so the lambda below can increment it, since a lambda may only
        // capture effectively final locals.
        List<ImageEntity> resultList = Lists.newArrayList();
        // This matches the case where addFilter added is_commit = NO and return_type !=
        // verify-back, that is, the scan-manage page with a bill to be submitted or pending hang.
        if (PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode) && null != billEntity) {
            if (BillCheckStatusEnum.TO_BE_SUBMIT.getCode().equals(billEntity.getBillCheckStatus()) || BillCheckStatusEnum.PENDING_HANG.getCode().equals(billEntity.getBillCheckStatus())) {
                imageEntities.forEach(r -> {
                    // reserved2 is compared with the YES code in string form; a match marks the
                    // image as exempt from checking.
                    if (YesOrNoEnum.YES.getCode().toString().equals(r.getReserved2())) {
                        //免检不显示
                        num[0]++;
                    } else if (BackReasonEnum.REASON_3.getCode().equals(r.getReturnReason())) {
                        // 供采退回空白影像不显示
                        num[0]++;
                    } else {
                        resultList.add(r);
                    }
                });
                // Only images removed from this page are subtracted. For example, a total of 25
                // with a page of 10 holding 2 exempt images and 1 blank-returned image gives total
                // 22 and a list of 7.
                return new ListResult<>(count - num[0], resultList);
            }
        }
        return new ListResult<>(count, imageEntities);
    }

    /**
     * addFilter adds conditions to the builder in place. The scan page applies only when the bill
     * has been returned, and the scan-manage page branches on the bill's check status.
     */
    private void addFilter(Long tenantId, String billCode, String pageCode, RequestBuilder builder, Long userId, BaseBillEntity billEntity) {
        // 影像接收页
        if (PageCodeEnum.SCAN.getCode().equals(pageCode) && BillDataStatusEnum.BEEN_RETURNED.getCode().equals(billEntity.getBillDataStatus())) {
            // Under a verify-back return, the condition reads as (purchaseBill with a code
            // starting "AP") or any bankBill, because && binds tighter than ||.
            if (BackTypeEnum.VERIFY_BACK.getCode().equals(billEntity.getBackType())) {
                // 核实退回
                if ("purchaseBill".equals(billEntity.getBillTypeCode()) && billCode.startsWith("AP") || "bankBill".equals(billEntity.getBillTypeCode())) {
                    builder.field("return_type", ConditionOp.eq, new Object[]{BackTypeEnum.VERIFY_BACK.getCode()});
                } else {
                    // Other bill types under a verify-back return show only their uncommitted
                    // images.
                    builder.field("is_commit", ConditionOp.eq, new Object[]{YesOrNoEnum.NO.getCode()});
                }
            } else if (BackTypeEnum.PURCHASE_BACK.getCode().equals(billEntity.getBackType())) {
                // 采购退回 待上传状态只返回空白影像
                builder.field("return_type", ConditionOp.eq, new Object[]{BackTypeEnum.PURCHASE_BACK.getCode()});
                // A purchase-back return shows only purchase-back images with return reason
                // REASON_3.
                builder.field("return_reason", ConditionOp.eq, new Object[]{BackReasonEnum.REASON_3.getCode()});
            }
        }
        // 影像管理页
        if (PageCodeEnum.SCAN_MANAGE.getCode().equals(pageCode)) {
            // Before submission or while pending hang, the page shows uncommitted images that did
            // not come from a verify-back return.
            if (BillCheckStatusEnum.TO_BE_SUBMIT.getCode().equals(billEntity.getBillCheckStatus()) || BillCheckStatusEnum.PENDING_HANG.getCode().equals(billEntity.getBillCheckStatus())) {
                builder.field("is_commit", ConditionOp.eq, new Object[]{YesOrNoEnum.NO.getCode()});
                builder.field("return_type", ConditionOp.ne, new Object[]{BackTypeEnum.VERIFY_BACK.getCode()});
            } else if (BillCheckStatusEnum.BENN_LOCKED.getCode().equals(billEntity.getBillCheckStatus())) {
                // A locked bill shows only the images committed by the current user.
                builder.field("is_commit", ConditionOp.eq, new Object[]{YesOrNoEnum.YES.getCode()});
                builder.field("commit_user_id", ConditionOp.eq, new Object[]{userId});
            }
        }
    }

}
