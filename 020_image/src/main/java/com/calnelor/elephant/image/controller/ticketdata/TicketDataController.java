/*
 * Exposes the ticket data (提单) endpoints under /ticketData. Delete and detail take the id from the
 * path, list takes filters from the query, save is a batch POST and update is a batch PUT. Each
 * handler passes its arguments straight to one injected process bean and returns that bean's
 * CommonResponse unchanged, so validation, persistence and result messages all live in the process
 * classes.
 */
package com.calnelor.elephant.image.controller.ticketdata;

import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.model.GetTicketDataListRequest;
import com.calnelor.elephant.image.client.model.SaveTicketDataRequest;
import com.calnelor.elephant.image.client.model.TicketDataDTO;
import com.calnelor.elephant.image.client.model.UpdateTicketDataRequest;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.ticketdata.process.DeleteTicketDataProcess;
import com.calnelor.elephant.image.controller.ticketdata.process.GetTicketDataDetailProcess;
import com.calnelor.elephant.image.controller.ticketdata.process.GetTicketDataListProcess;
import com.calnelor.elephant.image.controller.ticketdata.process.SaveTicketDataProcess;
import com.calnelor.elephant.image.controller.ticketdata.process.UpdateTicketDataProcess;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;

/**
 * 提单控制层
 *
 */
@ApiV1Image
public class TicketDataController extends BaseController {

    @Autowired
    private DeleteTicketDataProcess deleteTicketDataProcess;

    @Autowired
    private GetTicketDataDetailProcess getTicketDataDetailProcess;

    @Autowired
    private GetTicketDataListProcess getTicketDataListProcess;

    @Autowired
    private SaveTicketDataProcess saveTicketDataProcess;

    @Autowired
    private UpdateTicketDataProcess updateTicketDataProcess;

    /**
     * DELETE with the id in the path and a BaseRequest read from the JSON body. The process
     * answers true when a row was removed; otherwise it returns a failed response.
     */
    @DeleteMapping("/ticketData/{ticketDataId}")
    public CommonResponse<Boolean> deleteTicketData(@PathVariable("ticketDataId") Long ticketDataId,
            @RequestBody BaseRequest request) {
        return deleteTicketDataProcess.execute(ticketDataId, request);
    }

    @GetMapping("/ticketData/{ticketDataId}")
    public CommonResponse<TicketDataDTO> getTicketDataDetail(@PathVariable("ticketDataId") Long ticketDataId,
            BaseRequest request) {
        return getTicketDataDetailProcess.execute(ticketDataId, request);
    }

    /**
     * GetTicketDataListRequest is bound from the query string. The result carries a total count
     * plus the matching rows.
     */
    @GetMapping("/ticketData")
    public CommonResponse<ListResult<TicketDataDTO>> getTicketDataList(GetTicketDataListRequest request) {
        return getTicketDataListProcess.execute(request);
    }

    /**
     * Batch insert. The response lists the ids read back after each insert in request order, with
     * null for any entry that got none.
     */
    @PostMapping("/ticketData")
    public CommonResponse<List<Long>> saveTicketData(@RequestBody SaveTicketDataRequest request) {
        return saveTicketDataProcess.execute(request);
    }

    /**
     * Batch update keyed by each entry's ticketDataId, which the process's check requires on every
     * entry.
     */
    @PutMapping("/ticketData")
    public CommonResponse<Boolean> updateTicketData(@RequestBody UpdateTicketDataRequest request) {
        return updateTicketDataProcess.execute(request);
    }
}
