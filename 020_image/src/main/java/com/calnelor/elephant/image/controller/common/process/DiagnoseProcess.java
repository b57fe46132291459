/*
 * Builds one HTML diagnostic page from six IDiagnose beans and returns it as the data of a
 * successful CommonResponse. The sections appear in a fixed order: token, ultraman, config, image
 * data, need-OCR and in-OCR. Several beans share the IDiagnose type, so Spring matches each
 * autowired field to the component whose default bean name equals the field name.
 */
package com.calnelor.elephant.image.controller.common.process;

import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.model.DiagnoseRequest;
import com.calnelor.elephant.image.controller.common.process.diagnose.IDiagnose;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 诊断
 *
 */
@Service
public class DiagnoseProcess extends AbstractProcess<DiagnoseRequest, String> {

    @Autowired private IDiagnose tokenDiagnose;
    @Autowired private IDiagnose ultramanDiagnose;
    @Autowired private IDiagnose configDiagnose;
    @Autowired private IDiagnose imageDataDiagnose;
    @Autowired private IDiagnose needOCRImageDiagnose;
    @Autowired private IDiagnose inOCRImageDiagnose;

    /**
     * The request is never read by process, and this check throws nothing, so every request
     * passes.
     */
    @Override
    protected void check(DiagnoseRequest request) throws ValidationException {

    }

    @Override
    protected CommonResponse<String> process(DiagnoseRequest request) throws RuntimeException {

        // Each report call runs its check synchronously and in this order. An exception that
        // escapes any report aborts the whole page.
        StringBuilder sb = new StringBuilder("<html><body>")
                .append(tokenDiagnose.report())
                .append(ultramanDiagnose.report())
                .append(configDiagnose.report())
                .append(imageDataDiagnose.report())
                .append(needOCRImageDiagnose.report())
                .append(inOCRImageDiagnose.report())
                .append("</body></html>");

        // The response is always ok with an empty message, even when a section reports FAIL.
        // Section health is visible only inside the HTML.
        return CommonResponse.ok("", sb.toString());
    }
}
