/*
 * Looks up the images for one archive and its related entries. queryImages finds the vouchers
 * linked to the command's id and type, narrows them to a single voucher, and finds that voucher's
 * relation index entry. It then returns either that entry alone or a page of the entry and its
 * descendants. Each returned row goes through builderArchiveImageDto, which pairs the entity with
 * one stored file and its exception records. When no voucher or relation entry is found,
 * singleNoRelation answers with one row built from the command itself.
 */
package com.calnelor.elephant.archives.core.facade.query;

import com.calnelor.elephant.archives.core.business.entity.ArchiveObjectExpandEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveExceptionInfoRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveObjectExpandRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ImageRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.elephant.archives.core.facade.dto.image.ImagesQueryCommand;
import com.calnelor.elephant.archives.core.facade.dto.image.ImagesQueryResponse;
import com.calnelor.elephantarchives.dict.ArchivesType;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.ArchiveExceptionInfo;
import com.calnelor.elephantarchives.entity.ArchiveFile;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.entity.BaseVoucher;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.sdk.vo.Page;
import com.calnelor.ultraman.oqsengine.sdk.vo.Summary;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;

import io.vavr.Tuple2;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class ImageQueryFacadeImpl implements ImageQueryFacade {

    private final RelationRepository relationRepository;
    private final ImageRepository imageRepository;
    private final ArchiveObjectExpandRepository archiveObjectExpandRepository;
    private final ArchiveExceptionInfoRepository archiveExceptionInfoRepository;

    @Override
    public ImagesQueryResponse queryImages(ImagesQueryCommand imagesQueryCommand) {
        List<BaseVoucher> baseVouchers = relationRepository.findRelationVoucher(Long.valueOf(imagesQueryCommand.getId()), imagesQueryCommand.getType().getValue(), imagesQueryCommand.getVoucherFilter());
        // With more than one voucher, the archive's expand record picks the voucher whose id
        // equals its associate voucher id. If that filter matches none, the list becomes empty and
        // the check below answers with the fallback. With no expand record, the first voucher is
        // kept.
        if (CollectionUtils.size(baseVouchers) > 1) {
            ArchiveObjectExpandEntity archiveObjectExpandEntity = archiveObjectExpandRepository.queryByArchiveId(Long.valueOf(imagesQueryCommand.getId()));
            if (archiveObjectExpandEntity != null) {
                baseVouchers = baseVouchers.stream().filter(baseVoucher -> baseVoucher.getId().equals(archiveObjectExpandEntity.getAssociateVoucherId())).collect(Collectors.toList());
            } else {
                //防止找到多个凭证，默认只取一个
                baseVouchers = Collections.singletonList(baseVouchers.get(0));
            }

        }
        // CollectionUtils.size counts null as zero, so a null or empty voucher list also goes to
        // singleNoRelation.
        if (CollectionUtils.size(baseVouchers) == 0) {
            log.warn("没有对应档案");
            return singleNoRelation(imagesQueryCommand);
        }
        // Only the first voucher is used from here on.
        BaseVoucher baseVoucher = IterableUtils.get(baseVouchers, 0);
        Long baseVoucherId = baseVoucher.getId();
        // A voucher with no relation entry for this type and archive id gets the same single-row
        // fallback as having no voucher.
        Optional<ArchiveIndex> rootOptional = relationRepository.findRelation(baseVoucherId
                , imagesQueryCommand.getType(), Long.valueOf(imagesQueryCommand.getId()));
        if (!rootOptional.isPresent()) {
            return singleNoRelation(imagesQueryCommand);
        }
        if (imagesQueryCommand.isIncludeDescendants()) {
            // Descendant mode builds a new paged query from the command's page number and size,
            // then adds the filters below.
            RequestParser requestParser = RequestParser.parse(new ConditionQueryRequest());
            requestParser.pageNo(imagesQueryCommand.getPageNo()).pageSize(imagesQueryCommand.getPageSize());
            // A non-blank archive type code is mapped to ArchivesType and expanded to all its
            // ArchivesTypeEnum values, which are matched with an "in" condition on the entity type
            // field.
            if (StringUtils.isNotBlank(imagesQueryCommand.getArchiveType())) {
                requestParser.field(EntityMeta.ArchiveIndex.ENTITY_TYPE.code(), ConditionOp.in,
                        ArchivesTypeEnum.fromArchivesType(ArchivesType.fromCode(imagesQueryCommand.getArchiveType()))
                                .stream().map(ArchivesTypeEnum::getValue).collect(Collectors.toSet()));
            }
            // Each property pair becomes an equality condition. A null map adds none.
            MapUtils.emptyIfNull(imagesQueryCommand.getProperties()).forEach((key, value) ->
                    requestParser.field(key, ConditionOp.eq, value));
            // includeSelf is true only when the voucher's virtual flag equals the code of
            // UniteYesNo._0. The same flag goes to both the page query and the type lookup, so
            // they agree on whether the root counts.
            boolean includeSelf = StringUtils.equals(UniteYesNo._0.getCode(), baseVoucher.getVirtualFlag());
            Tuple2<Integer, List<ArchiveIndex>> relationIncludeChildren
                    = relationRepository.findRelationIncludeChildren(rootOptional.get(), includeSelf, requestParser.getRequest());
            // The tuple's first element is the total used for the summary, and its second holds
            // the rows of this page. Every row costs two repository lookups in
            // builderArchiveImageDto.
            List<ArchiveIndex> archiveIndexList = relationIncludeChildren._2;
            Summary summary = new Summary();
            summary.setTotal(relationIncludeChildren._1);
            // The type set comes from findChildArchiveTypes, which gets only the root and
            // includeSelf, so the archive type and property filters do not narrow it.
            return new ImagesQueryResponse(
                    new Page<>(
                            archiveIndexList.stream().map(a -> builderArchiveImageDto(a.getEntityId(), a.getEntityType())).collect(Collectors.toList())
                            , summary
                            , imagesQueryCommand.getPageSize()
                            , imagesQueryCommand.getPageNo())
                    , relationRepository.findChildArchiveTypes(rootOptional.get(), includeSelf).stream().map(ArchivesTypeEnum::getArchivesType).map(ArchivesType::getCode).collect(Collectors.toSet()));
        } else {
            // rootOptional is known to be present here, so the page holds exactly one row with a
            // total of 1, and the type set holds only the command type's code.
            List<ArchiveImageDto> archiveImageDtos = rootOptional
                    .map(a -> builderArchiveImageDto(a.getEntityId(), a.getEntityType()))
                    .map(Collections::singletonList).orElseGet(Collections::emptyList);
            Summary summary = new Summary();
            summary.setTotal(archiveImageDtos.size());
            return new ImagesQueryResponse(new Page<>(archiveImageDtos, summary
                    , imagesQueryCommand.getPageSize(), imagesQueryCommand.getPageNo())
                    , Collections.singleton(imagesQueryCommand.getType().getArchivesType().getCode()));

        }
    }

    /**
     * Entity id and type are always set. The file URL, extension and id are filled only when the
     * image repository finds a file. The exception list is attached as the repository returns it.
     */
    private ArchiveImageDto builderArchiveImageDto(Long entityId, String entityType) {
        ArchiveImageDto.ArchiveImageDtoBuilder builder = ArchiveImageDto.builder().entityId(entityId).entityType(entityType);
        Optional<ArchiveFile> oneImages = imageRepository.findOneImages(entityId, entityType);
        oneImages.ifPresent(image -> builder.imgUrl(image.getFileUrl()).fileExt(image.getFileExt()).id(image.getId()));
        List<ArchiveExceptionInfo> list = archiveExceptionInfoRepository.listByEntityId(entityId);
        builder.exceptionList(list);
        return builder.build();
    }

    /**
     * The command's type value is converted with toString to serve as the entity type. The page
     * always has one row and a total of 1.
     */
    private ImagesQueryResponse singleNoRelation(ImagesQueryCommand imagesQueryCommand) {
        List<ArchiveImageDto> archiveImageDtos = Collections.singletonList(builderArchiveImageDto(Long.valueOf(imagesQueryCommand.getId()), imagesQueryCommand.getType().getValue().toString()));
        Summary summary = new Summary();
        summary.setTotal(archiveImageDtos.size());
        return new ImagesQueryResponse(new Page<>(archiveImageDtos, summary, imagesQueryCommand.getPageSize(), imagesQueryCommand.getPageNo())
                , Collections.singleton(imagesQueryCommand.getType().getArchivesType().getCode()));
    }

    public ImageQueryFacadeImpl(RelationRepository relationRepository, ImageRepository imageRepository, ArchiveObjectExpandRepository archiveObjectExpandRepository, ArchiveExceptionInfoRepository archiveExceptionInfoRepository) {
        this.relationRepository = relationRepository;
        this.imageRepository = imageRepository;
        this.archiveObjectExpandRepository = archiveObjectExpandRepository;
        this.archiveExceptionInfoRepository = archiveExceptionInfoRepository;
    }
}
