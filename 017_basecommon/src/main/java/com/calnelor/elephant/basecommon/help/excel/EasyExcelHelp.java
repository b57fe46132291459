package com.calnelor.elephant.basecommon.help.excel;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.util.function.Tuple3;

/**
 * excel 操作帮助类
 *
 */
public class EasyExcelHelp {

    private static Logger logger = LoggerFactory.getLogger(EasyExcelHelp.class);

    /**
     * 对象list数据导出成excel
     *
     * @param data      对象List
     * @param sheetName 表格名
     * @param clazz
     * @param <T>
     * @return
     */
    public static <T> ByteArrayOutputStream export(List<T> data, String sheetName, Class<T> clazz) {
        // With empty data or a null class the stream is returned with zero bytes, not an empty
        // workbook, so callers must check its size.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (ValidatorUtil.isEmpty(data) || clazz == null) {
            return outputStream;
        }
        // The column headers come from the annotations and fields of clazz, and all rows go into
        // one sheet named sheetName.
        EasyExcel.write(outputStream, clazz).sheet(sheetName).doWrite(data);
        return outputStream;
    }

    /**
     * 导出多个sheet到一个excel
     *
     * @param datas : Tuple3 对象list数据、表格名、对应对象
     * @param <T>
     * @return
     */
    public static <T> ByteArrayOutputStream exportSheets(List<Tuple3<List<T>, String, Class<T>>> datas) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (ValidatorUtil.isEmpty(datas)) {
            return outputStream;
        }
        // Each tuple becomes its own sheet in one shared EasyExcel writer, using that tuple's
        // class, sheet name and rows.
        ExcelWriter excelWriter = EasyExcel.write(outputStream).build();
        datas.forEach(data -> {
            excelWriter.write(data.getT1(), EasyExcel.writerSheet(data.getT2()).head(data.getT3()).build());
        });
        excelWriter.finish();
        return outputStream;
    }

    /**
     * 对象list数据填充到excel
     *
     * @param data      对象List
     * @param sheetName 表格名
     * @param clazz
     * @param <T>
     */
    public static <T> void export(OutputStream outputStream, List<T> data, String sheetName, Class<T> clazz) {
        // On empty data or a null class nothing is written to the caller's stream, and the stream
        // is not closed here.
        if (ValidatorUtil.isEmpty(data) || clazz == null) {
            return;
        }
        EasyExcel.write(outputStream, clazz).sheet(sheetName).doWrite(data);
    }

    /**
     * 导出多个sheet到一个excel
     *
     * @param datas : Tuple3 对象list数据、表格名、对应对象
     */
    public static void exportSheets(OutputStream outputStream, List<Tuple3<List, String, Class>> datas) {
        if (ValidatorUtil.isEmpty(datas)) {
            return;
        }
        ExcelWriter excelWriter = EasyExcel.write(outputStream).build();
        datas.forEach(data -> {
            excelWriter.write(data.getT1(), EasyExcel.writerSheet(data.getT2()).head(data.getT3()).build());
        });
        excelWriter.finish();
    }

    /**
     * sheet() with no argument reads only the first sheet, and every row is mapped onto clazz.
     */
    public static <T> List<T> readExcel(final InputStream inputStream, final Class<T> clazz) {
        if (null == inputStream) {
            throw new NullPointerException("the inputStream is null!");
        }
        // 获取监听器对象
        ExcelListener<T> listener = new ExcelListener<T>();
        // 对excel进行解析，解析结果装进listener，获取结果集
        EasyExcel.read(inputStream, clazz, listener).sheet().doRead();

        // This is the listener's own list in sheet order, and it is empty if the sheet has no data
        // rows.
        return listener.getRows();
    }

    /**
     * 模板附加写入一张sheet
     * @param is
     * @param data
     * @param sheetName
     * @param clazz
     * @param <T>
     * @return
     */
    public static <T> ByteArrayOutputStream append(InputStream is, List<T> data, String sheetName, Class<T> clazz) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (ValidatorUtil.isEmpty(data) || clazz == null) {
            return outputStream;
        }
        // The writer gets no class here, so clazz serves only as the null check and the headers
        // come from the template.
        EasyExcel.write(outputStream).withTemplate(is).sheet(sheetName).doWrite(data);
        return outputStream;
    }

    /**
     * 模板附加导出多个sheet到一个excel
     * @param is
     * @param datas : Tuple3 对象list数据、表格名、对应对象
     * @param <T>
     * @return
     */
    public static <T> ByteArrayOutputStream appendSheets(InputStream is, List<Tuple3<List<T>, String, Class<T>>> datas) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        if (ValidatorUtil.isEmpty(datas)) {
            return outputStream;
        }
        ExcelWriter excelWriter = EasyExcel.write(outputStream).withTemplate(is).build();
        datas.forEach(data -> {
            // Every tuple goes through one writer built on the template stream `is` and the same
            // output stream.
            excelWriter.write(data.getT1(), EasyExcel.writerSheet(data.getT2()).head(data.getT3()).build());
        });
        excelWriter.finish();
        return outputStream;
    }

    /**
     * 模板附加写入一张sheet
     * @param outputStream
     * @param is
     * @param data
     * @param sheetName
     * @param clazz
     * @param <T>
     */
    public static <T> void append(OutputStream outputStream, InputStream is, List<T> data, String sheetName, Class<T>
            clazz) {
        // On empty data or a null class neither stream is read, written or closed.
        if (ValidatorUtil.isEmpty(data) || clazz == null) {
            return;
        }
        EasyExcel.write(outputStream).withTemplate(is).sheet(sheetName).doWrite(data);
    }

    /**
     * 模板附加导出多个sheet到一个excel
     * @param outputStream
     * @param is
     * @param datas : Tuple3 对象list数据、表格名、对应对象
     * @param <T>
     */
    public static <T> void appendSheets(OutputStream outputStream, InputStream is, List<Tuple3<List<T>, String,
            Class<T>>> datas) {
        if (ValidatorUtil.isEmpty(datas)) {
            return;
        }
        ExcelWriter excelWriter = EasyExcel.write(outputStream).withTemplate(is).build();
        datas.forEach(data -> {

            excelWriter.write(data.getT1(), EasyExcel.writerSheet(data.getT2()).head(data.getT3()).build());
        });
        excelWriter.finish();
    }
}
