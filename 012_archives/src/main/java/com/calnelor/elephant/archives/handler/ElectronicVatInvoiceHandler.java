/*
 * Handles condition searches for the electronic VAT invoice page, bound through @PageCode to
 * PageCode.E_VAT_INVOICE. After logging the start, it hands the whole search to
 * ElectronicVatInvoiceProcess, obtained through the inherited process lookup, and returns that
 * result without changes.
 */
package com.calnelor.elephant.archives.handler;

import com.calnelor.elephant.archives.handler.annotation.PageCode;
import com.calnelor.elephant.archives.handler.dispatch.AbstractPageCodeHandler;
import com.calnelor.elephant.archives.handler.process.archiveindex.ElectronicVatInvoiceProcess;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionSearchCmd;

import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Description: 电子票夹.
 */
@Component
@PageCode(com.calnelor.elephant.archives.constant.PageCode.E_VAT_INVOICE)
public class ElectronicVatInvoiceHandler extends AbstractPageCodeHandler {

    private static final Logger log = LoggerFactory.getLogger(ElectronicVatInvoiceHandler.class);

    @Override
    public Either<String, Tuple2<Integer, List<Map<String, Object>>>> conditionSearch(ConditionSearchCmd cmd) {
        log.info("索引对象 电子票夹 二开start");
        // The Either is passed straight through, so an error string on the left reaches the caller
        // untouched, and no rows are added or changed here.
        return process(ElectronicVatInvoiceProcess.class).conditionSearch(cmd);
    }
}
