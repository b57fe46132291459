/*
 * Pairs a meta key with its version as a Lombok data holder.
 */
package com.calnelor.ultraman.bpm.support.dto;

import lombok.Data;

@Data
public class MetaInfos {

    private String metaKey;

    private String metaVersion;
}
