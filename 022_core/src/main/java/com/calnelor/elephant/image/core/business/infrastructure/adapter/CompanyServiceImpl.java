/*
 * Looks up a tenant's companies through remote clients and matches company names against the
 * signed-in user's companies or against a stored name history. A remote reply counts as a success
 * only when it is non-null and its code is "1". Two of the lookups are cached: getCompanyByTaxNum
 * through Spring's cache, keyed by tenant and tax number, and getCompanyInfo through its own Redis
 * entry keyed by tax number. getCompanyByCode catches nothing, so client exceptions reach the
 * caller. The other remote lookups either log errors and return an empty result or turn them into
 * a BusinessException.
 */
package com.calnelor.elephant.image.core.business.infrastructure.adapter;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Stopwatch;
import com.calnelor.api.common.response.ResponseEntity;
import com.calnelor.api.model.CompanyModel;
import com.calnelor.domain.company.CompanyDto;
import com.calnelor.elephant.basecommon.help.JsonHelp;
import com.calnelor.elephant.basecommon.help.RedisUtils;
import com.calnelor.elephant.basecommon.help.StringHelp;
import com.calnelor.elephant.basecommon.system.paas.VerifyUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.basecommon.baseconst.Constants;
import com.calnelor.elephant.image.core.business.consts.RedisKey;
import com.calnelor.elephant.image.core.business.infrastructure.feign.UserCenterClient;
import com.calnelor.elephant.image.core.business.infrastructure.port.CompanyService;
import com.calnelor.feign.global.company.CompanyFeignClient;
import com.calnelor.general.alarm.service.AlarmService;
import com.calnelor.general.okhttp.exception.MyFeignException;
import com.calnelor.general.starter.logger.TraceContext;
import com.calnelor.general.utils.exception.BusinessException;
import com.calnelor.tenant.core.exception.TenantFeignException;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.ICompany;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.cache.annotation.Cacheable;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

/**
 * @Description 税号&公司 服务
 */
@Service
@RequiredArgsConstructor
public class CompanyServiceImpl implements CompanyService {

	private static final Logger log = LoggerFactory.getLogger(CompanyServiceImpl.class);

	/**
	 * Row limit used by matchCompanyInfo when the caller passes null, zero or a negative count.
	 */
	private static final Integer DEFAULT_ROW = 5;
	protected final VerifyUtils verifyUtils;
	private final CompanyFeignClient companyFeignClient;
	private final RedisUtils redisUtils;
	private final UserCenterClient userCenterClient;
	private final AlarmService alarmService;

	/**
	 * 根据公司编码查询公司信息
	 *
	 * @param tenantId
	 * @param companyCode
	 * @return
	 */
	@Override
	public Optional<CompanyDto> getCompanyByCode(long tenantId, String companyCode) {
		CompanyModel.Request.Query query = new CompanyModel.Request.Query();
		query.setCompanyCode(companyCode);
		query.setTenantId(tenantId);
		Stopwatch stopwatch = Stopwatch.createStarted();
		log.info("根据tenantId:{},companyCode:{} 查询company,start", tenantId, companyCode);
		// Asks for a one-row page and keeps only its first element, so a code that matches several
		// companies yields just one of them.
		ResponseEntity<Page<CompanyDto>> responseEntity = companyFeignClient.page(query, PageRequest.of(1, 1));
		log.info("根据companyCode:{} 查询company end,result:{},{}", companyCode, JsonHelp.toString(responseEntity),
				stopwatch);
		boolean success = null != responseEntity && "1".equals(responseEntity.getCode());
		if (success) {
			// An empty page gives Optional.empty() through findFirst, the same as a failed reply.
			return responseEntity.getResult().get().findFirst();
		}
		return Optional.empty();
	}

	/**
	 * The key is "tenantId:taxNum". Spring evaluates #result against the value inside the
	 * Optional, so an empty result is not cached and a later call asks the user center again.
	 */
	@Override
	@Cacheable(cacheNames = Constants.IMAGE_PREFIX + "getCompanyByTaxNum", key = "#root.args[0]+':'+#root.args[1]", unless = "#result == null")
	public Optional<CompanyDto> getCompanyByTaxNum(long tenantId, String taxNum) {
		Stopwatch stopwatch = Stopwatch.createStarted();
		log.info("根据tenantId:{},taxNum:{} 查询company,start", tenantId, taxNum);
		try {
			ResponseEntity<CompanyDto> response = userCenterClient.getCompanyByTaxNum(tenantId, taxNum);
			boolean success = null != response && "1".equals(response.getCode());
			if (success) {
				return Optional.ofNullable(response.getResult());
			}
		} catch (MyFeignException myFeignException) {
			log.error("根据tenantId:{},taxNum:{} 查询company 失败", tenantId, taxNum, myFeignException);
		} catch (Exception e) {
			log.error("根据tenantId:{},taxNum:{} 查询company 失败", tenantId, taxNum, e);
			alarmService.alarm(TraceContext.getPlusTraceId(), e, "tenantId", tenantId, "taxNum", taxNum);
		}
		return Optional.empty();
	}

