/*
 * One commit entry holding a bill code, serial number and url.
 */
package com.calnelor.elephant.image.client.model;

import lombok.Data;

@Data
public class EntityObj {
    private String billCode;
    private String serialNumber;
    private String url;

}
