/*
 * Serializable data holder for one wallet invoice sync setting, with Lombok generating its
 * accessors; every field, including the image, ticket and item values and the items, is held as a
 * plain String.
 */
package com.calnelor.elephant.image.core.business.application.config.common.domain;

import java.io.Serializable;
import lombok.Data;

@Data
public class AresWalletInvoiceSyncConfig implements Serializable {

    private String documentType;

    private String documentTypeName;

    private String imageType;

    private String entityCode;

    private String itemFieldKey;

    private String imageValues;

    private String ticketValues;

    private String itemValues;

    private String mappingEntityCode;

    private String items;
}