	@Override
	public List<ICompany> matchCompanyInfo(Integer rows, String keyWord) {
		// The candidates are the companies attached to the user in the current request context,
		// not a remote query.
		IAuthorizedUser user = UserInfoHolder.get();
		Set<ICompany> companies = user.getCompanies();
		if (CollectionUtils.isEmpty(companies)) {
			return ListUtils.EMPTY_LIST;
		}
		// Matching is a plain, case-sensitive substring test on the name. Results keep the set's
		// iteration order.
		List<ICompany> matchResult = companies.stream().filter(t -> t.getCompanyName().contains(keyWord)).collect(Collectors.toList());
		// Example: with rows 0 and 8 matches, newRows is 5 and the first 5 are returned. With rows
		// 10 and 3 matches, all 3 are returned.
		Integer newRows = (null == rows || rows <= 0) ? DEFAULT_ROW : rows;
		return newRows > matchResult.size() ? matchResult : matchResult.subList(0, newRows);
	}

	/**
	 * 根据会话（请求中的歌session）匹配税号对应的租户是不是有 该公司名称
	 *
	 * @param tenantId 租户id
	 * @param taxNum   税号
	 * @param taxName  公司名称
	 * @return
	 */
	@Override
	public boolean matchMultipleCompanyName(Long tenantId, String taxNum, String taxName) {
		// Takes the name history recorded for this tenant and tax number. No history means no
		// match.
		JSONArray jsonArray = verifyUtils.getCompanyNameHistory(tenantId, taxNum);
		if (ValidatorUtil.isEmpty(jsonArray)) {
			return false;
		}
		JSONObject contentObj;
		for (int i = 0; i < jsonArray.size(); i++) {
			contentObj = jsonArray.getJSONObject(i);
			// Only entries flagged effective are compared, and the loop stops at the first match.
			if (contentObj.getBoolean("effective") && compareToCompanyName(contentObj, taxName)){
				return true;
			}
		}
		return false;
	}

	/**
	 * 公司名称匹配
	 *
	 * @param jsonObject 企业相关信息
	 * @param sourceName 需要校验的企业名称
	 * @return
	 */
	private boolean compareToCompanyName(JSONObject jsonObject, String sourceName) {
		// Full-width parentheses become ASCII ones and case is ignored, so "A（B）" and "a(b)"
		// compare equal.
		String companyName = StringHelp.safeToString(jsonObject.getString("companyName")).replaceAll("（", "(").replaceAll("）", ")");
		String newSourceName = StringHelp.safeToString(sourceName).replaceAll("（", "(").replaceAll("）", ")");
		return companyName.equalsIgnoreCase(newSourceName);
	}


	@Override
	public CompanyDto getCompanyInfo(String companyTaxNo) {
		log.info("getCompanyInfo,入参companyTaxNo:{}", companyTaxNo);
		CompanyDto companyDto = null;
		if (StringUtils.isBlank(companyTaxNo)) {
			return companyDto;
		}
		// Redis key is RedisKey.GET_COMPANY_INFO followed by ":" and the tax number, so it is
		// shared across tenants.
		String cacheKey = String.format("%s:%s", RedisKey.GET_COMPANY_INFO, companyTaxNo);
		try {
			// A cache hit skips the remote call. The stored object is cast straight back to
			// CompanyDto.
			if (null != (companyDto = (CompanyDto) redisUtils.get(cacheKey))) {
				log.info("getCompanyInfo,入参companyTaxNo:{},缓存结果companyDto:{}", companyTaxNo, companyDto);
				return companyDto;
			}
			log.info("getCompanyInfo,入参companyTaxNo:{},查询开始", companyTaxNo);
			Stopwatch stopwatch = Stopwatch.createStarted();
			ResponseEntity<CompanyDto> responseEntity = companyFeignClient.infoByTaxNum(companyTaxNo, null);
			log.info("getCompanyInfo,入参companyTaxNo:{},查询结束result:{},{}", companyTaxNo, JsonHelp.toString(responseEntity),
					stopwatch);
			// A reply with a null result counts as a failure. Nothing is cached then, so the next
			// call queries again.
			boolean success = null != responseEntity && "1".equals(responseEntity.getCode())
					&& null != responseEntity.getResult();
			if (success) {
				companyDto = responseEntity.getResult();
				// Only successful lookups are stored, with an expiry of 5 * 60 = 300.
				redisUtils.set(cacheKey, companyDto, 5 * 60L);
			}
			return companyDto;
		}
		catch (TenantFeignException e) {
			log.error("getCompanyInfo,入参companyTaxNo:{},公司不存在:{}", companyTaxNo, e.getMessage());
			return null;
		}
		catch (Exception e) {
			log.error("getCompanyInfo,入参companyTaxNo:{},调用异常:{}{}", companyTaxNo, e.getMessage(), e);
			throw new BusinessException("查询公司信息异常;");
		}
	}

}
