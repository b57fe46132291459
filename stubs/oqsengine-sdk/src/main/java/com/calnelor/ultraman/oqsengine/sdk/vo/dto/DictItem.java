/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.vo.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/** One entry of a dictionary (enum): its stored value and its display text. */
@Data
@NoArgsConstructor
@AllArgsConstructor
public class DictItem {
    private String value;
    private String text;
}
