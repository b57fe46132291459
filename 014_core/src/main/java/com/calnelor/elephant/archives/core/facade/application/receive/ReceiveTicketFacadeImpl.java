/*
 * Receives batches of ticket records, enriches each one and hands them to ReceiveService for
 * storage. Each ticket goes through toMap, which first fills derived type, status and situation
 * fields on the entity with assembleCommonInfo. It then flattens the entity to a map and lets
 * CommonService add user-center and account data. Invoice, machine and plane tickets carry detail
 * rows and go to dealReceive together with their detail EntityEnum; bus, quota, taxi, toll and
 * train tickets have none and go to createNoDetails. Each of these eight methods wraps the list
 * returned by ReceiveService in an ok response.
 */
package com.calnelor.elephant.archives.core.facade.application.receive;

import com.calnelor.elephant.archives.core.business.entity.BaseEntity;
import com.calnelor.elephant.archives.core.business.entity.TicketBusEntity;
import com.calnelor.elephant.archives.core.business.entity.TicketQuotaEntity;
import com.calnelor.elephant.archives.core.business.entity.TicketTaxiEntity;
import com.calnelor.elephant.archives.core.business.entity.TicketTollEntity;
import com.calnelor.elephant.archives.core.business.entity.TicketTrainEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.infrastructure.port.CompanyService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.OrgService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.TenantService;
import com.calnelor.elephant.archives.core.business.management.context.service.CommonService;
import com.calnelor.elephant.archives.core.business.management.context.service.ReceiveService;
import com.calnelor.elephant.archives.core.business.util.SituationConverter;
import com.calnelor.elephant.archives.core.facade.dto.receive.ReceiveResponse;
import com.calnelor.elephant.archives.core.facade.dto.ticket.TicketInvoiceDto;
import com.calnelor.elephant.archives.core.facade.dto.ticket.TicketMachineDto;
import com.calnelor.elephant.archives.core.facade.dto.ticket.TicketPlaneDto;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephantarchives.dict.BorrowStatus;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.MaterialStatus;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.OriginalTicket;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import io.vavr.Tuple;
import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

import static com.calnelor.elephant.archives.core.business.util.ToMapConverter.entity2map;

@Service
@RequiredArgsConstructor
public class ReceiveTicketFacadeImpl implements ReceiveTicketFacade {
    private static final Logger log = LoggerFactory.getLogger(ReceiveTicketFacadeImpl.class);

    private final TenantService tenantService;

    private final CompanyService companyService;

    private final OrgService orgService;

    private final CommonService commonService;

    private final ReceiveService receiveService;

    private final ContextService contextService;

    @Override
    public Either<String, Boolean> receiveTickets(EntityEnum entityEnum, List<Map<String, Object>> entities) {
        return Either.right(Boolean.TRUE);
    }

    @Override
    public CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketInvoice(List<TicketInvoiceDto> ticketInvoiceDtos) {
        // Each DTO becomes a triple: the enriched invoice map, a pair of the detail entity type
        // with the item maps, and the files. A null item list is passed on as null rather than
        // converted. The whole list is collected before dealReceive is called, so an exception in
        // toMap for any DTO ends the call before anything is handed over.
        return CommonResponse.ok("接收成功", receiveService.dealReceive(
                ticketInvoiceDtos.stream().map(
                        dto -> Tuple.of(
                                toMap(dto.getInvoice()),
                                Tuple.of(EntityEnum.INVOICE_DETAIL, dto.getItems() == null ? null : entity2map(dto.getItems())),
                                dto.getFiles()
                        )
                ).collect(Collectors.toList()),
                EntityEnum.INVOICE));
    }

    @Override
    public CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketMachine(List<TicketMachineDto> ticketMachineDtos) {
        // Same triple shape as the invoice path, with MACHINE_DETAIL as the detail type and
        // MACHINE as the main type.
        return  CommonResponse.ok("接收成功", receiveService.dealReceive(
                ticketMachineDtos.stream().map(
                        dto -> Tuple.of(
                                toMap(dto.getMachine()),
                                Tuple.of(EntityEnum.MACHINE_DETAIL, dto.getItems() == null ? null : entity2map(dto.getItems())),
                                dto.getFiles()
                        )
                ).collect(Collectors.toList()),
                EntityEnum.MACHINE));
    }

    @Override
    public CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketPlane(List<TicketPlaneDto> ticketPlaneDtos) {
        // Same triple shape again, with PLANE_DETAIL for the item rows and PLANE for the main
        // record.
        return  CommonResponse.ok("接收成功", receiveService.dealReceive(
                ticketPlaneDtos.stream().map(
                        dto -> Tuple.of(
                                toMap(dto.getPlane()),
                                Tuple.of(EntityEnum.PLANE_DETAIL, dto.getItems() == null ? null : entity2map(dto.getItems())),
                                dto.getFiles()
                        )
                ).collect(Collectors.toList()),
                EntityEnum.PLANE));
    }

