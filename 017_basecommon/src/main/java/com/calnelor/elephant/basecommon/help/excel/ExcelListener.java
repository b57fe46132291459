/*
 * Collects every row EasyExcel parses into an in-memory list: the reader calls invoke once per
 * data row, doAfterAllAnalysed prints the final count, and getRows hands back that same list once
 * reading ends.
 */
package com.calnelor.elephant.basecommon.help.excel;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.event.AnalysisEventListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 读excel监听
 * @param <T>
 */
public class ExcelListener<T> extends AnalysisEventListener<T> {

    /**
     * 存储读取的每行数据
     */
    private final List<T> rows = new ArrayList<>();

    /**
     * 逐行读取Excel中的数据 通过object参数读取一行数据，存放到rows中。
     */
    @Override
    public void invoke(T object, AnalysisContext context) {
        //通过object参数读取一行数据，存放到rows中。
        rows.add(object);

    }
    /**
     * 读完Excel中的数据之后，应该要做的一些工作 这里仅打印读取的行数
     */
    @Override
    public void doAfterAllAnalysed(AnalysisContext context) {
        System.out.println("read " + rows.size() + " rows");
    }

    /**
     * Returns the live field itself, not a copy.
     */
    public List<T> getRows() {
        return rows;
    }
}
