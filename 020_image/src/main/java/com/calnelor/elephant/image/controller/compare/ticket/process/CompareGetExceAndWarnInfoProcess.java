/*
 * Collects exception and warning messages for an image as one flat list of strings. The image type
 * picks the source. A bill image reads its bill record's own flags and texts. Ticket, many and
 * attachment images read every ticket linked to the image. Each flagged record's info and related
 * info are joined and split on ";" into separate entries. Any other image type gives an empty
 * list.
 */
package com.calnelor.elephant.image.controller.compare.ticket.process;

import com.google.common.collect.Lists;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.enums.image.ImageTypeEnum;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.model.GetExceAndWarnInfoRequest;
import com.calnelor.elephant.image.core.domain.compare.bill.CompareBaseBillService;
import com.calnelor.elephant.image.core.domain.compare.ticket.CompareTicketService;
import com.calnelor.elephant.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.image.core.repository.model.TicketEntity;

import java.util.Arrays;
import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * 获取影像及匹配单证的异常和预警信息列表
 *
 */
@Service
public class CompareGetExceAndWarnInfoProcess extends AbstractProcess<GetExceAndWarnInfoRequest, List<String>> {

    @Autowired
    private CompareBaseBillService baseBillService;

    @Autowired
    private CompareTicketService ticketService;

    @Override
    protected void check(GetExceAndWarnInfoRequest getExceAndWarnInfoRequest) throws ValidationException {

        // The id and type are both required because the type picks the lookup and the id drives
        // it.
        super.check(getExceAndWarnInfoRequest);

        if (ValidatorUtil.isEmpty(getExceAndWarnInfoRequest.getImageId())){
            throw new ValidationException("影像ID【imageId】不能为空");
        }
        if (ValidatorUtil.isEmpty(getExceAndWarnInfoRequest.getImageType())){
            throw new ValidationException("影像类型【imageType】不能为空");
        }
    }

    @Override
    protected CommonResponse<List<String>> process(GetExceAndWarnInfoRequest getExceAndWarnInfoRequest) throws RuntimeException {
        List<String> resultList = Lists.newArrayList();
        if (ImageTypeEnum.BILL.getCode().equals(getExceAndWarnInfoRequest.getImageType())) {
            BaseBillEntity dataEntity = baseBillService.selectBillDataByImageId(getExceAndWarnInfoRequest.getImageId());
            // A missing bill record, or a flag other than YES, adds nothing.
            if (null != dataEntity && YesOrNoEnum.YES.getCode().equals(dataEntity.getIsException())) {
                // The info text and the related info text are joined with nothing between them
                // before the split. "A;B;" plus "C" gives "A;B;C", which becomes [A, B, C]. If the
                // joined text is empty, Java's split yields one empty string, which is added
                // as-is.
                String exceptionInfo = StringHelp.safeToString(dataEntity.getExceptionInfo()) + StringHelp.safeToString(dataEntity.getRelExceptionInfo());
                resultList.addAll(Arrays.asList(exceptionInfo.split(";")));
            }
            if (null != dataEntity && YesOrNoEnum.YES.getCode().equals(dataEntity.getIsWarning())) {
                String warningInfo = StringHelp.safeToString(dataEntity.getWarningInfo()) + StringHelp.safeToString(dataEntity.getRelWarningInfo());
                resultList.addAll(Arrays.asList(warningInfo.split(";")));
            }

        }
        // These three types share the ticket path. A bill-type request never reaches it, so bill
        // and ticket messages are never mixed.
        if (ImageTypeEnum.TICKET.getCode().equals(getExceAndWarnInfoRequest.getImageType()) || ImageTypeEnum.MANY.getCode().equals(getExceAndWarnInfoRequest.getImageType()) || ImageTypeEnum.ATTACHMENT.getCode().equals(getExceAndWarnInfoRequest.getImageType())) {

            List<TicketEntity> ticketEntityList = ticketService.selectBaseTicketByImageID(getExceAndWarnInfoRequest.getImageId());
            if (!CollectionUtils.isEmpty(ticketEntityList)) {

                // Exception messages of all tickets are added before any warning messages, so the
                // list is grouped by kind rather than by ticket.
                ticketEntityList.stream().filter(r -> YesOrNoEnum.YES.getCode().equals(r.getExceptionStatus())).forEach(r -> {
                    String exceptionInfo = StringHelp.safeToString(r.getExceptionInfo()) + StringHelp.safeToString(r.getRelExceptionInfo());
                    resultList.addAll(Arrays.asList(exceptionInfo.split(";")));
                });

                ticketEntityList.stream().filter(r -> YesOrNoEnum.YES.getCode().equals(r.getWarningStatus())).forEach(r -> {
                    String warningInfo = StringHelp.safeToString(r.getWarningInfo()) + StringHelp.safeToString(r.getRelWarningInfo());
                    resultList.addAll(Arrays.asList(warningInfo.split(";")));
                });
            }
        }

        // The response is ok even when no message was found.
        return CommonResponse.ok("成功", resultList);
    }

}
