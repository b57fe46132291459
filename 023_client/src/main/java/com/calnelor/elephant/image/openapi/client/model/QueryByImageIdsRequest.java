/*
 * Serializable request carrying a list of image ids; the list starts null until set.
 */
package com.calnelor.elephant.image.openapi.client.model;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class QueryByImageIdsRequest implements Serializable {
  private List<Long> imageIds;
}
