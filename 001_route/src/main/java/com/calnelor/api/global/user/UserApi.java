/*
 * Declares the paged user list of the global tenant service. The fields of UserModel.Request.Query
 * are sent as query parameters through @SpringQueryMap, Pageable carries the paging, and the page
 * returns in ResponseEntity.result.
 */
package com.calnelor.api.global.user;

import com.calnelor.api.common.Uri;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.UserModel;
import com.calnelor.domain.account.AccountDto;
import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.user.UserDto;

import org.springframework.cloud.openfeign.SpringQueryMap;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

public interface UserApi {

    interface Path extends Uri {
        /**
         * Resolves to /api/global/users by default; setting the version property to /v2, for
         * example, gives /api/global/v2/users.
         */
        String PAGE = "${xforce.tenant.service.url.prefix:/api}/global${xforce.tenant.service.version:}/users";
    }

    @ResponseBody
    @RequestMapping(name = "用户分页列表", value = Path.PAGE, method = RequestMethod.GET)
    <U extends UserDto<O, R, A>, O extends OrgDto<O>, R extends RoleDto, A extends AccountDto>
    ResponseEntity<Page<U>> page(@SpringQueryMap UserModel.Request.Query query, Pageable pageable);
}
