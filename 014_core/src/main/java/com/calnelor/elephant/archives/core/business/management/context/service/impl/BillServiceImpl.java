/*
 * Bill archive service that combines field queries on ORIGINAL_BILL records with building image
 * lists for a bill and its related entities. Each list query puts one RequestBuilder condition on
 * a single bill field and runs it through EntityServiceWrapper. listBillDetails loads the bill
 * through BillRepository, adds a DTO for the bill itself and then one DTO for each child row
 * RelationRepository returns, and asks VoucherService for each image URL. queryBillAndTicketInfo
 * instead maps an ArchivesType to enum filters, collects the children's id and type pairs, and
 * lets VoucherService.getArchiveImageDtos build the DTOs with a keyword. typeEnum and
 * archivesBusinessFilter hook the class into AbstractArchiveService.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.management.context.repository.BillRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.AbstractArchiveService;
import com.calnelor.elephant.archives.core.business.management.context.service.BillService;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageRequest;
import com.calnelor.elephantarchives.dict.ArchivesType;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections.ListUtils;
import org.apache.commons.collections.MapUtils;
import org.springframework.stereotype.Service;

@Service
public class BillServiceImpl extends AbstractArchiveService implements BillService {

    private final EntityServiceWrapper entityServiceWrapper;

    private final RelationRepository relationRepository;

    private final VoucherService voucherService;

    private final BillRepository billRepository;

    @Override
    public List<ArchiveImageDto> listDetailImages(ArchiveImageRequest imageRequest) {
        // The request id is converted with CommonTools.getLong and the request's archive status is
        // passed through as the relation status filter.
        return listBillDetails(CommonTools.getLong(imageRequest.getId()),imageRequest.getArchiveStatus());
    }

    @Override
    public List<Map<String, Object>> listBillByType(List<String> types) {
        // An in condition returns bills whose type is any of the given values.
        RequestBuilder builder = new RequestBuilder().field("type", ConditionOp.in, types);
        return entityServiceWrapper.findAllByCondition(EntityEnum.ORIGINAL_BILL, builder.build());
    }

    @Override
    public List<Map<String, Object>> listBillBySubType(List<String> subTypes) {
        // Same shape as listBillByType, on the sub_type field.
        RequestBuilder builder = new RequestBuilder().field("sub_type", ConditionOp.in, subTypes);
        return entityServiceWrapper.findAllByCondition(EntityEnum.ORIGINAL_BILL, builder.build());
    }

    @Override
    public List<Map<String, Object>> listBillByBillNos(List<String> billNos) {
        // The whole list is passed as the value of a like condition on bill_no; how a list is
        // matched is left to RequestBuilder and the query engine.
        RequestBuilder builder = new RequestBuilder().field("bill_no", ConditionOp.like, billNos);
        return entityServiceWrapper.findAllByCondition(EntityEnum.ORIGINAL_BILL, builder.build());
    }

    @Override
    public List<Map<String, Object>> listBillByBillCreator(List<String> createUsers) {
        // The list of creators is passed as the value of an eq condition on bill_create_user.
        RequestBuilder builder = new RequestBuilder().field("bill_create_user", ConditionOp.eq, createUsers);
        return entityServiceWrapper.findAllByCondition(EntityEnum.ORIGINAL_BILL, builder.build());
    }

    @Override
    public List<ArchiveImageDto> listBillDetails(Long id,String status) {

        Map<String, Object> billInfo = billRepository.findById(id);

        // No bill record means no images at all, not even an entry for the id;
        // ListUtils.EMPTY_LIST is a raw, immutable empty list.
        if(MapUtils.isEmpty(billInfo)){
            return ListUtils.EMPTY_LIST;
        }

        ArchiveImageDto archiveImageDto = new ArchiveImageDto();
        //填写当前实体信息
        Long entityId = CommonTools.getLong(billInfo.get("id"));
        archiveImageDto.setEntityId(entityId);
        // The entity type is the string form of the BILL enum value, the same string passed to
        // getImgUrl on the next line.
        archiveImageDto.setEntityType(ArchivesTypeEnum.BILL.getValue().toString());
        archiveImageDto.setImgUrl(voucherService.getImgUrl(entityId,ArchivesTypeEnum.BILL.getValue().toString()));


        // _1 of the tuple is the child count and _2 the child rows, limited to the BILL archive
        // type and the given status.
        Tuple2<Integer, List<Map<String, Object>>> childByEntityInfo =
            relationRepository.findChildByEntityId(id, status, Arrays.asList(ArchivesTypeEnum.BILL));

        // A count of zero or less returns only the bill's own DTO in an immutable singleton list.
        if(childByEntityInfo._1 <=0){
            return Collections.singletonList(archiveImageDto);
        }

        // The bill comes first, followed by its children in the order the relation rows were
        // returned.
        List<ArchiveImageDto> result = new ArrayList<>();
        result.add(archiveImageDto);
        childByEntityInfo._2.stream().forEach(indexInfo->{
            ArchiveImageDto archiveImageDtoResult = new ArchiveImageDto();
            // entity_type is read through String.valueOf, so a missing value becomes the text
            // "null" and is still passed to getImgUrl.
            Long entityIdResult = CommonTools.getLong(indexInfo.get("entity_id"));
            String entityType = String.valueOf(indexInfo.get("entity_type"));
            archiveImageDtoResult.setEntityId(entityIdResult);
            archiveImageDtoResult.setEntityType(entityType);
            // VoucherService is called once per child, so the number of URL lookups grows with the
            // number of children.
            archiveImageDtoResult.setImgUrl(voucherService.getImgUrl(entityIdResult,entityType));
            result.add(archiveImageDtoResult);
        });

        return result;

    }

    @Override
    public List<ArchiveImageDto> queryBillAndTicketInfo(Long id, ArchivesType archivesType, String keyWord,String status) {

        // One ArchivesType can expand to several enum values, and all of them are used as the
        // child-type filter.
        List<ArchivesTypeEnum> archivesTypeEnums = ArchivesTypeEnum.fromArchivesType(archivesType);

        // 查找票据和影像信息
        Tuple2<Integer, List<Map<String, Object>>> childByEntityId =
            relationRepository.findChildByEntityId(id, status, archivesTypeEnums);

        // A count below 1 returns an empty list, so VoucherService is not called.
        if(childByEntityId._1()<1){
            return ListUtils.EMPTY_LIST;
        }

        //取出关联实体的id和类型
        List<Tuple2<Long,String>> entityInfos = childByEntityId._2.stream()
            .map(t -> Tuple.of(Long.valueOf((String) t.get("entity_id")),
                String.valueOf(t.get("entity_type")))).collect(Collectors.toList());
        // The pairs above cast entity_id to String before Long.valueOf, so a non-string id fails
        // with ClassCastException and a non-numeric one with NumberFormatException. VoucherService
        // then builds the DTOs for these pairs using the keyword.
        return voucherService.getArchiveImageDtos(keyWord, entityInfos);
    }

    @Override
    protected ArchivesTypeEnum typeEnum() {
        // Identifies this service to AbstractArchiveService as the BILL archive type.
        return ArchivesTypeEnum.BILL;
    }

    @Override
    public Map<String, Object> archivesBusinessFilter(Map<String, Object> archiveMap) {
        // Bills need no extra fields, so the map is returned exactly as given.
        return archiveMap;
    }

    /**
     * All four collaborators are supplied through the constructor and kept in final fields.
     */
    public  BillServiceImpl(final EntityServiceWrapper entityServiceWrapper,
                            final RelationRepository relationRepository,
                            final VoucherService voucherService,
                            final BillRepository billRepository){
        this.entityServiceWrapper = entityServiceWrapper;
        this.relationRepository = relationRepository;
        this.voucherService = voucherService;
        this.billRepository = billRepository;
    }
}
