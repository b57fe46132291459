/*
 * Request body that attaches a set of labels to one or more ticket detail rows, all of one detail
 * code. Both lists start empty rather than null, and the validation annotations reject an empty id
 * list or a missing detail code only when bean validation is run on the object. Null fields are
 * left out of the JSON that Jackson writes, and equals, hashCode and toString cover exactly the
 * three fields declared here.
 */
package com.calnelor.elephant.image.client.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.api.client.util.Lists;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;

import io.swagger.annotations.ApiModel;

import java.util.List;

import javax.validation.constraints.NotEmpty;
import javax.validation.constraints.NotNull;

/**
 * 票证明细标签数据Request
 */

@ApiModel(description = "票证明细标签数据Request")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SaveTicketDetailLabelsRequest extends BaseRequest {


  /**
   * 明细Id
   */
  @JsonProperty("ids")
  @NotEmpty(message = "明细Id不能为空")
  private List<Long> ids = Lists.newArrayList();

  /**
   * 单证明细代码
   */
  @JsonProperty("ticketDetailCode")
  @NotNull(message = "单证明细代码不能为空")
  private String ticketDetailCode;

	/**
	 * Unlike ids, this list carries no validation, so an empty or null label list passes through
	 * to the caller.
	 */
	@JsonProperty("labelIdList")
  private List<Long> labelIdList = Lists.newArrayList();

    /**
     * The live list is returned, so callers that add to it change this request's equality and
     * hash.
     */
    public List<Long> getIds() {
        return ids;
    }

    public String getTicketDetailCode() {
        return ticketDetailCode;
    }

    public List<Long> getLabelIdList() {
        return labelIdList;
    }

    @JsonProperty("ids")
    public void setIds(List<Long> ids) {
        this.ids = ids;
    }

    @JsonProperty("ticketDetailCode")
    public void setTicketDetailCode(String ticketDetailCode) {
        this.ticketDetailCode = ticketDetailCode;
    }

    @JsonProperty("labelIdList")
    public void setLabelIdList(List<Long> labelIdList) {
        this.labelIdList = labelIdList;
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof SaveTicketDetailLabelsRequest)) return false;
        final SaveTicketDetailLabelsRequest other = (SaveTicketDetailLabelsRequest) o;
        if (!other.canEqual((Object) this)) return false;
        final Object this$ids = this.getIds();
        final Object other$ids = other.getIds();
        // List equality is element by element in order, so the same ids in another order make the
        // requests unequal.
        if (this$ids == null ? other$ids != null : !this$ids.equals(other$ids)) return false;
        final Object this$ticketDetailCode = this.getTicketDetailCode();
        final Object other$ticketDetailCode = other.getTicketDetailCode();
        if (this$ticketDetailCode == null ? other$ticketDetailCode != null : !this$ticketDetailCode.equals(other$ticketDetailCode))
            return false;
        final Object this$labelIdList = this.getLabelIdList();
        final Object other$labelIdList = other.getLabelIdList();
        if (this$labelIdList == null ? other$labelIdList != null : !this$labelIdList.equals(other$labelIdList))
            return false;
        return true;
    }

    /**
     * A subclass that adds fields should override this so that instances of this class and of the
     * subclass never compare equal.
     */
    protected boolean canEqual(final Object other) {
        return other instanceof SaveTicketDetailLabelsRequest;
    }

    @Override
    public int hashCode() {
        // Fields fold in the order ids, ticketDetailCode, labelIdList as result*59 plus each hash,
        // with 43 for null; reordering the steps changes every hash value.
        final int PRIME = 59;
        int result = 1;
        final Object $ids = this.getIds();
        result = result * PRIME + ($ids == null ? 43 : $ids.hashCode());
        final Object $ticketDetailCode = this.getTicketDetailCode();
        result = result * PRIME + ($ticketDetailCode == null ? 43 : $ticketDetailCode.hashCode());
        final Object $labelIdList = this.getLabelIdList();
        result = result * PRIME + ($labelIdList == null ? 43 : $labelIdList.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The lists print through their own toString, for example "[1, 2]".
        return "SaveTicketDetailLabelsRequest(ids=" + this.getIds() + ", ticketDetailCode=" + this.getTicketDetailCode() + ", labelIdList=" + this.getLabelIdList() + ")";
    }
}
