/*
 * Contract for one diagnostic item: check() yields a status string and detail lines, and report()
 * renders them.
 */
package com.calnelor.elephant.wilmar.image.controller.common.process.diagnose;

import io.vavr.Tuple2;

import java.util.List;

public interface IDiagnose {

    /**
     * 诊断项目的检查结果及细项
     * @return 项目状态，检查结果细项
     */

    Tuple2<String, List<String>> check();

    /**
     *
     * @return 诊断报告
     */
    String report();
}
