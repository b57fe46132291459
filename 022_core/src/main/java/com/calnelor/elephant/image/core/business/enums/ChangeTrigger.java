/*
 * Names the two actions, verifying or editing, that can trigger a change.
 */
package com.calnelor.elephant.image.core.business.enums;

public enum ChangeTrigger {
    VERIFY,     //审核
    EDIT       //编辑
}
