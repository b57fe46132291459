/*
 * Extends BorrowResource with grant options: an electronic flag, a BorrowAttributeEnum, integer
 * auth type codes and a remark, all with Lombok accessors.
 */
package com.calnelor.elephant.archives.core.business.entity;

import com.calnelor.elephant.archives.core.business.enums.BorrowAttributeEnum;
import com.calnelor.elephant.archives.core.business.use.context.domain.entity.BorrowResource;

import java.util.List;

import lombok.Data;

@Data
public class BorrowGrantResourceEntity extends BorrowResource{

    private Boolean electronic;

    private BorrowAttributeEnum borrowAttribute;

    private List<Integer> authTypes;

    private String remark;

}
