/*
 * Holds one application's id, name, status, resource prefix and creation time, with equality and
 * hashing keyed on the id alone. The id, name and creation time are tagged with the View.Info JSON
 * view on both fields and setters, while status and resourcePrefix carry no view tag.
 */
package com.calnelor.domain.app;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonView;

import io.tordenor.core.jackson.view.View;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.Objects;

import org.springframework.format.annotation.DateTimeFormat;

public class AppDto {

    @JsonView(View.Info.class)
    protected Long appId;
    @JsonView(View.Info.class)
    protected String appName;
    protected Integer status;
    protected String resourcePrefix;
    /**
     * Both annotations use the same pattern, so a value bound from a request parameter and one
     * written to JSON share one text form, with JSON rendered in the GMT+8 zone.
     */
    @DateTimeFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JsonView(View.Info.class)
    @ApiModelProperty(value = "创建时间")
    protected Date createTime;

    public AppDto() {
    }

    public AppDto(Long appId, String appName) {
        this.appId = appId;
        this.appName = appName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // AppDto, even with the same appId.
        if (o == null || getClass() != o.getClass()) return false;
        AppDto appDto = (AppDto) o;
        // Only appId decides equality, so two instances that both have a null appId count as
        // equal.
        return Objects.equals(appId, appDto.appId);
    }

    @Override
    public int hashCode() {
        // Hashes the same single field that equals compares, so equal objects always produce the
        // same hash.
        return Objects.hash(appId);
    }

    @JsonView(View.Info.class)
    public void setAppId(Long appId) {
        this.appId = appId;
    }
    @JsonView(View.Info.class)
    public void setAppName(String appName) {
        this.appName = appName;
    }
    public void setStatus(Integer status) {
        this.status = status;
    }
    public void setResourcePrefix(String resourcePrefix) {
        this.resourcePrefix = resourcePrefix;
    }
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss", timezone = "GMT+8")
    @JsonView(View.Info.class)
    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Long getAppId() {
        return appId;
    }
    public String getAppName() {
        return appName;
    }
    public Integer getStatus() {
        return status;
    }
    public String getResourcePrefix() {
        return resourcePrefix;
    }
    public Date getCreateTime() {
        return createTime;
    }

}
