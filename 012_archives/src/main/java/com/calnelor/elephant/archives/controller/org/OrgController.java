/*
 * Serves read-only GET lookups for companies, virtual organisations, HR organisations, user
 * details and the companies a user belongs to, each wrapped in a CommonResponse. Handlers call an
 * injected service or facade. They then map the returned domain objects to small id-and-name DTOs
 * or pass them through unchanged. Several handlers read the caller from UserInfoHolder to get the
 * tenant id, so they rely on the security layer having filled it for the request. Facade results
 * typed as Either become a failed response carrying the Left message, or an ok response carrying
 * the Right value.
 */
package com.calnelor.elephant.archives.controller.org;

import com.calnelor.api.model.OrgVirtualModel;
import com.calnelor.domain.orgVirtual.OrgVirtualOrgStructDTO;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.archives.client.annotation.ApiV1Archives;
import com.calnelor.elephant.archives.client.dto.CompanyDto;
import com.calnelor.elephant.archives.client.dto.OrgDto;
import com.calnelor.elephant.archives.core.business.infrastructure.port.CompanyService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.OrgService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.UserService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.VirtualOrgService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.facade.adapter.usercenter.UserCenterFacade;
import com.calnelor.elephant.archives.core.facade.application.borrow.BorrowApprovalFacade;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.tenant.security.core.annotation.NeedExtraInfo;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.ICompany;
import com.calnelor.tenant.security.core.domain.Org;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.vavr.control.Either;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestParam;

/**
 * 对外提供获取组织、公司等信息
 */
@Api(tags = "获取组织信息")
@ApiV1Archives
@Validated
@AllArgsConstructor
public class OrgController {

  private static final Logger log = LoggerFactory.getLogger(OrgController.class);

  private final UserService userService;

  private final CompanyService companyService;

  private final VirtualOrgService virtualOrgService;

  private final OrgService orgService;

  private final BorrowApprovalFacade borrowApprovalFacade;

  private final UserCenterFacade userCenterFacade;

  /**
   * 获取公司信息
   * @param keyWord 关键字
   * @param rows 返回行数
   * @return 公司信息
   */
  @GetMapping(value = "/companies", produces = {"application/json"})
  @ApiOperation(" 获取公司信息")
  @NeedExtraInfo(companies = true)
  public CommonResponse<List<CompanyDto>> matchCompanies(@RequestParam("key-word") String keyWord,
                                                         @RequestParam("rows") Integer rows) {
    // The service takes rows before keyWord, the opposite order from the request parameters. Of
    // each match, only companyId and companyName are copied into the returned CompanyDto.
    List<ICompany> iCompanies = companyService.matchCompanyInfo(rows, keyWord);
    List<CompanyDto> collect = iCompanies.stream()
        .map(iCompany ->
            CompanyDto.builder()
                .companyId(iCompany.getCompanyId())
                .companyName(iCompany.getCompanyName())
                .build())
        .collect(Collectors.toList());
    return CommonResponse.ok("查询成功", collect);
  }

  /**
   * 获取虚拟组织
   * @return 虚拟组织
   */
  @GetMapping(value = "/virtual-orgs", produces = {"application/json"})
  @ApiOperation(" 获取虚拟组织")
  @NeedExtraInfo(companies = true)
  public CommonResponse<List<OrgDto>> virtualOrgs() {
    // The caller's tenant id and user id scope the lookup, so each user sees only the virtual
    // organisations returned for them.
    IAuthorizedUser authorizedUser = UserInfoHolder.get();
    List<OrgVirtualModel.Response.Model> virtualOrg = virtualOrgService.getUsingVirtualOrg(
        authorizedUser.getTenantId(), authorizedUser.getId());
    // Each model becomes an OrgDto of its virtual org id and name, and the order from the service
    // is kept.
    List<OrgDto> collect = virtualOrg.stream()
        .map(org -> new OrgDto(org.getOrgVirtualId(), org.getOrgName()))
        .collect(Collectors.toList());
    return CommonResponse.ok("查询成功", collect);
  }

