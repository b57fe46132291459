/*
 * Implements ImageSearchMapper with plain field copies and no shared state. Each method answers
 * null for a null argument. Only the Image copy changes types: its string codes go through
 * toInteger and its LocalDateTime times through toDate. The statistics mapping renames totalNum to
 * totalImageNum and sets the two amount totals, leaving the other result fields unset.
 */
package com.calnelor.elephant.image.mapper;

import com.calnelor.elephant.image.client.model.BillSelectAllRequest;
import com.calnelor.elephant.image.client.model.GetImageListRequest;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchResultBean;
import com.calnelor.elephant.image.core.facade.dto.statistics.TicketStatisticsDto;
import com.calnelor.imagesaas.entity.Image;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import org.springframework.stereotype.Component;

@Component
public class ImageSearchMapperImpl implements ImageSearchMapper {

    @Override
    public ImageSearchBean map(GetImageListRequest request) {
        if ( request == null ) {
            return null;
        }

        ImageSearchBean imageSearchBean = new ImageSearchBean();

        // ticketType becomes invoiceType, as the interface's Mapping declares.
        imageSearchBean.setInvoiceType( request.getTicketType() );
        imageSearchBean.setBillCode( request.getBillCode() );
        imageSearchBean.setExceptionStatus( request.getExceptionStatus() );
        imageSearchBean.setPageNo( request.getPageNo() );
        imageSearchBean.setPageSize( request.getPageSize() );

        return imageSearchBean;
    }

    @Override
    public ImageSearchBean map(BillSelectAllRequest request) {
        if ( request == null ) {
            return null;
        }

        ImageSearchBean imageSearchBean = new ImageSearchBean();

        imageSearchBean.setBillCode( request.getBillCode() );
        imageSearchBean.setExceptionStatus( request.getExceptionStatus() );
        // This request already names the field invoiceType, so no renaming is needed here.
        imageSearchBean.setInvoiceType( request.getInvoiceType() );
        imageSearchBean.setPageNo( request.getPageNo() );
        
        return imageSearchBean;
    }

    @Override
    public ImageDTO map(Image image) {
        if ( image == null ) {
            return null;
        }

        ImageDTO imageDTO = new ImageDTO();

        imageDTO.setId( image.getId() );
        imageDTO.setFileUrl( image.getFileUrl() );
        imageDTO.setFileUrlHandle( image.getFileUrlHandle() );
        imageDTO.setBatchNo( image.getBatchNo() );
        imageDTO.setImageSource( image.getImageSource() );
        imageDTO.setFileType( image.getFileType() );
        imageDTO.setFileTypeHandle( image.getFileTypeHandle() );
        // isPublic, imageType, requireOcrFlag, recStatus, exceptionStatus and calculateStatus are
        // strings on the entity and integers on the DTO. A non-numeric value arrives as null
        // instead of failing the row.
        imageDTO.setIsPublic( toInteger( image.getIsPublic() ) );
        imageDTO.setBillCode( image.getBillCode() );
        imageDTO.setImageType( toInteger( image.getImageType() ) );
        imageDTO.setRequireOcrFlag( toInteger( image.getRequireOcrFlag() ) );
        imageDTO.setRecStatus( toInteger( image.getRecStatus() ) );
        imageDTO.setTicketCode( image.getTicketCode() );
        imageDTO.setBillEntityCode( image.getBillEntityCode() );
        imageDTO.setExceptionStatus( toInteger( image.getExceptionStatus() ) );
        imageDTO.setExceptionInfo( image.getExceptionInfo() );
        imageDTO.setWarningInfo( image.getWarningInfo() );
        imageDTO.setTenantId( image.getTenantId() );
        imageDTO.setFileOrder( image.getFileOrder() );
        imageDTO.setTaskId( image.getTaskId() );
        // Start and end times become Date through toDate; a null time stays null.
        imageDTO.setRecStartTime( toDate( image.getRecStartTime() ) );
        imageDTO.setRecEndTime( toDate( image.getRecEndTime() ) );
        imageDTO.setCalculateStatus( toInteger( image.getCalculateStatus() ) );
        imageDTO.setOrgId( image.getOrgId() );
        imageDTO.setOrgCode( image.getOrgCode() );
        imageDTO.setOrgName( image.getOrgName() );
        imageDTO.setSerialNumber( image.getSerialNumber() );

        return imageDTO;
    }

    @Override
    public ImageSearchResultBean map(TicketStatisticsDto ticketStatisticsDto) {
        if ( ticketStatisticsDto == null ) {
            return null;
        }

        ImageSearchResultBean imageSearchResultBean = new ImageSearchResultBean();

        imageSearchResultBean.setTotalImageNum( ticketStatisticsDto.getTotalNum() );
        imageSearchResultBean.setTotalAmountWithTax( ticketStatisticsDto.getTotalAmountWithTax() );
        imageSearchResultBean.setTotalTaxAmount( ticketStatisticsDto.getTotalTaxAmount() );

        return imageSearchResultBean;
    }

    // Dictionary codes are numbers; a value that is not one has no numeric form and stays unset.
    private Integer toInteger(String value) {
        // Example: "12" gives 12 and "-3" gives -3. "+5", " 7" and "" give null, because the
        // pattern allows only an optional minus followed by ASCII digits. A digit string beyond
        // int range, such as "3000000000", still matches the pattern, and Integer.valueOf then
        // throws NumberFormatException.
        return value == null || !value.matches( "-?\\d+" ) ? null : Integer.valueOf( value );
    }

    private Date toDate(LocalDateTime value) {
        // A LocalDateTime carries no zone, so it is read as local time in the JVM's default zone.
        // The same value therefore gives different instants on hosts set to different zones.
        return value == null ? null : Date.from( value.atZone( ZoneId.systemDefault() ).toInstant() );
    }
}
