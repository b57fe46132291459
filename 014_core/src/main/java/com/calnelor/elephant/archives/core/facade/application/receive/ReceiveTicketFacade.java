/*
 * Declares ticket receiving. A generic entry takes an entity type plus raw field maps and returns
 * an Either with a String left and a Boolean right, and one typed method exists per ticket kind.
 * Each typed method returns an outer response wrapping a list of per-item receive responses, the
 * same shape as the attachment and bill receivers. Invoice, machine and plane tickets are taken as
 * DTOs, while bus, quota, taxi, toll and train tickets are taken as entity classes.
 */
package com.calnelor.elephant.archives.core.facade.application.receive;

import com.calnelor.elephant.archives.core.business.entity.TicketBusEntity;
import com.calnelor.elephant.archives.core.business.entity.TicketQuotaEntity;
import com.calnelor.elephant.archives.core.business.entity.TicketTaxiEntity;
import com.calnelor.elephant.archives.core.business.entity.TicketTollEntity;
import com.calnelor.elephant.archives.core.business.entity.TicketTrainEntity;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.facade.dto.receive.ReceiveResponse;
import com.calnelor.elephant.archives.core.facade.dto.ticket.TicketInvoiceDto;
import com.calnelor.elephant.archives.core.facade.dto.ticket.TicketMachineDto;
import com.calnelor.elephant.archives.core.facade.dto.ticket.TicketPlaneDto;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;

public interface ReceiveTicketFacade {
    /**
     * Unlike the typed methods, the caller chooses the record type through the EntityEnum argument
     * and supplies already-built field maps.
     */
    Either<String,Boolean> receiveTickets(EntityEnum entity, List<Map<String,Object>> list);

    CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketBus(List<TicketBusEntity> entitys);

    CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketInvoice(List<TicketInvoiceDto> entitys);

    CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketMachine(List<TicketMachineDto> entitys);

    CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketPlane(List<TicketPlaneDto> entitys);

    CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketQuota(List<TicketQuotaEntity> entitys);

    CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketTaxi(List<TicketTaxiEntity> entitys);

    CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketToll(List<TicketTollEntity> entitys);

    CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketTrain(List<TicketTrainEntity> entitys);
}
