// Stand-in for the data-rule library (com.calnelor.ultraman.datarule, not served).
package com.calnelor.ultraman.datarule.domain.dto;

/**
 * One node of a data rule, as a rule provider hands it out; no caller reads its members.
 */
public class RuleNodeDTO {
}
