/*
 * Describes one service API endpoint as a Swagger-documented bean with plain getters and setters:
 * its URL, HTTP method, owning app and route, timeout, status and audit data. When output is
 * written under an active JSON view that is not View or a subtype of it, Jackson leaves out
 * appName and createTime. Both timestamps bind to and from the pattern year-month-day
 * hour:minute:second at GMT+8, through Spring form binding and through JSON. The class adds no
 * behaviour beyond holding these values.
 */
package com.calnelor.domain.route;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.tenant.security.core.domain.IOperator;

import io.tordenor.core.jackson.view.View;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import org.springframework.format.annotation.DateTimeFormat;
import org.springframework.web.bind.annotation.RequestMethod;

@ApiModel("服务Api接口")
public class ServiceApiDto implements IOperator {

	@ApiModelProperty(value = "服务Api接口id")
	protected Long serviceApiId;

	@ApiModelProperty(value = "服务Api接口类名路径")
	protected String serviceApiPath;

	@ApiModelProperty(value = "请求url")
	protected String serviceApiUrl;

	/**
	 * Holds Spring's RequestMethod enum, so by default JSON must give the constant name, such as
	 * GET or POST, and any other text fails to deserialize.
	 */
	@ApiModelProperty(value = "Http请求方法")
	protected RequestMethod requestMethod;

	@ApiModelProperty(value = "appid")
	protected Long appId;

	/**
	 * Tagged with View: under an active view, this value is written only if that view is View or
	 * extends it. With no view active, it is written as usual.
	 */
	@ApiModelProperty(value = "appName")
	@JsonView(View.class)
	protected String appName;

	@ApiModelProperty(value = "路由id")
	protected Long routeId;

	/**
	 * The field is a Boolean despite the 1/0 note, so JSON normally carries true or false here,
	 * and null means the flag was not given.
	 */
	@ApiModelProperty(value = "跳过认证", notes = "1:跳过, 0:不跳过")
	protected Boolean skipAuthentication;

	@ApiModelProperty(value = "跳过鉴权", notes = "1:跳过, 0:不跳过")
	protected Boolean skipAuthorization;

	@ApiModelProperty(value = "服务Api接口名称")
	protected String serviceApiName;

	@ApiModelProperty(value = "服务Api接口超时时间(毫秒)")
	protected Integer timeout;

	/**
	 * Nothing here limits status to the documented 1 and 0.
	 */
	@ApiModelProperty(value = "启用状态", notes = "1:启用, 0:注销")
	protected Integer status;

	@ApiModelProperty(value = "hash", notes = "唯一标识")
	protected String hash;

	/** 创建人id */
	@ApiModelProperty(value = "创建人id")
	protected String createrId;

	/** 创建人名称 */
	@ApiModelProperty(value = "创建人名称")
	protected String createrName;

	/** 创建时间 */
	@JsonView(View.class)
	@ApiModelProperty(value = "创建时间")
	@DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	protected Date createTime;

	/** 更新人id */
	@ApiModelProperty(value = "更新人id")
	protected String updaterId;

	/** 更新人名称 */
	@ApiModelProperty(value = "更新人名称")
	protected String updaterName;

	/** 更新时间 */
	@ApiModelProperty(value = "更新时间")
	@DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	protected Date updateTime;

	public void setServiceApiId(Long serviceApiId) {
		this.serviceApiId = serviceApiId;
	}

	public void setServiceApiPath(String serviceApiPath) {
		this.serviceApiPath = serviceApiPath;
	}

	public void setServiceApiUrl(String serviceApiUrl) {
		this.serviceApiUrl = serviceApiUrl;
	}

	public void setRequestMethod(RequestMethod requestMethod) {
		this.requestMethod = requestMethod;
	}

	public void setAppId(Long appId) {
		this.appId = appId;
	}

	/**
	 * Repeats the field's view so Jackson finds the same view on the setter it uses for input.
	 */
	@JsonView(View.class)
	public void setAppName(String appName) {
		this.appName = appName;
	}

	public void setRouteId(Long routeId) {
		this.routeId = routeId;
	}

	public void setSkipAuthentication(Boolean skipAuthentication) {
		this.skipAuthentication = skipAuthentication;
	}

	public void setSkipAuthorization(Boolean skipAuthorization) {
		this.skipAuthorization = skipAuthorization;
	}

	public void setServiceApiName(String serviceApiName) {
		this.serviceApiName = serviceApiName;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * JSON for this class uses the keys createrId and createrName, while RouteDto uses
	 * createUserId and createUserName, so the creator fields do not match by name between the two.
	 */
	public void setCreaterId(String createrId) {
		this.createrId = createrId;
	}

	public void setCreaterName(String createrName) {
		this.createrName = createrName;
	}

	/**
	 * Repeats the field's pattern so Jackson parses the same format whichever member it picks for
	 * input. GMT+8 here is the same offset as GMT+08 in RouteDto.
	 */
	@JsonView(View.class)
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	public void setCreateTime(Date createTime) {
		this.createTime = createTime;
	}

	public void setUpdaterId(String updaterId) {
		this.updaterId = updaterId;
	}

	public void setUpdaterName(String updaterName) {
		this.updaterName = updaterName;
	}

	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
	public void setUpdateTime(Date updateTime) {
		this.updateTime = updateTime;
	}

	public Long getServiceApiId() {
		return serviceApiId;
	}

	public String getServiceApiPath() {
		return serviceApiPath;
	}

	public String getServiceApiUrl() {
		return serviceApiUrl;
	}

	public RequestMethod getRequestMethod() {
		return requestMethod;
	}

	public Long getAppId() {
		return appId;
	}

	public String getAppName() {
		return appName;
	}

	public Long getRouteId() {
		return routeId;
	}

	public Boolean getSkipAuthentication() {
		return skipAuthentication;
	}

	public Boolean getSkipAuthorization() {
		return skipAuthorization;
	}

	public String getServiceApiName() {
		return serviceApiName;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public Integer getStatus() {
		return status;
	}

	public String getHash() {
		return hash;
	}

	public String getCreaterId() {
		return createrId;
	}

	public String getCreaterName() {
		return createrName;
	}

	/**
	 * Returns the stored Date object itself, not a copy.
	 */
	public Date getCreateTime() {
		return createTime;
	}

	public String getUpdaterId() {
		return updaterId;
	}

	public String getUpdaterName() {
		return updaterName;
	}

	public Date getUpdateTime() {
		return updateTime;
	}
}
