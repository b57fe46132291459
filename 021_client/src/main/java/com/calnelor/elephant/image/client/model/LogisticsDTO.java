/*
 * Empty Lombok data class; with no fields, any two instances compare equal.
 */
package com.calnelor.elephant.image.client.model;

import lombok.Data;

@Data
public class LogisticsDTO {
}
