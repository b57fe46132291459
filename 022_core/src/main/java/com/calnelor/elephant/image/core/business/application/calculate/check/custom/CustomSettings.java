/*
 * Mutable Lombok bean pairing a URL string with a list of check configurations.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.custom;

import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

@Data
public class CustomSettings {

    private String httpUrl;

    /**
     * Starts as an empty list rather than null, until a setter replaces it.
     */
    private List<CheckConfigDTO> customConfigs = new ArrayList<>();
}
