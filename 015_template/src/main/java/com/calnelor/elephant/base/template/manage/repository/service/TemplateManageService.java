/*
 * Declares the style template operations: create with an uploaded file, update settings or file,
 * delete by id, look up by code, list a filtered page, and read stored file bytes.
 * TemplateManageController calls them, and TemplateManageServiceImpl carries them out.
 */
package com.calnelor.elephant.base.template.manage.repository.service;

import com.calnelor.elephant.base.template.manage.bean.PageInfoList;
import com.calnelor.elephant.base.template.manage.repository.entity.StyleTemplateEntity;
import com.calnelor.elephant.base.template.manage.view.params.StyleTemplateParam;

import org.springframework.web.multipart.MultipartFile;

/**
 * 风格模板管理
 */
public interface TemplateManageService {

    /**
     * 新增
     * @param styleTemplateParam
     * @param multipartFile
     */
    void addTemplate(StyleTemplateParam styleTemplateParam, MultipartFile multipartFile);

    /**
     * 升级
     * @param styleTemplateParam
     * @param multipartFile
     */
    void updateTemplate(StyleTemplateParam styleTemplateParam, MultipartFile multipartFile);

    /**
     * @param id
     */
    void deleteTemplate(Long id);

    /**
     * 获取模板详情
     * @param code
     * @return
     */
    StyleTemplateEntity getByCode(String code);

    /**
     * Page numbers start at 1; the implementation turns them into a row offset of
     * (page-1)*pageSize.
     */
    PageInfoList pageTemplate(String code, String name, int page, int pageSize);

    /**
     * Returns the stored template bytes for the id, or null when no version row matches.
     */
    byte[] findBinFile(Long id);
}
