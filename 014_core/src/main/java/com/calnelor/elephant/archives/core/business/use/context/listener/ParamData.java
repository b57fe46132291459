package com.calnelor.elephant.archives.core.business.use.context.listener;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * ParamData: published on Redis topics, whose FST codec takes Serializable types only.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class ParamData implements Serializable {
    private String content;
    private String name;
    /**
     * This value must itself be Serializable, or encoding the whole object fails.
     */
    private Object value;
}
