/*
 * Builds a single HTML diagnostic page by concatenating the report() output of six IDiagnose beans
 * inside one html/body wrapper. It does no validation, so any request produces a report. The
 * section order in the page follows the append order in process.
 */
package com.calnelor.elephant.wilmar.image.controller.common.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.wilmar.image.client.model.DiagnoseRequest;
import com.calnelor.elephant.wilmar.image.controller.common.process.diagnose.IDiagnose;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 汇总各项诊断结果为html报告
 */
@Service
public class DiagnoseProcess extends AbstractProcess<DiagnoseRequest, String> {

    /**
     * All six fields share the type IDiagnose, so Spring picks each bean by matching the field
     * name to a bean name. Renaming a field changes or breaks which diagnostic is injected.
     */
    @Autowired
    private IDiagnose tokenDiagnose;

    @Autowired
    private IDiagnose ultramanDiagnose;

    @Autowired
    private IDiagnose configDiagnose;
    
    @Autowired
    private IDiagnose imageDataDiagnose;
    
    @Autowired
    private IDiagnose needOCRImageDiagnose;
    
    @Autowired
    private IDiagnose inOCRImageDiagnose;
    
    /**
     * The body is empty, so no request is rejected before the report is built.
     */
    @Override
    protected void check(DiagnoseRequest request) throws ValidationException {
    }

    @Override
    protected CommonResponse<String> process(DiagnoseRequest request) throws RuntimeException {

        // Each report() fragment is appended raw between the html/body tags, so each must be valid
        // HTML on its own.
        StringBuilder sb = new StringBuilder("<html><body>").
                append(tokenDiagnose.report()).
                append(ultramanDiagnose.report()).
                append(configDiagnose.report()).
                append(imageDataDiagnose.report()).
                append(needOCRImageDiagnose.report()).
                append(inOCRImageDiagnose.report()).
                append("</body></html>");

        // The message is empty, and the caller reads only the result string.
        return CommonResponse.ok("", sb.toString());
    }
}
