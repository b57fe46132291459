/*
 * Answers an image list query by passing the request straight to the DAO, once to count matching
 * rows and once to fetch them. Each fetched entity is copied into an ImageDTO, and the total and
 * the DTOs are returned together in a ListResult.
 */
package com.calnelor.elephant.image.controller.image.process;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.image.client.model.GetImageListRequest;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.repository.dao.ImageDao;

import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 获取图片列表
 */
@Service
public class GetImageListProcess extends AbstractProcess<GetImageListRequest, ListResult<ImageDTO>> {

    @Autowired
    private ImageDao imageDao;

    @Override
    protected CommonResponse<ListResult<ImageDTO>> process(GetImageListRequest request) throws RuntimeException {
        // The total comes from countByEntity and the rows from selectByEntity, two separate
        // queries using the same request. The total can therefore differ from the number of rows
        // returned, for example when the select applies paging.
        ListResult<ImageDTO> result = new ListResult<>(imageDao.countByEntity(request), imageDao.selectByEntity(request).stream().map(entity -> {
            ImageDTO dto = new ImageDTO();
            BeanUtils.copyProperties(entity, dto);
            return dto;
        }).collect(Collectors.toList()));
        return CommonResponse.ok("成功", result);
    }
}
