/*
 * Pages through the images of one bill for the current tenant and turns each entity into a client
 * DTO with a single access URL. The search bean is filled from the tenant plus the request's bill
 * code, exception status, page and ticket type. Each returned entity is copied into an ImageDTO;
 * its fileUrl is then rebuilt and its handle and origin URLs are cleared.
 */
package com.calnelor.elephant.wilmar.image.controller.image.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.GetImageListRequest;
import com.calnelor.elephant.wilmar.image.client.model.ImageDTO;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.domain.image.bean.ImageSearchBean;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.util.List;
import java.util.stream.Collectors;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 按单据CODE分页查询影像
 */
@Service
public class GetImageListProcess extends AbstractProcess<GetImageListRequest, ListResult<ImageDTO>> {
    @Autowired
    protected ImageService imageService;

    @Override
    protected void check(GetImageListRequest request) throws ValidationException {
        super.check(request);
        checkEmpty(request.getBillCode(), "单据CODE不能为空");
    }

    @Override
    protected CommonResponse<ListResult<ImageDTO>> process(GetImageListRequest request) throws RuntimeException {

        IAuthorizedUser authorizedUser = UserInfoHolder.get();

        ImageSearchBean searchBean = new ImageSearchBean();
        searchBean.setTenantId(authorizedUser.getTenantId());
        searchBean.setBillCode(request.getBillCode());
        searchBean.setExceptionStatus(request.getExceptionStatus());
        searchBean.setPageNo(request.getPageNo());
        searchBean.setPageSize(request.getPageSize());
        searchBean.setTicketType(request.getTicketType());
        ListResult<ImageEntity> imageList = imageService.selectImagePage(searchBean);

        // The total is copied from the entity page unchanged, so it counts all matching images,
        // not just those mapped on this page.
        ListResult<ImageDTO> result = new ListResult(
                imageList.getTotal(),
                (List) imageList.getList().stream().map(entity -> {
                    ImageDTO dto = new ImageDTO();
                    BeanUtils.copyProperties(entity, dto);
                    // The default URL points at this service's image endpoint, built from the ID
                    // and the handled file type. For ID 12 with fileTypeHandle ".jpg" it is
                    // /api/image/v1/image/12.jpg. A non-empty fileUrlLocal replaces it.
                    String imageUrl = "/api/image/v1/image/" + entity.getId() + entity.getFileTypeHandle();
                    if (ValidatorUtil.isNotEmpty(entity.getFileUrlLocal())) {
                        imageUrl = entity.getFileUrlLocal();
                    }
                    // A rid parameter holding the current time in milliseconds makes each listing
                    // produce a different URL. '&' is used when the URL already has a query
                    // string, so existing parameters stay intact.
                    if(imageUrl.contains("?")){
                        imageUrl = imageUrl + "&rid="+System.currentTimeMillis();
                    }else{
                        imageUrl = imageUrl + "?rid="+System.currentTimeMillis();
                    }
                    dto.setFileUrl(imageUrl);
                    // Clearing these leaves fileUrl as the only location the client receives.
                    dto.setFileUrlHandle(null);
                    dto.setFileUrlOrigin(null);
                    return dto;
                }).collect(Collectors.toList()));
        return CommonResponse.ok("成功", result);
    }
}
