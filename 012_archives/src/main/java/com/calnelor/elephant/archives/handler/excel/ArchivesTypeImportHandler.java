/*
 * Imports archives type configuration rows from an uploaded spreadsheet for commands whose
 * metadata code is configArchivesType. The sheet is parsed with EnumConverter's converters, and
 * rows with a blank type number are dropped. If any tenant plus type number pair repeats, the
 * whole batch is rejected; otherwise each row is created with tenant data added. Only IOException
 * is turned into a Left; the unchecked ApplicationException from a converter reaches the caller.
 */
package com.calnelor.elephant.archives.handler.excel;

import com.google.common.base.Joiner;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.UCenterTokenUtils;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.command.ImportCmd;
import com.calnelor.xplat.galaxy.framework.dispatcher.anno.QueryHandler;

import io.vavr.control.Either;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ArchivesTypeImportHandler {

    private static final Logger log = LoggerFactory.getLogger(ArchivesTypeImportHandler.class);

    private final ExcelImportService excelImportService;
    private final EntityServiceWrapper entityServiceWrapper;

    @QueryHandler(condition = "msg.getMetaData().get('code').equals('configArchivesType')")
    public Either<String, String> batchImport(ImportCmd cmd) {
        String boId = cmd.getBoId();
        IEntityClass entityClass = entityServiceWrapper.load(boId).get();
        if (entityClass != null) {
            Either<String, String> ret;
            try {
                List<Map<String, Object>> data = excelImportService.consume(entityClass, cmd.getInputStream(), EnumConverter.getValueFunctions())
                        .stream().filter(map -> StringUtils.isNotBlank(MapUtils.getString(map, EntityMeta.ConfigArchivesType.TYPE_NO.code())))
                        .collect(Collectors.toList());
                // 类型编号不能重复
                if (data.stream()
                        .map(map -> Joiner.on(" ").useForNull("").join(MapUtils.getString(map, EntityMeta.ConfigArchivesType.TENANT.code()),
                                                        MapUtils.getString(map, EntityMeta.ConfigArchivesType.TYPE_NO.code())))
                        .collect(Collectors.toSet()).size() != data.size()) {
                    // Each key joins the sheet's TENANT and TYPE_NO text with a space, with nulls
                    // written as empty. A numeric tenant 1 read as BigDecimal gives "1.0", so two
                    // rows with tenant 1 and type A01 both map to "1.0 A01", and the set becomes
                    // smaller than the row count.
                    return Either.left("类型编号不能重复");
                }
                // Tenant data from the token is added only after the duplicate check, so that
                // check compares the tenant column as it was typed in the sheet.
                data.forEach(map -> {
                    // 填加租户信息
                    map.putAll(UCenterTokenUtils.getAddMap());
                    entityServiceWrapper.create(EntityEnum.CONFIG_ARCHIVES_TYPE, map);
                });
                ret = Either.right("ok");
            } catch (IOException e) {
                // The IOException here comes from reading the workbook stream in consume.
                ret = Either.left(e.getMessage());
            }
            return ret;
        } else {
            // This branch handles get returning null for the boId.
            return Either.left("查询对象不存在");
        }
    }

    public ArchivesTypeImportHandler(ExcelImportService excelImportService, EntityServiceWrapper entityServiceWrapper) {
        this.excelImportService = excelImportService;
        this.entityServiceWrapper = entityServiceWrapper;
    }

}
