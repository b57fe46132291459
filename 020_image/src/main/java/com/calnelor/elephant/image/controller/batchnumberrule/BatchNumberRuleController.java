/*
 * Exposes the batch-number rule HTTP operations of the image module by handing each call to a
 * dedicated process bean, so the controller itself holds no logic or state. Rule creation,
 * editing, lookup, code-duplication checks, and serial-number reads and forced saves each go
 * through that process's execute method, whose CommonResponse is returned unchanged. The four
 * configuration endpoints instead call plain methods on one shared GetRuleCodeConfigProcess, which
 * reads the current tenant's rule dictionary.
 */
package com.calnelor.elephant.image.controller.batchnumberrule;

import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.BatchNumberRuleApi;
import com.calnelor.elephant.image.client.model.CheckRuleCodeRepeatRequest;
import com.calnelor.elephant.image.client.model.GetBatchNumberRuleRequest;
import com.calnelor.elephant.image.client.model.GetSerialNumberRequest;
import com.calnelor.elephant.image.client.model.SaveBatchNumberRuleRequest;
import com.calnelor.elephant.image.client.model.SaveSerialNumberRequest;
import com.calnelor.elephant.image.client.model.UpdateBatchNumberRuleRequest;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.batchnumberrule.process.CheckRuleCodeRepeatProcess;
import com.calnelor.elephant.image.controller.batchnumberrule.process.GetBatchNumberRuleProcess;
import com.calnelor.elephant.image.controller.batchnumberrule.process.GetRuleCodeConfigProcess;
import com.calnelor.elephant.image.controller.batchnumberrule.process.SaveBatchNumberRuleProcess;
import com.calnelor.elephant.image.controller.batchnumberrule.process.UpdateBatchNumberRuleProcess;
import com.calnelor.elephant.image.controller.batchnumberrule.process.autonomous.GetSerialNumberProcess;
import com.calnelor.elephant.image.controller.batchnumberrule.process.autonomous.SaveSerialNumberForceProcess;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestParam;

@ApiV1Image
public class BatchNumberRuleController extends BaseController implements BatchNumberRuleApi {

    /**
     * Spring injects these process beans into fields. Each endpoint below uses exactly one of
     * them, except getRuleCodeConfigProcess, which serves four endpoints.
     */
    @Autowired
    private SaveBatchNumberRuleProcess saveBatchNumberRuleProcess;

    @Autowired
    private UpdateBatchNumberRuleProcess updateBatchNumberRuleProcess;

    @Autowired
    private GetSerialNumberProcess getSerialNumberProcess;

    @Autowired
    private GetBatchNumberRuleProcess getBatchNumberRuleProcess;

    @Autowired
    private CheckRuleCodeRepeatProcess checkRuleCodeRepeatProcess;

    @Autowired
    private SaveSerialNumberForceProcess saveSerialNumberForceProcess;

    @Autowired
    private GetRuleCodeConfigProcess getRuleCodeConfigProcess;

    @Override
    public CommonResponse addBatchNumberRule(@RequestBody SaveBatchNumberRuleRequest request) {
        return saveBatchNumberRuleProcess.execute(request);
    }

    @Override
    public CommonResponse editBatchNumberRule(@RequestBody UpdateBatchNumberRuleRequest request) {
        return updateBatchNumberRuleProcess.execute(request);
    }

    @Override
    public CommonResponse checkRepeatByCode(@Valid CheckRuleCodeRepeatRequest request) {
        return checkRuleCodeRepeatProcess.execute(request);
    }

    @Override
    public CommonResponse getBatchNumberRule(@Valid GetBatchNumberRuleRequest request) {
        return getBatchNumberRuleProcess.execute(request);
    }

    @Override
    public CommonResponse getSerialNumber(@Valid GetSerialNumberRequest request) {
        return getSerialNumberProcess.execute(request);
    }

    @Override
    public CommonResponse saveSerialNumber(@RequestBody SaveSerialNumberRequest request) {
        return saveSerialNumberForceProcess.execute(request);
    }

    /**
     * These configuration endpoints bypass execute and its check step, and each reads the tenant's
     * rule dictionary again on every call.
     */
    @Override
    public CommonResponse getRuleCodeConfig() {
        return getRuleCodeConfigProcess.getRuleCodeConfig();
    }

    @Override
    public CommonResponse getEnumsConfig() {
        return getRuleCodeConfigProcess.getEnumsConfig();
    }

    /**
     * A single enum key returns its JSON array, or null data if the key is absent from the
     * dictionary's enumDetails object.
     */
    @Override
    public CommonResponse getEnumDetailsConfig(@RequestParam("enumValue") String enumValue) {
        return getRuleCodeConfigProcess.getEnumDetailsConfig(enumValue);
    }

    /**
     * The array form resolves to the String[] overload, which builds a map from each requested key
     * to its array; an empty array yields an empty map.
     */
    @Override
    public CommonResponse batchGetEnumDetailsConfig(@RequestParam("enumValues") String[] enumValues) {
        return getRuleCodeConfigProcess.getEnumDetailsConfig(enumValues);
    }
}
