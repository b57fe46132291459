/*
 * Regenerates missing attachment tickets for the images of one bill, keyed by bill code. A Redis
 * distributed lock on "reCreateAttach:" plus the code stops concurrent runs for the same bill, and
 * the lock is released in a finally block that is entered only after the lock is acquired. The
 * bill and its images are loaded for the current user's tenant and narrowed to the images that
 * qualify. Images that already have a ticket are dropped, and each remaining image is sent as an
 * attachment recognition record through BillImageTicketService. A final query counts the tickets
 * now present and reports any shortfall as a failure.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.enums.bill.CalculateStatusEnum;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.enums.ticket.InvoiceTypeEnum;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.process.AbstractKeyProcess;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.ticket.TicketService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.expand.bean.TicketRecogBean;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.TicketEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ReCreateAttachProcess extends AbstractKeyProcess<String, BaseRequest, Boolean>{

    @Autowired
    private BaseBillService baseBillService;
    @Autowired
    private ImageService imageService;
    @Autowired
    private TicketService ticketService;
    @Autowired
    private BillImageTicketService billImageTicketService;
    @Autowired
    private RedisUtils redisUtils;

    @Override
    protected CommonResponse<Boolean> process(String code, BaseRequest request) throws RuntimeException {

        String key = "reCreateAttach:" + code;
        /**
         * 通过redis锁来控制重复提交
         */
        try {
            // If the lock is not acquired, the method returns before entering the try/finally
            // below, so it never releases a lock held by another request. An exception while
            // trying for the lock also ends the call without a release.
            if (!redisUtils.tryGetDistributedLockException(key, key, 30000, 1, 0L)) {
                return CommonResponse.failed("该单据正在生成，请稍后");
            }
        } catch (Exception e) {
            return CommonResponse.failed("系统异常，请重试");
        }
        try {
            IAuthorizedUser user = UserInfoHolder.get();
            BaseBillEntity bill = baseBillService.selectBaseBillByCode(user.getTenantId(), code);
            // Any exception raised by these checks or lookups still passes through the finally
            // below, so the lock is released.
            checkEmpty(bill, "单据不存在");
            List<ImageEntity> images = imageService.selectImageByBillCode(user.getTenantId(), code);
            checkEmpty(images, "单据下影像不存在");
            // 流水单生成附件
            boolean beAttach = code.matches("^\\w+?([A-Z]{2}|[A-Z]{4})$") || ("expensesBill".equals(bill.getBillTypeCode()) && code.endsWith("M"));
            // beAttach is true in two cases. The first is a code made only of word characters, at
            // least three long and ending in two uppercase letters ("X1AB" matches, "X1A" does
            // not). The second is a bill of type expensesBill whose code ends in M. The filter
            // keeps bill images whose batch number differs from the bill's own batch number, and
            // keeps attachment images only when beAttach holds.
            images = images.stream().filter(image -> (ImageTypeEnum.BILL.getCode().equals(image.getImageType()) && !image.getBatchNo().equals(bill.getBatchNo())) || (ImageTypeEnum.ATTACHMENT.getCode().equals(image.getImageType()) && beAttach)).collect(Collectors.toList());
            checkEmpty(images, "没有需要创建的附件");
            List<Long> imageIds = images.stream().map(BaseEntity::getId).collect(Collectors.toList());
            // One query finds existing tickets for all candidate ids. Removing those images makes
            // a rerun create only what is still missing: 5 candidates with 2 existing tickets
            // leave 3 to send.
            List<TicketEntity> attaches = ticketService.selectBaseTicketByImageIds(user.getTenantId(), imageIds);
            List<Long> attachImageIds = attaches.stream().map(TicketEntity::getImageId).collect(Collectors.toList());
            images.removeIf(image -> attachImageIds.contains(image.getId()));
            checkEmpty(images, "无需重复创建附件");
            images.forEach(image -> {
                TicketRecogBean bean = new TicketRecogBean();
                bean.setImageId(image.getId());
                bean.setTenantId(image.getTenantId());
                bean.setBatchNo(image.getBatchNo());
                bean.setIsPublic(image.getIsPublic());
                bean.setScanUserId(image.getCreateUserId());
                bean.setScanUserName(image.getCreateUserName());
                // The discern JSON presets the record as an attachment ticket with calculation
                // complete, no exception and an empty exception text. It also carries the image's
                // own bill code, bill entity code, source and creator code.
                JSONObject discern = new JSONObject();
                discern.put("bill_code", image.getBillCode());
                discern.put("bill_entity_code", image.getBillEntityCode());
                discern.put("system_orig", image.getImageSource());
                discern.put("create_user_code", image.getCreateUserCode());
                discern.put("ticket_type", InvoiceTypeEnum.F_ATTACHMENT.getCode());
                discern.put("calculate_status", CalculateStatusEnum.CALCULATE_COMPLETE.getCode());
                discern.put("exception_status", YesOrNoEnum.NO.getCode());
                discern.put("exception_info", "");
                // 关联挂到流水上
                billImageTicketService.setAnnexOrgId(image.getTenantId(), image.getBillCode(), image.getTicketImageId(), discern, null);
                // The recognition list holds a single entry: entityCode ticketAttachment, with the
                // discern object above as its recogJson.
                Map<String, Object> data = new HashMap<>();
                data.put("entityCode", "ticketAttachment");
                data.put("recogJson", discern);
                bean.setRecogList(Arrays.asList(data));
                logger.info("发送附件，imageId:【{}】,单据号：【{}】，所属单据：【{}】", image.getId(), image.getBillCode(), image.getBillEntityCode());
                // Records are sent one image at a time, each after the setAnnexOrgId call for the
                // same image.
                billImageTicketService.insertOrUpdateRecogInfo(bean);
            });
            // Ids are recomputed from the reduced list, so the check covers only the images sent
            // in this call. Success is decided by equal counts: 3 ids with 3 tickets succeed,
            // while 3 ids with 2 tickets fail with both numbers in the message.
            imageIds = images.stream().map(BaseEntity::getId).collect(Collectors.toList());
            attaches = ticketService.selectBaseTicketByImageIds(user.getTenantId(), imageIds);
            if (imageIds.size() == attaches.size()) {
                return CommonResponse.ok(String.format("成功，共生成缺失附件%s张", imageIds.size()));
            } else {
                return CommonResponse.failed(String.format("需生成%s张，已生成%s张，请重试", imageIds.size(), attaches.size()));
            }

        } finally {
            redisUtils.releaseDistributedLock(key, key);
        }
    }
}
