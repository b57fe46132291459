/*
 * Serializable request naming a source user code, a target user code and a list of image ids, with
 * Lombok-generated accessors.
 */
package com.calnelor.elephant.image.openapi.client.model;

import java.io.Serializable;
import java.util.List;
import lombok.Data;

@Data
public class InvoiceTransferRequest implements Serializable {

  private String sourceUserCode;

  private String targetUserCode;

  private List<String> imageIds;

  /**
   * Defaults to false, and as a primitive it can never be null, so Lombok names its getter
   * isTransforAllFlag.
   */
  private boolean transforAllFlag = false;


}