    @Override
    public CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketBus(List<TicketBusEntity> ticketBusEntities) {
        // Bus tickets have no detail rows, so each one becomes only a pair of the enriched map and
        // its files, handed to createNoDetails with the BUS type.
        return  CommonResponse.ok("接收成功", receiveService.createNoDetails(
                ticketBusEntities.stream().map(
                        entity ->
                                Tuple.of(
                                        toMap(entity),
                                        entity.getFiles()
                                )
                ).collect(Collectors.toList()),
                EntityEnum.BUS));
    }

    @Override
    public CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketQuota(List<TicketQuotaEntity> ticketQuotaEntities) {
        return  CommonResponse.ok("接收成功", receiveService.createNoDetails(
                ticketQuotaEntities.stream().map(
                        entity -> Tuple.of(toMap(entity), entity.getFiles())
                ).collect(Collectors.toList()),
                EntityEnum.QUOTA));
    }

    @Override
    public CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketTaxi(List<TicketTaxiEntity> ticketTaxiEntities) {
        return  CommonResponse.ok("接收成功", receiveService.createNoDetails(
                ticketTaxiEntities.stream().map(
                        entity -> Tuple.of(toMap(entity), entity.getFiles())
                ).collect(Collectors.toList()), EntityEnum.TAXI));
    }

    @Override
    public CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketToll(List<TicketTollEntity> ticketTollEntities) {
        return  CommonResponse.ok("接收成功", receiveService.createNoDetails(
                ticketTollEntities.stream().map(
                        entity -> Tuple.of(toMap(entity), entity.getFiles())
                ).collect(Collectors.toList()),
                EntityEnum.TOLL));
    }

    /**
     * Builds the map for one ticket, and the order of steps is required. assembleCommonInfo
     * changes the entity before entity2map, so the derived fields appear in the map, and the two
     * CommonService steps then add to that same map in place. The argument must be an
     * OriginalTicket or the casts throw ClassCastException. When the ticket's class maps to no
     * archives type, account data is assembled as the generic TICKET type.
     */
    private Map<String,Object> toMap(BaseEntity baseEntity){
        assembleCommonInfo((OriginalTicket)baseEntity);
        Map<String,Object> map = entity2map(baseEntity);
        commonService.assemblyUserCenterInfo(map);
        commonService.assemblyAccountData(ArchivesTypeEnum.fromTicketClass((OriginalTicket)baseEntity).orElse(ArchivesTypeEnum.TICKET),map);
        return map;
    }

    @Override
    public CommonResponse<List<CommonResponse<ReceiveResponse>>> receiveTicketTrain(List<TicketTrainEntity> ticketTrainEntities) {
        // Train tickets use the same pair shape as the bus, quota, taxi and toll paths.
        return  CommonResponse.ok("接收成功", receiveService.createNoDetails(
                ticketTrainEntities.stream().map(
                        entity -> Tuple.of(toMap(entity), entity.getFiles())
                ).collect(Collectors.toList()),
                EntityEnum.TRAIN));
    }

    /**
     * Fills derived fields on the ticket in place and returns the same object. The type is set
     * only when the ticket's class maps to an archives type; otherwise the existing type stays.
     */
    private OriginalTicket assembleCommonInfo(OriginalTicket originalTicket) {
        ArchivesTypeEnum.fromTicketClass(originalTicket).ifPresent(e -> originalTicket.setType(e.getValue().toString()));
        // Material status is derived from the custody form type first, because the material
        // situation on the next line is computed from that freshly set status; swapping the two
        // would read the ticket's previous status.
        originalTicket.setMaterialStatus(SituationConverter.toMaterialStatus(CustodyFormType.fromCode(originalTicket.getCustodyFormType())));
        originalTicket.setMaterialSituation(SituationConverter.toSituation(MaterialStatus.fromCode(originalTicket.getMaterialStatus())));
        // A blank sensitive flag leaves the sensitive situation untouched. The value "-99999" is
        // copied through unchanged instead of going through UniteYesNo, and any other code is
        // converted with SituationConverter.toHasOrNot.
        if (StringUtils.isNotBlank(originalTicket.getSensitiveFlag())) {
            if("-99999".equals(originalTicket.getSensitiveFlag())){
                originalTicket.setSensitiveSituation("-99999");
            }else {
                originalTicket.setSensitiveSituation(SituationConverter.toHasOrNot(UniteYesNo.fromCode(originalTicket.getSensitiveFlag())));
            }
        }
        // Borrow status follows the same three cases: a blank value leaves the borrow situation as
        // it is, "-99999" is copied through, and other codes are converted through BorrowStatus.
        if (StringUtils.isNotBlank(originalTicket.getBorrowStatus())) {
            if("-99999".equals(originalTicket.getBorrowStatus())){
                originalTicket.setBorrowSituation("-99999");
            }else {
                originalTicket.setBorrowSituation(SituationConverter.toSituation(BorrowStatus.fromCode(originalTicket.getBorrowStatus())));
            }
        }
        return originalTicket;
    }
}
