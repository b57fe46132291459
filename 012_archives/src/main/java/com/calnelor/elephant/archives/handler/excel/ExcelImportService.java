/*
 * Reads the first sheet of an .xlsx workbook into one map per data row. The first row is treated
 * as the header, and each header cell supplies a key, which is the text inside brackets when
 * present. For each later row, cells from index 0 up to the header's last cell number are read as
 * raw values. A cell is run through the converter registered for its key when there is one.
 * Converter exceptions propagate out of consume unchanged.
 */
package com.calnelor.elephant.archives.handler.excel;

import com.google.common.collect.Lists;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ExcelImportService {

    private static final Logger log = LoggerFactory.getLogger(ExcelImportService.class);

    public List<Map<String, Object>> consume(IEntityClass entityClass, InputStream inputStream, Map<String, Function<Object, Object>> valueFunctions)
            throws IOException {
        // XSSFWorkbook reads only the OOXML format, so a legacy .xls upload is not accepted.
        XSSFWorkbook xssfwb = new XSSFWorkbook(inputStream);
        XSSFSheet sheetAt = xssfwb.getSheetAt(0);
        List<Map<String, Object>> result = Lists.newArrayList();

        Row headerRow = null;
        boolean isFirstRow = true;
        // getLastCellNum is one past the last header cell index: headers in columns A to E give 5,
        // so the loop reads indexes 0 to 4, and an empty header row gives -1 and reads nothing.
        Short size = 0;

        if (sheetAt != null) {
            // The iterator visits only rows that physically exist in the sheet, so an absent row
            // is skipped, while a present row of empty cells yields a map of nulls.
            for (Iterator<Row> rowIterator = sheetAt.rowIterator(); rowIterator.hasNext(); ) {
                Row row = rowIterator.next();

                if (isFirstRow) {
                    headerRow = row;
                    isFirstRow = false;
                    size = headerRow.getLastCellNum();
                } else {
                    Map<String, Object> map = new HashMap<>();
                    for (int i = 0; i < size; i++) {
                        Cell cell = row.getCell(i);
                        // The key is re-derived for every row; if two headers yield the same key,
                        // the later column's value replaces the earlier one in the map.
                        String key = getKeyFromHeader(headerRow.getCell(i).getStringCellValue());
                        Object value = getRawValue(cell);
                        // A missing or blank cell stores null without invoking the converter.
                        map.put(key, value == null ? null :
                                valueFunctions.containsKey(key) ? valueFunctions.get(key).apply(value) : value
                        );
                    }
                    result.add(map);
                }
            }
        }
        xssfwb.close();
        return result;
    }

    /**
     * Numeric cells, including date-formatted ones, become BigDecimal via the double value, so 3
     * reads as 3.0. Formula cells use their cached result, and blank, error or other cell types
     * give null.
     */
    private Object getRawValue(Cell cell) {
        if (cell == null) {
            return null;
        } else {
            Object rawValue = null;
            if (cell.getCellType() == CellType.FORMULA) {
                switch (cell.getCachedFormulaResultType()) {
                    case STRING:
                        rawValue = cell.getStringCellValue();
                        break;
                    case NUMERIC:
                        rawValue = BigDecimal.valueOf(cell.getNumericCellValue());
                        break;
                    case BOOLEAN:
                        rawValue = cell.getBooleanCellValue();
                        break;
                }

            } else if (cell.getCellType() == CellType.BOOLEAN) {
                rawValue = cell.getBooleanCellValue();
            } else if (cell.getCellType() == CellType.NUMERIC) {
                rawValue = BigDecimal.valueOf(cell.getNumericCellValue());
            } else if (cell.getCellType() == CellType.STRING) {
                rawValue = cell.getStringCellValue();
            } else {
                rawValue = null;
            }
            return rawValue;
        }
    }

    /**
     * 表头获取原始代码字段.
     * 取表头中[]内的内容作为字段名，没有[]时返回原表头.
     *
     * @param headerPart 表头
     * @return 原始字段
     */
    private String getKeyFromHeader(String headerPart) {
        // Only the first "[" and first "]" are used, so "Type No[type_no]" yields "type_no".
        int start = headerPart.indexOf("[");
        int end = headerPart.indexOf("]");
        if (start >= 0 && end >= 0) {
            return headerPart.substring(start + 1, end);
        } else {
            return headerPart;
        }
    }


}
