/*
 * Stores and reads ReceiveFilesEntity records through EntityServiceWrapper. Each call first
 * resolves the entity class by code. Writes convert the bean to JSON, and reads convert the
 * returned field map back into a bean.
 */
package com.calnelor.elephant.wilmar.image.core.domain.receiveFiles.impl;

import com.calnelor.elephant.basecommon.help.BeanUtils;
import com.calnelor.elephant.wilmar.image.core.domain.receiveFiles.ReceiveFilesService;
import com.calnelor.elephant.wilmar.image.core.repository.model.ReceiveFilesEntity;
import com.calnelor.elephant.wilmar.image.core.util.EntityServiceWrapper;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import io.vavr.control.Either;

import java.util.Map;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * <p>
 *  ReceiveFilesService服务实现类
 * </p>
 *
 */
@Service
public class ReceiveFilesServiceImpl implements ReceiveFilesService {

	@Autowired
    private EntityServiceWrapper entityService;

    /**
     * Looks the class up by the fixed code "receiveFiles" on every call. Optional.get throws
     * NoSuchElementException when nothing is registered under that code.
     */
    private IEntityClass entityClass() {
        Optional<IEntityClass> entityOpt = entityService.loadByCode("receiveFiles");
        return entityOpt.get();
    }

    /**
     * Same lookup, but with a code supplied by the caller.
     */
    private IEntityClass entityClass(String ticketCode) {
        Optional<IEntityClass> entityOpt = entityService.loadByCode(ticketCode);
        return entityOpt.get();
    }

	@Override
	public Long insertBaseReceiveFiles(ReceiveFilesEntity entity) {
        Either<String, Long> longEither = entityService.create(entityClass(),BeanUtils.convertJSON(entity));
        // A Left result comes back as 0L, so callers see 0 as failure and the error text is
        // dropped.
        if(longEither.isLeft()){
            return 0L;
        }else{
            return longEither.get();
        }
    }

	@Override
	public ReceiveFilesEntity selectBillByReceiveFiles(Long id) {
        Either<String, Map<String, Object>> either = entityService.findOne(entityClass(), id);
        // A Left result yields null rather than an exception.
        if(either.isLeft()){
            return null;
        }else{
            return BeanUtils.convertObject(either.get(),ReceiveFilesEntity.class);
        }
    }
}
