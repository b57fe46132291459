package com.calnelor.elephant.archives.core.business.use.context.listener;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * ParamData
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ParamData {
    private String content;
    private String name;
    private Object value;
}
