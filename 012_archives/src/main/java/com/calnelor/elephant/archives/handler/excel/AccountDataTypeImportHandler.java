/*
 * Imports account data type configuration rows from an uploaded spreadsheet for commands whose
 * metadata code is configAccountDataType. The handler loads the entity class named by the
 * command's boId. ExcelImportService then parses the sheet using EnumConverter's converters, and
 * rows with a blank type number are dropped. Every remaining row is validated, the whole batch
 * goes through SystemDataChecker, and only then is each row created with tenant data from
 * UCenterTokenUtils added. After that the config_account_data_type cache is cleared. An exception
 * anywhere inside the try becomes a Left carrying its message; success is Right("ok").
 */
package com.calnelor.elephant.archives.handler.excel;

import com.google.common.base.Preconditions;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.infrastructure.port.CacheService;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.NumberUtils;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephant.archives.health.SystemDataChecker;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.entity.ConfigAccountDataType;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.command.ImportCmd;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;

import io.vavr.control.Either;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class AccountDataTypeImportHandler {

    private static final Logger log = LoggerFactory.getLogger(AccountDataTypeImportHandler.class);

    private final ExcelImportService excelImportService;
    private final EntityServiceWrapper entityServiceWrapper;
    private final SystemDataChecker systemDataChecker;
    private final CacheService cacheService;

    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configAccountDataType')")
    public Either<String, String> batchImport(ImportCmd cmd) {
        String boId = cmd.getBoId();
        // This call sits outside the try block, so an exception from load or get reaches the
        // caller instead of becoming a Left.
        IEntityClass entityClass = entityServiceWrapper.load(boId).get();
        if (null != entityClass) {
            Either<String, String> ret;
            try {
                // Converters already ran on every parsed row inside consume, so an unknown enum
                // description fails the import even in a row this filter would drop for its blank
                // type number.
                List<Map<String, Object>> data = excelImportService.consume(entityClass, cmd.getInputStream(), EnumConverter.getValueFunctions())
                        .stream().filter(map -> StringUtils.isNotBlank(MapUtils.getString(map, EntityMeta.ConfigAccountDataType.TYPE_NO.code())))
                        .collect(Collectors.toList());
                // The typed objects are used only for validation; the raw maps in data are what
                // get persisted below.
                List<ConfigAccountDataType> importDatas = data.stream()
                        .map(map -> ConfigAccountDataType.fromOQSMap(map))
                        .collect(Collectors.toList());
                // checkArgument throws IllegalArgumentException with the given Chinese message, so
                // the first invalid row aborts the whole import before any entity is created.
                importDatas.forEach(c -> {
                    Preconditions.checkArgument(NumberUtils.isPositive(c.getTenant()), "租户Id必须为正整数");
                    Preconditions.checkArgument(StringUtils.isNotBlank(c.getCustodyFormType()) && CustodyFormType.fromCode(c.getCustodyFormType()) != null, "检查保管形式");
                    Preconditions.checkArgument(StringUtils.isNotBlank(c.getBusinessType()) && BusinessType.fromCode(c.getBusinessType()) != null, "检查业务类型");
                    Preconditions.checkArgument(StringUtils.isNotBlank(c.getConcreteObjectType()), "检查具体对象类型");
                });
                // This runs after the per-row checks and before any create, so if it throws,
                // nothing from the batch is written.
                systemDataChecker.checkAccountDataTypeWhenImport(importDatas);
                // The tenant entries from getAddMap overwrite any same-named columns read from the
                // sheet, because putAll replaces existing keys.
                data.forEach(map -> {
                    // 填加租户信息
                    map.putAll(UCenterTokenUtils.getAddMap());
                    entityServiceWrapper.create(EntityEnum.CONFIG_ACCOUNT_DATA_TYPE, map);
                });
                // 清空缓存
                cacheService.clearCache("config_account_data_type");
                // This is reached only after every create has returned; an exception during
                // creation also skips the cache clear above.
                ret = Either.right("ok");
            } catch (Exception e) {
                log.error("import configAccountDataType error", e);
                // For validation failures the Left carries the precondition message; for other
                // exceptions it carries whatever getMessage returns.
                ret = Either.left(e.getMessage());
            }

            return ret;
        } else {
            log.error("configAccountDataType对象不存在");
            // This branch handles get returning null for the boId.
            return Either.left("查询对象不存在");
        }
    }

    public AccountDataTypeImportHandler(ExcelImportService excelImportService, EntityServiceWrapper entityServiceWrapper,
                                        SystemDataChecker systemDataChecker, CacheService cacheService) {
        this.excelImportService = excelImportService;
        this.entityServiceWrapper = entityServiceWrapper;
        this.systemDataChecker = systemDataChecker;
        this.cacheService = cacheService;
    }

}
