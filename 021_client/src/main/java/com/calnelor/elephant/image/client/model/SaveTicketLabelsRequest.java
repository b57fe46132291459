/*
 * Request body that attaches labels at the ticket level, pairing a required list of ticket ids
 * with an optional list of label ids. Both lists begin empty, null fields are omitted from JSON
 * output, and equals and hashCode compare the two lists in element order.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.api.client.util.Lists;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import java.util.List;

import javax.validation.constraints.NotEmpty;

/**
 * 票证明细标签数据Request
 */

@ApiModel(description = "票证明细标签数据Request")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SaveTicketLabelsRequest extends BaseRequest {

  /**
   * 单证Id
   */
  @JsonProperty("ids")
  @NotEmpty(message = "单证Id不能为空")
  private List<Long> ids = Lists.newArrayList();

	/**
	 * No validation is placed here, so an empty list is accepted; whether that clears labels is up
	 * to the receiving service.
	 */
	@JsonProperty("labelIdList")
  private List<Long> labelIdList = Lists.newArrayList();

    /**
     * The stored list itself is handed out, so changes made through it are visible in this
     * request.
     */
    public List<Long> getIds() {
        return ids;
    }

    public List<Long> getLabelIdList() {
        return labelIdList;
    }

    @JsonProperty("ids")
    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    @JsonProperty("labelIdList")
    public void setLabelIdList(List<Long> labelIdList) {
        this.labelIdList = labelIdList;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SaveTicketLabelsRequest)) return false;
        final SaveTicketLabelsRequest other = (SaveTicketLabelsRequest) o;
        // Symmetry holds because the other side must also accept this type through its own
        // canEqual.
        if (!other.canEqual((Object) this)) return false;
        final Object this$ids = this.getIds();
        final Object other$ids = other.getIds();
        if (this$ids == null ? other$ids != null : !this$ids.equals(other$ids)) return false;
        final Object this$labelIdList = this.getLabelIdList();
        final Object other$labelIdList = other.getLabelIdList();
        if (this$labelIdList == null ? other$labelIdList != null : !this$labelIdList.equals(other$labelIdList))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof SaveTicketLabelsRequest;
    }

    @Override
    public int hashCode() {
        // With both lists empty, each list hashes to 1, giving (1*59+1)*59+1 = 3541.
        final int PRIME = 59;
        int result = 1;
        final Object $ids = this.getIds();
        result = result * PRIME + ($ids == null ? 43 : $ids.hashCode());
        final Object $labelIdList = this.getLabelIdList();
        result = result * PRIME + ($labelIdList == null ? 43 : $labelIdList.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "SaveTicketLabelsRequest(ids=" + this.getIds() + ", labelIdList=" + this.getLabelIdList() + ")";
    }
}
