/*
 * Manages style templates as two linked records: a template row holding code, name, version and
 * type, and a version row holding the compressed uploaded file. Add and update first check that
 * the code is unique, then write the template row and then the version row, reading the upload
 * inside try/finally so the stream is always closed. Delete removes the version row before the
 * template row, both by the same id. Listing runs a count query and a page query with the same
 * filters, and file lookup returns the stored bytes from the version row.
 */
package com.calnelor.elephant.base.template.manage.repository.service.impl;

import com.calnelor.elephant.base.template.engine.common.enums.TemplateType;
import com.calnelor.elephant.base.template.engine.common.utils.FileUtil;
import com.calnelor.elephant.base.template.manage.bean.PageInfoList;
import com.calnelor.elephant.base.template.manage.repository.dao.StyleTemplateDao;
import com.calnelor.elephant.base.template.manage.repository.dao.StyleTemplateVersionDao;
import com.calnelor.elephant.base.template.manage.repository.entity.StyleTemplateEntity;
import com.calnelor.elephant.base.template.manage.repository.entity.StyleTemplateVersionEntity;
import com.calnelor.elephant.base.template.manage.repository.service.TemplateManageService;
import com.calnelor.elephant.base.template.manage.view.params.StyleTemplateParam;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Optional;

import org.apache.commons.io.IOUtils;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;
import org.springframework.web.multipart.MultipartFile;

@Service
public class TemplateManageServiceImpl implements TemplateManageService {

    /**
     * New templates start at version 1, and update falls back to 1 when the stored version is
     * null.
     */
    private static final int REPORT_FIRST_VERSION = 1;

    private final StyleTemplateDao styleTemplateDao;
    private final StyleTemplateVersionDao styleTemplateVersionDao;

    /**
     * 新增
     * @param styleTemplateParam
     * @param multipartFile
     */
    @Override
    public void addTemplate(StyleTemplateParam styleTemplateParam, MultipartFile multipartFile) {
        //code判空
        Assert.notNull(styleTemplateParam.getCode(), "模板编码不能为空");
        // Code and name are required only on creation; update accepts either one as null.
        Assert.notNull(styleTemplateParam.getName(), "模板名称不能为空");
        //检查code是否重复
        checkCodeRepeat(null, styleTemplateParam.getCode());

        //保存模板
        StyleTemplateEntity styleTemplateEntity = StyleTemplateEntity.builder().code(styleTemplateParam.getCode())
                .name(styleTemplateParam.getName()).version(REPORT_FIRST_VERSION).type(TemplateType.PRPT.getType()).build();
        // The version row takes its templateId from this entity after the insert, so the template
        // row must be inserted first.
        styleTemplateDao.insert(styleTemplateEntity);
        //保存第一个版本
        InputStream inputStream = null;
        // Any IOException from opening or compressing the upload is rethrown unchecked with a
        // fixed message, and finally closes the stream even on failure.
        try {
            inputStream = multipartFile.getInputStream();
            styleTemplateVersionDao.insert(
                    StyleTemplateVersionEntity.builder().templateId(styleTemplateEntity.getId())
                            .templateCode(styleTemplateEntity.getCode())
                            .templateBin(FileUtil.toCompressedBytes(inputStream))
                            .build());
        } catch (IOException e) {
            throw new RuntimeException("获取文件流发生异常");
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * 升级
     * @param styleTemplateParam
     * @param multipartFile
     */
    @Override
    public void updateTemplate(StyleTemplateParam styleTemplateParam, MultipartFile multipartFile) {
        // A null code skips the uniqueness check, which happens when only the file is updated. A
        // non-null code must not belong to a different template id.
        checkCodeRepeat(styleTemplateParam.getId(), styleTemplateParam.getCode());

        //获取当前版本号
        StyleTemplateVersionEntity styleTemplateVersionEntity =
                styleTemplateVersionDao.selectById(styleTemplateParam.getId());
        // The new version is the stored version plus one, for example 2 becomes 3. A null stored
        // version gives 1.
        int version = Optional.ofNullable(styleTemplateVersionEntity.getVersion())
                .map(vs -> vs + 1).orElse(REPORT_FIRST_VERSION);

        //保存
        StyleTemplateEntity styleTemplateEntity = StyleTemplateEntity.builder().id(styleTemplateParam.getId())
                .code(styleTemplateParam.getCode()).name(styleTemplateParam.getName()).build();
        // The template row is updated with only id, code and name. Version and type are not set on
        // this entity.
        styleTemplateDao.updateById(styleTemplateEntity);
        InputStream inputStream = null;
        try {
            // With no file, the stream stays null and templateBin is passed as null, so the
            // version row gets only the new version number and code.
            if (multipartFile != null) {
                inputStream = multipartFile.getInputStream();
            }
            // The version entity is built with templateId, version, code and possibly new bytes,
            // and written after the template row.
            styleTemplateVersionDao.updateById(
                    StyleTemplateVersionEntity.builder().templateId(styleTemplateParam.getId())
                            .templateCode(styleTemplateParam.getCode()).version(version)
                            .templateBin(inputStream != null ? FileUtil.toCompressedBytes(inputStream) : null)
                            .build());
        } catch (IOException e) {
            throw new RuntimeException("获取文件流发生异常");
        } finally {
            IOUtils.closeQuietly(inputStream);
        }
    }

    /**
     * 检查code是否重复
     * @param id
     * @param code
     */
    private void checkCodeRepeat(Long id, String code) {
        // Returning early lets callers pass a null code, for example during an update that changes
        // only the file.
        if (code == null) {
            return;
        }
        StyleTemplateEntity styleTemplateEntity = styleTemplateDao.selectByCode(code);
        // A match counts as a duplicate when there is no id (add) or when its id differs from the
        // id being updated. Finding the record's own code is allowed.
        if (styleTemplateEntity != null && (id == null || !styleTemplateEntity.getId().equals(id))) {
            throw new RuntimeException("模板编码已经存在");
        }
    }

    /**
     * 删除
     * @param id
     */
    @Override
    public void deleteTemplate(Long id) {
        //删除版本
        styleTemplateVersionDao.deleteById(id);
        //删除模板
        styleTemplateDao.deleteById(id);
    }

    /**
     * 获取模板详情
     * @param code
     * @return
     */
    @Override
    public StyleTemplateEntity getByCode(String code) {
        return styleTemplateDao.selectByCode(code);
    }

    @Override
    public PageInfoList pageTemplate(String code, String name, int page, int pageSize) {
        // Count and page queries get the same code and name filters, so count is the total number
        // of matches, not the size of this page.
        Long count = styleTemplateDao.listPageCount(code, name);
        List<StyleTemplateEntity> styleTemplateEntityList =
                styleTemplateDao.listPage(code, name, ((page-1)*pageSize), pageSize);
        return PageInfoList.builder().page(page).pageSize(pageSize).count(count).datas(styleTemplateEntityList).build();
    }

    @Override
    public byte[] findBinFile(Long id) {
        StyleTemplateVersionEntity styleTemplateVersionEntity =
                styleTemplateVersionDao.selectById(id);
        // An unknown id gives null rather than an exception.
        if (styleTemplateVersionEntity != null) {
            return styleTemplateVersionEntity.getTemplateBin();
        }
        return null;
    }

    /**
     * Both DAOs arrive through this constructor and are stored in final fields.
     */
    public TemplateManageServiceImpl(final StyleTemplateDao styleTemplateDao, final StyleTemplateVersionDao styleTemplateVersionDao) {
        this.styleTemplateDao = styleTemplateDao;
        this.styleTemplateVersionDao = styleTemplateVersionDao;
    }
}
