package com.calnelor.elephant.archives.core.business.management.context.service;

import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.elephantarchives.dict.ArchivesType;

import java.util.List;
import java.util.Map;

/**
 * Each lookup takes a list of values and returns matching bills as raw field maps. The image
 * queries return ArchiveImageDto lists, and the time arguments are passed as strings.
 */
public interface BillService {
    /**
     * 通过类型查询
     *
     * @param types
     * @return
     */
    List<Map<String, Object>> listBillByType(List<String> types);

    /**
     * 通过子类型查询
     *
     * @param subTypes
     * @return java.util.List<java.util.Map < java.lang.String, java.lang.Object>> list
     */
    List<Map<String, Object>> listBillBySubType(List<String> subTypes);

    /**
     * 通过票据号查询
     *
     * @param billNos
     * @return
     */
    List<Map<String, Object>> listBillByBillNos(List<String> billNos);

    /**
     * <p>
     * 通过开单人查询
     * </p>
     *
     * @param billCreators
     * @return
     */
    List<Map<String, Object>> listBillByBillCreator(List<String> billCreators);

    /**
     * 查询具体票据明细图片
     *
     * @param billId 票据id
     * @param billNo 票据号
     * @return 图片列表
     */
    List<ArchiveImageDto> listBillDetails(Long billId, String billNo);

    /**
     * 根据票据信息查询票据图片
     *
     * @param id
     * @param archiveType
     * @param startTime
     * @param endTime
     * @return
     */
    List<ArchiveImageDto> queryBillAndTicketInfo(Long id, ArchivesType archiveType, String startTime, String endTime);
}
