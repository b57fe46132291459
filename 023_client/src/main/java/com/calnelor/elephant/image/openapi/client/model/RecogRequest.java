package com.calnelor.elephant.image.openapi.client.model;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

/**
* 识别请求对象
*/

@Data
public class RecogRequest implements Serializable {


  /**
   * 任务id
   */

  @ApiModelProperty(value = "任务id")
  private List<String> taskIds;

}
