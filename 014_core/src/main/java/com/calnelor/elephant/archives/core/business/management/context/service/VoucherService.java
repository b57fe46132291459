package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.business.entity.AccountVoucherEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.VoucherStatusAlter;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.elephantarchives.entity.AccountVoucher;
import com.calnelor.elephantarchives.entity.BaseVoucher;
import com.calnelor.ultraman.oqsengine.sdk.transactional.annotation.OqsTransactional;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * 〈凭证service〉
 */
public interface VoucherService {

    /**
     * 通过票据号查询
     *
     * @param billId
     * @param voucherNo
     * @return
     */
    List<ArchiveImageDto> listVoucherDetails(Long billId, String voucherNo);

    /**
     * 查询凭证对应的影像信息
     *
     * @param voucherIds
     * @return
     */
    List<ArchiveImageDto> getVoucherDetails(List<Long> voucherIds, String imgType);


    /**
     * 通过 voucherInfo，billNo获凭证和票据信息
     *
     * @param voucherNo
     * @param billId
     * @return
     */
    HashMap<Object, Object> queryVoucherAndBillDetail(String voucherNo, Long billId);

    /**
     * 通过凭证查询图片
     *
     * @param archiveId
     * @param fileId
     * @return
     */
    String getImgUrl(Long archiveId, String fileId);


    /**
     * 根据凭证信息查询凭证图片
     *
     * @param id
     * @param archivesTypeEnum
     * @param startTime
     * @param endTime
     * @return
     */
    List<ArchiveImageDto> queryVoucherInfo(Long id, ArchivesTypeEnum archivesTypeEnum, String startTime, String endTime);

    /**
     * Each tuple pairs a voucher id with a string, and fileType selects the kind of image returned
     * for those vouchers.
     */
    List<ArchiveImageDto> getArchiveImageDtos(String fileType, List<Tuple2<Long, String>> voucherByVoucherIds);

    /**
     * <p>
     * 待收纸质-条件查询
     * </p>
     *
     * @param query
     * @return java.util.Map<java.lang.String, java.lang.Integer>
     */
    Map<String, Integer> countBeReceivePaper(ConditionQueryRequest query);

    /**
     * 待收纸质-批量操作
     *
     * @return
     */
    String batchReceivePaper(ConditionQueryRequest queryRequest);


    /**
     * 待归档电子-条件查询
     *
     * @param query
     * @return java.util.Map<java.lang.String, java.lang.Integer>
     */
    Map<String, Integer> countBeFilingElectron(ConditionQueryRequest query);

    /**
     * 归档电子-批量操作
     *
     * @param queryRequest 查询条件
     * @param blankVolume  是否空白卷
     * @return
     */
    String batchFilingElectron(ConditionQueryRequest queryRequest, Long blankVolume);

    /**
     * 提交电子归档
     *
     * @param resultIds
     * @param blankVolume 空白卷类型
     */
    void submitElectronFiling(List<Long> resultIds, Long blankVolume);

    /**
     * 归档
     *
     * @return
     */
    AccountVoucherEntity getFilingVoucher(Long voucherId);

    /**
     * 调用档案归档接口
     *
     * @param voucher
     */
    void filingElectron(Map<String, Object> voucher, Long blankVolume);

    /**
     * 收纸质流程
     *
     * @param voucherId
     */
    void receivePaper(long voucherId);

    /**
     * 退回 电子归档凭证
     *
     * @param resultIds
     * @param rejectRemark 退回原因
     */
    @OqsTransactional
    void backElectronFiling(List<Long> resultIds, String rejectRemark);

    /**
     * list  查询所有凭证图片
     *
     * @param voucherIds
     * @param collectPaper
     * @param startTime
     * @param endTime
     * @return
     */
    List<ArchiveImageDto> queryVoucherInfos(List<Long> voucherIds, ArchivesTypeEnum collectPaper, String startTime, String endTime);

    /**
     * 报账电子退回和操作提交
     *
     * @param voucherStatusAlter 提交条件
     * @return java.lang.String 服务id
     */
    String submit(VoucherStatusAlter voucherStatusAlter);

    /**
     * 报账电子退回和无差别操作的退回
     *
     * @param voucherStatusAlter
     * @return
     */
    Long back(VoucherStatusAlter voucherStatusAlter);

    /**
     * back 纸质收集退回提交
     * @param id id
     */
    void backPaperVoucher(List<Long> id);


    /**
     * 纸质凭证寄件 编辑全部
     *
     * @param id
     * @param accountVoucher
     * @return
     */
    Integer updateAccountVoucherSelective(Long id, AccountVoucher accountVoucher);

    /**
     * 纸质凭证寄件 编辑批量
     *
     * @param voucherIds
     * @param accountVoucher
     * @return
     */
    Integer updateAccountVouchersSelective(List<Long> voucherIds, AccountVoucher accountVoucher);

    /**
     * 有order by 查询 凭证和发票的关系
     *
     * @param voucherId
     * @return
     */
    List<Map<String, Object>> listVoucherItem(Long voucherId);

    /**
     * 生成档案号
     *
     * @param archivesNo 档案号
     * @return
     */
    @Deprecated
    String generateArchivesNo(String archivesNo, Long type);

    /**
     * 通过凭证id查询凭证和发票关系列表
     *
     * @param invoiceIds
     * @return
     */
    List<BaseVoucher> listVoucherByInvoiceId(List<Long> invoiceIds);

}
