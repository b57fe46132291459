/*
 * Signals a permission failure, naming the user by id and name or using a fixed message.
 */
package com.calnelor.elephant.archives.core.business.exception;

import com.calnelor.elephant.archives.core.business.foundation.exception.BusinessRuntimeException;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

public class AuthorizationException extends BusinessRuntimeException {

  /**
   * Reads the id and user name from the user, so the user must be non-null.
   */
  public AuthorizationException(IAuthorizedUser user){
    super(formatMessage("user  id:{} name:{} no authorized",user.getId(),user.getUserName()));
  }
  public AuthorizationException(){
    super("权限不足");
  }

}
