/*
 * Output formats; the constant name is sent as the report type.
 */
package com.calnelor.elephant.basecommon.system.bireport;

public enum  ReportTypeEnum {
    HTML, PDF;

    private ReportTypeEnum() {
    }
}