  /**
   * 获取hr组织
   * @return hr组织
   */
  @GetMapping(value = "/hr-orgs", produces = {"application/json"})
  @ApiOperation(" 获取HR组织")
  @NeedExtraInfo(companies = true)
  public CommonResponse<List<OrgDto>> virtualOrgs(@RequestParam("virtualOrgId") long orgVirtualNodeId) {
    // This overload of virtualOrgs is told apart by its virtualOrgId parameter and serves
    // /hr-orgs. It lists the HR org structures under the given virtual node in the caller's
    // tenant.
    IAuthorizedUser authorizedUser = UserInfoHolder.get();
    List<OrgVirtualOrgStructDTO> orgVirtualOrgStructDTOS = userCenterFacade.listOrgsByVirtualId(authorizedUser.getTenantId(), orgVirtualNodeId);

    // The org structure id and name fill the same two-field OrgDto used for virtual organisations,
    // so clients can read both lists the same way.
    List<OrgDto> collect = orgVirtualOrgStructDTOS.stream()
        .map(org -> new OrgDto(org.getOrgStructId(), org.getOrgStructName()))
        .collect(Collectors.toList());
    return CommonResponse.ok("查询成功", collect);
  }

  @GetMapping(value = {"/org/user-info/{userCode}"})
  @ApiOperation(value = "获取用户信息")
  public CommonResponse<Object> getUserInfo(@PathVariable(value = "userCode") String userCode) {
    // A Left holds an error message string and yields a failed response. A Right is returned as an
    // untyped Object with an empty message, without any mapping.
    Either<String, Object> either = borrowApprovalFacade.getUserInfo(userCode);
    return either.isLeft() ? CommonResponse.failed(either.getLeft()) : CommonResponse.ok("", either.get());
  }

  /**
   * 获取用户所属公司列表
   */
  @GetMapping(value = {"/org/current-company"})
  @ApiOperation(value = "获取用户所属公司列表")
  public CommonResponse<Set<Org>> getUserOrgList() {
    // getLoginUserOrg takes no arguments, so the service works out the logged-in user itself,
    // unlike the overload below that takes an explicit id.
    Set<Org> orgList = userService.getLoginUserOrg();
    // A null or empty set yields null data rather than an empty set. Otherwise, entries with no
    // companyId are dropped and the rest pass through CommonTools.distinctByKey keyed on companyId
    // before being collected into a new set.
    return CommonResponse.ok("", CollectionUtils.isEmpty(orgList) ? null : orgList.stream()
        .filter(p -> null != p.getCompanyId())
        .filter(CommonTools.distinctByKey(Org::getCompanyId)).collect(Collectors.toSet()));
  }

  /**
   * 获取用户所属公司列表
   */
  @GetMapping(value = {"/org/user-companies/{userId}"})
  @ApiOperation(value = "获取用户所属组织列表")
  public CommonResponse<Set<Org>> getUserOrgList(@PathVariable(value = "userId") Long id) {
    // The tenant comes from the caller while the user id comes from the path, so any user in the
    // caller's tenant can be looked up.
    IAuthorizedUser authorizedUser = UserInfoHolder.get();
    Set<Org> orgList = userService.getUserOrg(authorizedUser.getTenantId(), id);
    // The same null-for-empty, non-null-companyId and distinct-by-companyId steps as the
    // no-argument overload are applied here.
    return CommonResponse.ok("", CollectionUtils.isEmpty(orgList) ? null : orgList.stream()
        .filter(p -> null != p.getCompanyId())
        .filter(CommonTools.distinctByKey(Org::getCompanyId)).collect(Collectors.toSet()));
  }

  @GetMapping("/org/role-users")
  @ApiOperation(value = "获取用户信息以及所属公司")
  public CommonResponse<List<UserDto>> getRoleUsers(@RequestParam(value = "tenantCode") String tenantCode,
                                                    @RequestParam(value = "roleCode") String roleCode) {
    // Unlike the other handlers, the tenant is taken from the tenantCode request parameter, not
    // from UserInfoHolder. The Either is unwrapped the same way as in getUserInfo.
    Either<String, List<UserDto>> either = borrowApprovalFacade.getUserByRoleCode(tenantCode, roleCode);
    return either.isLeft() ? CommonResponse.failed(either.getLeft()) : CommonResponse.ok("", either.get());
  }
}
