/*
 * Stores and reads ReceiveFiles through the generic entity wrapper, keyed by the ReceiveFiles meta
 * code. Insert turns the bean into a field map with toOQSMap and returns the id from create.
 * Select fetches a field map by id and converts it back into the bean.
 */
package com.calnelor.elephant.image.core.domain.receivefiles.impl;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.image.core.business.util.PlainEntityServiceWrapper;
import com.calnelor.elephant.image.core.domain.receivefiles.ReceiveFilesService;
import com.calnelor.ultraman.app.imageservicesaas.metadata.entity.ReceiveFiles;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.Map;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * @description:
 * ReceiveFiles,接收文件信息表 服务实现类
 */

@Service
public class ReceiveFilesServiceImpl implements ReceiveFilesService {

    @Autowired
    private PlainEntityServiceWrapper entityService;

    @Override
    public Long insertBaseReceiveFiles(ReceiveFiles baseReceiveFiles) {
        // The returned id is whatever the wrapper's create reports for the new record.
        return entityService.create(EntityMeta.ReceiveFiles.code(), baseReceiveFiles.toOQSMap());
    }

    @Override
    public ReceiveFiles selectBillByReceiveFiles(Long id) {
        Map<String, Object> either  = entityService.findOne(EntityMeta.ReceiveFiles.code(), id);
        // An id with no record yields null instead of an attempt to convert an absent map.
        if(Objects.isNull(either)){
            return null;
        }else{
            return BeanUtils.convertObject(either, ReceiveFiles.class);
        }
    }
}
