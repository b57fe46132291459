/*
 * Resolves a template code to a file on local disk for the template engine. It looks the template
 * up through TemplateManageService, loads the stored binary by the template's id, and has FileUtil
 * write it under the root path inherited from SourceFile. It then returns the name, type and
 * written path. A missing template or missing binary stops the call with an
 * IllegalArgumentException from Assert before anything is written.
 */
package com.calnelor.elephant.base.template.manage.source;

import com.calnelor.elephant.base.template.engine.common.utils.FileUtil;
import com.calnelor.elephant.base.template.engine.source.SourceFile;
import com.calnelor.elephant.base.template.engine.source.SourceFileResponse;
import com.calnelor.elephant.base.template.manage.repository.entity.StyleTemplateEntity;
import com.calnelor.elephant.base.template.manage.repository.service.TemplateManageService;

import java.io.File;
import java.io.IOException;
import java.util.zip.DataFormatException;

import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * 模板文件来源：模板管理库中保存的模板文件
 * 当前版本解压后暂存为 模板暂存目录/模板id.模板类型
 */
@Component
public class TemplateManageSourceFile extends SourceFile {

    private final TemplateManageService templateManageService;

    public TemplateManageSourceFile(final TemplateManageService templateManageService) {
        this.templateManageService = templateManageService;
    }

    @Override
    public SourceFileResponse pullFile(String templateCode) {
        StyleTemplateEntity styleTemplateEntity = templateManageService.getByCode(templateCode);
        Assert.notNull(styleTemplateEntity, "模板不存在");
        byte[] templateBin = templateManageService.findBinFile(styleTemplateEntity.getId());
        Assert.notNull(templateBin, "模板文件不存在");
        // The file name joins id and type, so template id 7 with type prpt is written to
        // <root>/7.prpt.
        String filePath = getTemplateRootPath() + File.separator + styleTemplateEntity.getId() + "." + styleTemplateEntity.getType();
        try {
            FileUtil.pullFileFromBlob(templateBin, filePath);
        } catch (IOException | DataFormatException e) {
            // DataFormatException reports a malformed compressed stream; both checked exceptions
            // are wrapped unchecked so pullFile keeps the inherited signature.
            throw new RuntimeException("模板文件读取异常", e);
        }
        return SourceFileResponse.builder().name(styleTemplateEntity.getName())
                .fileType(styleTemplateEntity.getType()).filePath(filePath).build();
    }
}
