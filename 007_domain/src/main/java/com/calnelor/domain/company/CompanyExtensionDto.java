/*
 * Adds a company id to the inherited extension data and bases identity on the pair of companyId
 * and the inherited extension key. Sets and maps therefore treat two entries for the same company
 * and key as one, whatever their other fields hold.
 */
package com.calnelor.domain.company;

import com.fasterxml.jackson.annotation.JsonView;
import com.calnelor.domain.ExtensionDto;

import io.tordenor.core.jackson.view.View;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Objects;

/**
 * 公司扩展信息
 */
@ApiModel(value = "公司扩展")
public class CompanyExtensionDto extends ExtensionDto {
    /**
     * 公司id
     */
    @ApiModelProperty(value = "公司id")
    @JsonView(View.class)
    protected Long companyId;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // instanceof also admits subclasses, and a null argument fails it, so the method returns
        // false.
        if (o instanceof CompanyExtensionDto) {
            CompanyExtensionDto that = (CompanyExtensionDto) o;
            // A null companyId or extension key is equal only to another null value.
            return Objects.equals(companyId, that.getCompanyId()) && Objects.equals(super.getExtensionKey(), that.getExtensionKey());
        }
        return false;
    }

    /**
     * Hashes the same two values that equals compares, so equal objects share a hash code.
     */
    @Override
    public int hashCode() {
        return Objects.hash(companyId, super.getExtensionKey());
    }

    @JsonView(View.class)
    public void setCompanyId(Long companyId) {
        this.companyId = companyId;
    }

    public Long getCompanyId() {
        return companyId;
    }
}
