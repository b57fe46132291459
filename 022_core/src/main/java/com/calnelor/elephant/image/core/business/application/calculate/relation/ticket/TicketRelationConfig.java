/*
 * Holds the switches for ticket relation handling on top of the inherited relation settings;
 * Lombok @Data generates the accessors, and each flag keeps its default until set.
 */
package com.calnelor.elephant.image.core.business.application.calculate.relation.ticket;

import com.calnelor.elephant.image.core.business.application.calculate.relation.RelationConfig;
import lombok.Data;

@Data
public class TicketRelationConfig extends RelationConfig {

  private boolean repeatHandle = true;//重复关联
  private boolean repeatRelationAll = false;//重复关联时，是否全部处理(关联所有记录)，否则：只关联单条记录
  private boolean sheetHandle = false;//智能拆分(单发票单票面)
  private boolean salesHandle = false;//进/销处理
  private boolean seriesHandle = false;//发票序号和发票代码分离
  private boolean attachHandle = false;//运单附件

}
