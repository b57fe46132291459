package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket.settings;

import com.calnelor.elephant.image.core.business.enums.FileTypeEnum;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import lombok.Data;

/**
 * @Description 电票配置
 */
@Data
public class ElectronicSettings implements Serializable {

    /**
     * 是否校验全电票.
     */
    private boolean checkAllElectronic = true;

    /**
     * 全电票文件类型.
     */
    private List<String> allElectronicFileType = Arrays.asList(FileTypeEnum.PDF.getCode(), FileTypeEnum.XML.getCode(), FileTypeEnum.OFD.getCode());

}
