/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.pojo.dto;

/** A form's settings (its members are not read by the folders). */
public class UltForm {
}
