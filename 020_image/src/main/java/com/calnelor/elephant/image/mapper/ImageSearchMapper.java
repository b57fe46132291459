/*
 * Declares the MapStruct conversions between the image list API models, the image search beans and
 * the Image entity. ImageSearchMapperImpl carries them out field by field.
 */
package com.calnelor.elephant.image.mapper;

import com.calnelor.elephant.image.client.model.BillSelectAllRequest;
import com.calnelor.elephant.image.client.model.GetImageListRequest;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchResultBean;
import com.calnelor.elephant.image.core.facade.dto.statistics.TicketStatisticsDto;
import com.calnelor.imagesaas.entity.Image;

import org.mapstruct.Mapper;
import org.mapstruct.Mapping;

/**
 * Image list requests to the image search, found images to the list rows, ticket statistics to
 * the list's totals.
 */
@Mapper(componentModel = "spring")
public interface ImageSearchMapper {

    /**
     * The request's ticketType fills the bean's invoiceType; the other fields match by name.
     */
    @Mapping(source = "ticketType", target = "invoiceType")
    ImageSearchBean map(GetImageListRequest request);

    ImageSearchBean map(BillSelectAllRequest request);

    ImageDTO map(Image image);

    /**
     * totalNum becomes totalImageNum; the two amount totals match by name.
     */
    @Mapping(source = "totalNum", target = "totalImageNum")
    ImageSearchResultBean map(TicketStatisticsDto ticketStatisticsDto);
}
