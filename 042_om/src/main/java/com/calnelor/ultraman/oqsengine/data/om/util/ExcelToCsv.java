/*
 * Converts an uploaded .xls or .xlsx file into a UTF-8 CSV upload of the first sheet's formatted
 * cell text, and returns any other file unchanged. convert opens the workbook and sets the formula
 * evaluator, then extractData feeds each row through addRowToCsv and getData, which also raise
 * maxWidth. getCsvInputStream then pads or cuts every line to maxWidth fields and escapes each
 * one. maxWidth and evl are instance state, so extraction must finish before the CSV is built, and
 * maxWidth is not reset between calls.
 */
package com.calnelor.ultraman.oqsengine.data.om.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.mock.web.MockMultipartFile;
import org.springframework.web.multipart.MultipartFile;

public class ExcelToCsv {
    private static Logger logger = LoggerFactory.getLogger(ExcelToCsv.class);

    private static final String QUOTE = "\"";
    /**
     * In a regex replacement each backslash escapes the quote after it, so one quote becomes two
     * quotes.
     */
    private static final String ESCAPED_QUOTE = "\\\"\\\"";
    private static final String COMMA = ",";
    private static final String NEW_LINE = "\n";
    /**
     * Widest row seen so far, in columns; every CSV line gets exactly this many fields.
     */
    private int maxWidth = 0;
    /**
     * The true argument turns on POI's CSV emulation when formatting values.
     */
    private DataFormatter fmt = new DataFormatter(true);
    private FormulaEvaluator evl = null;

    /**
     * Convert Excel file to CSV file.
     *
     * @param file
     * @return
     */
    public MultipartFile convert(MultipartFile file) {

        // The check is case-sensitive, so a name ending in ".XLSX" is passed through as-is.
        if (!file.getOriginalFilename().endsWith(".xls") && !file.getOriginalFilename().endsWith(".xlsx")) {
            return file;
        }

        Workbook wb = null;
        try {
            wb = WorkbookFactory.create(file.getInputStream());
            // Must be set before extractData, because getData uses it for formula cells.
            evl = wb.getCreationHelper().createFormulaEvaluator();
            // 构建新的csv文件
            return new MockMultipartFile(file.getName(), file.getOriginalFilename(), file.getContentType(), getCsvInputStream(this.extractData(wb)));
        } catch (IOException e) {
            e.printStackTrace();
            // If the workbook cannot be read, the caller gets the original upload back.
            return file;
        }
        finally {
            // Runs on both success and failure, so the workbook is always closed once opened.
            if (wb != null) {
                try {
                    wb.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 转换数据为文件输入流
     *
     * @param data
     * @return
     */
    public InputStream getCsvInputStream(List<ArrayList> data) throws UnsupportedEncodingException {
        StringBuilder csvBuilder = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            StringBuilder lineBuilder = new StringBuilder();
            ArrayList<String> line = data.get(i);
            // Short rows are padded with empty fields, and entries at index maxWidth or beyond are
            // dropped.
            for (int j = 0; j < this.maxWidth; j++) {
                if (line.size() > j) {
                    String field = line.get(j);
                    if (field != null) {
                        lineBuilder.append(escape(field));
                    }
                }
                // No comma follows the last field, so maxWidth 3 gives three fields and two
                // commas.
                if (j < this.maxWidth - 1) {
                    lineBuilder.append(COMMA);
                }
            }
            // trim strips only whitespace, so an empty or null row still yields its commas, such
            // as ",," when maxWidth is 3.
            csvBuilder.append(lineBuilder.toString().trim()).append(NEW_LINE);
        }
        return new ByteArrayInputStream(csvBuilder.toString().getBytes("UTF-8"));
    }

    /**
     * Extract data from the first sheet of the workbook.
     *
     * @param wb
     * @return
     */
    private List<ArrayList> extractData(Workbook wb) {

        List<ArrayList> data = new ArrayList<>();

        for (int i = 0; i < wb.getNumberOfSheets(); i++) {
            Sheet sheet = wb.getSheetAt(i);
            if (sheet.getPhysicalNumberOfRows() > 0) {
                // getRow gives null for rows that do not exist, and these become empty CSV lines.
                for (int j = 0; j <= sheet.getLastRowNum(); j++) {
                    this.addRowToCsv(data, sheet.getRow(j));
                }
            }
            // Stops after sheet 0, so a workbook with no sheets yields no lines.
            break;//Only the first sheet of the workbook is extracted.
        }
        return data;
    }

    /**
     * Add all cells from a row to list.
     *
     * @param data
     * @param row
     */
    private void addRowToCsv(List<ArrayList> data, Row row) {
        ArrayList<String> line = new ArrayList<>();
        if (row != null) {
            // This is the last cell index plus one, so the loop reads one extra null cell. For
            // cells A and C it returns 3, the line becomes four entries, and maxWidth 3 drops the
            // last one.
            int lastCellNum = row.getLastCellNum();
            //Loop till all the cells have benn covered.
            for (int i = 0; i <= lastCellNum; i++) {
                line.add(this.getData(row.getCell(i)));
            }
            if (lastCellNum > this.maxWidth) {
                this.maxWidth = lastCellNum;
            }
        }
        data.add(line);
    }

    /**
     * Get cell value as string.
     *
     * @param cell
     * @return
     */
    private String getData(Cell cell) {
        String value = "";
        if (cell == null) {
            return value;
        }
        try {
            // Formula cells are evaluated and their result is formatted, not the formula text.
            value = cell.getCellType() != CellType.FORMULA ? this.fmt.formatCellValue(cell) : this.fmt.formatCellValue(cell, this.evl);
            value = value != null ? new String(value.getBytes("UTF-8"), "UTF-8") : "";
        } catch (Exception e) {
            // On failure value keeps what it already held, either "" or the formatted text.
            logger.error("Warning:  " + e.getMessage());
        }
        return value;
    }

    /**
     * Append quote to a string.
     *
     * @param buffer
     * @return
     */
    private static StringBuffer appendQuote(StringBuffer buffer) {
        return buffer.insert(0, QUOTE).append(QUOTE);
    }

    /**
     * Escape csv string.
     *
     * @param field
     * @return
     */
    private static String escape(String field) {
        if (field.contains(QUOTE)) {
            // For example, say "hi" becomes say ""hi"", and the check below then wraps it in
            // quotes.
            field = field.replaceAll(QUOTE, ESCAPED_QUOTE);
        }
        StringBuffer buffer = new StringBuffer(field);
        if (buffer.indexOf(COMMA) > -1 || buffer.indexOf(NEW_LINE) > -1
                || buffer.indexOf(QUOTE) > -1) {
            buffer = appendQuote(buffer);
        }
        // Unquoted fields lose edge whitespace, while quoted fields keep inner spaces because they
        // end in quotes.
        return buffer.toString().trim();
    }
}
