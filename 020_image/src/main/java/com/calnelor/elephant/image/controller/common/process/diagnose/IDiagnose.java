/*
 * Contract for one section: check yields a status and messages, and report renders them.
 */
package com.calnelor.elephant.image.controller.common.process.diagnose;

import io.vavr.Tuple2;

import java.util.List;

/**
 * 问题诊断
 * 诊断报告展示
 */
public interface IDiagnose {

    /**
     * 检查
     */
    Tuple2<String, List<String>> check();


    String report();

}
