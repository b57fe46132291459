/*
 * Stamps a mapped borrow application with the current user as both creator and borrower. Converter
 * lists this class in its `uses`, and its BORROW_APPROVAL_CODE qualifier is selected by the
 * BorrowApplyRequestEntity mapping's @BeanMapping, so the hook runs after that mapping has filled
 * the target's other fields.
 */
package com.calnelor.elephant.archives.core.business.convert;

import com.calnelor.elephant.archives.core.business.entity.BorrowApplyEntity;
import com.calnelor.elephant.archives.core.business.entity.BorrowApplyRequestEntity;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import org.mapstruct.AfterMapping;
import org.mapstruct.Mapper;
import org.mapstruct.MappingTarget;
import org.mapstruct.Named;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mapper(componentModel = "spring")
abstract class AbstractConverterInterceptor {

  private static final Logger log = LoggerFactory.getLogger(AbstractConverterInterceptor.class);

  /**
   * Converter repeats this value as a literal in qualifiedByName, so changing one without the
   * other leaves the request mapping without the hook.
   */
  protected static final String BORROW_APPROVAL_CODE = "BORROW_APPROVAL_CODE";

  /**
   * Fills the creator and borrower fields of the mapped entity from the current user.
   *
   * @param target          BorrowApplyEntity
   * @param approvalEntity  BorrowApplyRequestEntity
   */
  @Named(BORROW_APPROVAL_CODE)
  @AfterMapping
  public void setBorrowApply(@MappingTarget BorrowApplyEntity target, BorrowApplyRequestEntity approvalEntity) {
    // Requires an authorized user bound to the current context, because the getters below are
    // called on it directly.
    IAuthorizedUser user = UserInfoHolder.get();
    CommonTools.setCreateFromAuthorizedUser(target);
    target.setBorrowUserId(user.getId());
    target.setBorrowUsername(user.getUserName());
    target.setBorrowUserCode(user.getUserCode());
  }

}
