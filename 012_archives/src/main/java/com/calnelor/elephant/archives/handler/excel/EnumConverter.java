/*
 * Holds the per-column value converters that ExcelImportService applies to each non-null cell,
 * keyed by the field name taken from the header. Most converters match the cell text exactly
 * against an enum's descriptions and return the matching code, throwing ApplicationException with
 * the offending value when none matches. TERM strips a trailing 年, and CONCRETE_OBJECT_TYPE only
 * checks its value. getValueFunctions hands out an immutable copy, so callers cannot change the
 * shared static map.
 */
package com.calnelor.elephant.archives.handler.excel;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.calnelor.elephant.archives.core.business.enums.EntityEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephantarchives.dict.ArchivesType;
import com.calnelor.elephantarchives.dict.BusinessType;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.metadata.EntityMeta;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;

public class EnumConverter {

    /**
     * The map is filled once in the static block below, and its keys must equal the keys that
     * getKeyFromHeader extracts, or a column passes through unconverted.
     */
    private static final Map<String, Function<Object, Object>> valueFunctions = Maps.newHashMap();

    static {
        // Matching is exact string equality with getDesc, so extra spaces or a different wording
        // in the cell throw instead of matching.
        valueFunctions.put("business_type", obj -> Arrays.stream(BusinessType.values())
                .filter(businessType -> StringUtils.equals(businessType.getDesc(), Objects.toString(obj, "")))
                .map(BusinessType::getCode)
                .findFirst()
                .orElseThrow(() -> new ApplicationException("没有业务类型：" + obj)));
        // "10年" becomes the String "10", while any value without a trailing 年, including a numeric
        // cell read as BigDecimal 10, becomes Integer.MAX_VALUE. The column can therefore hold
        // either a String or an Integer.
        valueFunctions.put(EntityMeta.ConfigArchivesType.TERM.code(), obj -> StringUtils.endsWith(Objects.toString(obj, ""), "年")
                ? StringUtils.substringBeforeLast(Objects.toString(obj, ""), "年")
                : Integer.MAX_VALUE);

        // This uses the same description-to-code lookup as business_type, over CustodyFormType.
        valueFunctions.put("custody_form_type", obj -> Arrays
                .stream(CustodyFormType.values())
                .filter(custody -> StringUtils.equals(custody.getDesc(), Objects.toString(obj, "")))
                .map(CustodyFormType::getCode)
                .findFirst()
                .orElseThrow(() -> new ApplicationException("没有保管形式：" + obj)));

        // Descriptions from ArchivesType are translated into codes for the data_object_type
        // column.
        valueFunctions.put("data_object_type", obj -> Arrays
                .stream(ArchivesType.values())
                .filter(custody -> StringUtils.equals(custody.getDesc(), Objects.toString(obj, "")))
                .map(ArchivesType::getCode)
                .findFirst()
                .orElseThrow(() -> new ApplicationException("ArchivesType 没有资料对象类型：" + obj)));

        // UniteYesNo descriptions are converted to codes; the same lookup is repeated for the
        // download flag and BI switch columns of the account data type sheet.
        valueFunctions.put(EntityMeta.ConfigArchivesType.EXP_SUBMIT_FLAG.code(), obj -> Arrays
                .stream(UniteYesNo.values())
                .filter(custody -> StringUtils.equals(custody.getDesc(), Objects.toString(obj, "")))
                .map(UniteYesNo::getCode)
                .findFirst()
                .orElseThrow(() -> new ApplicationException("UniteYesNo，只能输入是或否：" + obj))
        );
//        配置账套资料类型
        valueFunctions.put(EntityMeta.ConfigAccountDataType.DOWNLOAD_FLAG.code(), obj -> Arrays
                .stream(UniteYesNo.values())
                .filter(custody -> StringUtils.equals(custody.getDesc(), Objects.toString(obj, "")))
                .map(UniteYesNo::getCode)
                .findFirst()
                .orElseThrow(() -> new ApplicationException("是否能下载，UniteYesNo，只能输入是或否：" + obj))
        );

        valueFunctions.put(EntityMeta.ConfigAccountDataType.BI_SWITCH.code(), obj -> Arrays
                .stream(UniteYesNo.values())
                .filter(custody -> StringUtils.equals(custody.getDesc(), Objects.toString(obj, "")))
                .map(UniteYesNo::getCode)
                .findFirst()
                .orElseThrow(() -> new ApplicationException("是否bi，UniteYesNo，只能输入是或否：" + obj))
        );

        // This lookup compares the cell with getValue and also returns getValue, so a match comes
        // back unchanged; the converter only rejects text that equals no EntityEnum value.
        valueFunctions.put(EntityMeta.ConfigAccountDataType.CONCRETE_OBJECT_TYPE.code(), obj -> Arrays
                .stream(EntityEnum.values())
                .filter(custody -> StringUtils.equals(custody.getValue(), Objects.toString(obj, "")))
                .map(EntityEnum::getValue)
                .findFirst()
                .orElseThrow(() -> new ApplicationException("CONCRETE_OBJECT_TYPE,EntityEnum：" + obj))
        );

    }

    /**
     * A new ImmutableMap is built on every call; ImmutableMap.Builder rejects duplicate keys,
     * which the HashMap source cannot contain.
     */
    public static Map<String, Function<Object, Object>> getValueFunctions() {
        ImmutableMap.Builder<String, Function<Object, Object>> builder = new ImmutableMap.Builder<>();
        valueFunctions.entrySet().forEach(entry -> builder.put(entry.getKey(), entry.getValue()));
        return builder.build();
    }
}
