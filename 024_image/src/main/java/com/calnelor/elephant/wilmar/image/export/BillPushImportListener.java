/*
 * Collects rows from a bill push spreadsheet as EasyExcel parses them and enforces the row limit
 * given by the controller. Rows are kept only when they have a non-blank bill code. The caller
 * reads the result with getList once parsing finishes.
 */
package com.calnelor.elephant.wilmar.image.export;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillPushEntity;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BillPushImportListener extends AnalysisEventListener<BillPushEntity> {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    private Integer maxUploadCount;

    private List<BillPushEntity> list = new ArrayList<>();

    public BillPushImportListener(Integer maxUploadCount) {
        this.maxUploadCount = maxUploadCount;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<BillPushEntity> getList() {
        return list;
    }

    /**
     * Replaces the buffer that later rows are added to.
     */
    public void setList(List<BillPushEntity> list) {
        this.list = list;
    }

    @Override
    public void invoke(BillPushEntity billPushEntity, AnalysisContext analysisContext) {
        // row count without the header row
        int count = analysisContext.readSheetHolder().getApproximateTotalRowNumber()-1;
        // This runs on every row, so an oversized sheet fails at its first data row. With limit
        // 10000, a sheet of 10002 rows gives 10001 and throws.
        if(count > maxUploadCount){
            throw new ElephantException("超过最大行数限制:" + maxUploadCount);
        }
        // Rows with a blank bill code are silently dropped, so the list can be shorter than the
        // sheet.
        if (StringUtils.isNotBlank(billPushEntity.getBillCode())) {
            list.add(billPushEntity);
        }
    }

    /**
     * Nothing is done here because the controller pulls the rows itself after the read returns.
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {

    }


}
