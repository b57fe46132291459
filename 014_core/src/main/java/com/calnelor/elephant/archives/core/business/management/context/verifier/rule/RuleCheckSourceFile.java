/*
 * Checks a received archive's attached files against a configured list of forbidden file
 * extensions. checkParam validates the rule's JSON parameters up front, and process runs the
 * actual check on each AccountReceiveData. The check passes when no files are attached, and fails
 * as soon as one file's extension matches a configured type. getPosition runs the rule before the
 * main flow for the reject strategy and after it otherwise.
 */
package com.calnelor.elephant.archives.core.business.management.context.verifier.rule;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.archives.core.business.entity.ArchiveFileEntity;
import com.calnelor.elephant.archives.core.business.management.context.verifier.domain.AccountReceiveData;
import com.calnelor.elephantarchives.dict.RuleStrategy;
import com.calnelor.elephantarchives.entity.ValudationRuleConfig;

import java.util.ArrayList;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class RuleCheckSourceFile extends AbstractRuleProcess<Object, AccountReceiveData> {

    /** 类型 */
    private final static String FILE_TYPE = "fileType";

    @Override
    public void checkParam(ValudationRuleConfig config, JSONObject jsonObject) {
        // Reading "fileType" as a JSON array is the whole validation: a value that cannot be read
        // as an array adds "fileType" to errors. A missing key is accepted. assembleException is
        // always called, with an empty list when nothing failed.
        List<String> errors = new ArrayList<>();
        try {
            if (jsonObject.containsKey(FILE_TYPE)) {
                jsonObject.getJSONArray(FILE_TYPE);
            }
        } catch (Exception e) {
            log.error("fileType转换异常！", e);
            errors.add(FILE_TYPE);
        }
        assembleException(errors, config);
    }

    @Override
    public Integer getOrder() {
        return 100;
    }

    @Override
    public String getPosition(ValudationRuleConfig config) {
        /* 如果策略是拒收的话在添加主流程前进行verify */
        if (RuleStrategy.REJECT.getCode().equals(config.getStrategy())) {
            return "pre";
        }
        /* 不是拒收策略的话就移动到事后执行 */
        return "after";
    }

    @Override
    public boolean process(AccountReceiveData request, JSONObject param) {
        List<ArchiveFileEntity> fileList = request.getFileList();
        // A null or empty file list passes.
        if (CollectionUtils.isEmpty(fileList)) {
            return true;
        }
        /* 配置了文件类型时，任一文件扩展名命中配置的类型即校验不通过 */
        if (param.containsKey(FILE_TYPE)) {
            for (ArchiveFileEntity file : fileList) {
                // Files with a blank extension are skipped, so they can never fail the rule.
                if (StringUtils.isNotBlank(file.getFileExt())) {
                    String ext;
                    // The extension is taken after the first dot, so ".PDF" gives "PDF" and
                    // "a.tar.gz" gives "tar.gz". A value with no dot, such as "pdf", is used as
                    // is.
                    if (StringUtils.contains(file.getFileExt(), ".")) {
                        ext = StringUtils.substringAfter(file.getFileExt(), ".");
                    } else {
                        ext = file.getFileExt();
                    }
                    for (Object value : param.getJSONArray(FILE_TYPE)) {
                        // Matching ignores case, so "PDF" against a configured "pdf" rejects the
                        // whole request on the first hit.
                        if (StringUtils.equalsIgnoreCase(value.toString(), ext)) {
                            return false;
                        }
                    }
                }
            }
            return true;
        }
        // When files exist but no "fileType" is configured, no extension is forbidden and the check passes.
        return true;
    }


}
