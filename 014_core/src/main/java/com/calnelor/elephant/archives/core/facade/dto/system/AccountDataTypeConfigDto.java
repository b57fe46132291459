/*
 * Holds one configuration record for an accounting data type as a plain mutable bean: an id,
 * tenant and organisation scope, a term, business and object type descriptors, string flags, and a
 * comma-separated list of invoice type codes that starts from a fixed default. It has no
 * validation annotations and extends only Object, so the setters store any value, null included,
 * without checks. equals, hashCode and toString each cover the same sixteen fields in declaration
 * order. Equality includes id, so two records with identical settings but different ids are not
 * equal.
 */
package com.calnelor.elephant.archives.core.facade.dto.system;

import com.google.common.base.Joiner;
import com.calnelor.elephant.dict.InvoiceType;

public class AccountDataTypeConfigDto {

  /**
   * id is treated like any other field in equals and hashCode; a null id matches only another null
   * id.
   */
  private Long id;

  /**
   * 保管形式类型
   */
  private String custodyFormType;

  /**
   * 重复字段
   */
  private String repeatField;

  //租户
  private Long tenant;

  private Long orgId;

  private String orgName;

  private Long term;

  private String businessType;

  /**
   * The default is built for each new instance by joining the codes of InvoiceType.CE, SE, CT, CB
   * and CD with commas in that order, giving text shaped like "c1,c2,c3,c4,c5". Guava's Joiner
   * throws NullPointerException if any of those codes is null, which would make construction
   * itself fail. Because this field starts non-null while every other field starts null, two
   * freshly constructed instances compare equal as long as the codes come out the same.
   */
  private String downloadInvoiceType = Joiner.on(",").join(InvoiceType.CE.getCode(),
      InvoiceType.SE.getCode(), InvoiceType.CT.getCode(), InvoiceType.CB.getCode(),
      InvoiceType.CD.getCode());

  private String typeName;

  private String typeNo;

  private String dataObjectType;

  /**
   * biSwitch and downloadFlag are held as free text rather than booleans, so any string is stored
   * and compared exactly, and "Y" and "y" would make two records unequal.
   */
  private String biSwitch;

  private String concreteObjectType;

  private String concreteObjectProperty;

  private String downloadFlag;

  public Long getId() {
    return id;
  }

  public String getCustodyFormType() {
    return custodyFormType;
  }

  public String getRepeatField() {
    return repeatField;
  }

  public Long getTenant() {
    return tenant;
  }

  public Long getOrgId() {
    return orgId;
  }

  public String getOrgName() {
    return orgName;
  }

  public Long getTerm() {
    return term;
  }

  public String getBusinessType() {
    return businessType;
  }

  public String getDownloadInvoiceType() {
    return downloadInvoiceType;
  }

  public String getTypeName() {
    return typeName;
  }

  public String getTypeNo() {
    return typeNo;
  }

  public String getDataObjectType() {
    return dataObjectType;
  }

  public String getBiSwitch() {
    return biSwitch;
  }

  public String getConcreteObjectType() {
    return concreteObjectType;
  }

  public String getConcreteObjectProperty() {
    return concreteObjectProperty;
  }

  public String getDownloadFlag() {
    return downloadFlag;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setCustodyFormType(String custodyFormType) {
    this.custodyFormType = custodyFormType;
  }

  public void setRepeatField(String repeatField) {
    this.repeatField = repeatField;
  }

  public void setTenant(Long tenant) {
    this.tenant = tenant;
  }

  public void setOrgId(Long orgId) {
    this.orgId = orgId;
  }

  public void setOrgName(String orgName) {
    this.orgName = orgName;
  }

  public void setTerm(Long term) {
    this.term = term;
  }

  public void setBusinessType(String businessType) {
    this.businessType = businessType;
  }

  /**
   * Replacing the joined default here, including with null, discards it for good, since nothing in
   * this class rebuilds it.
   */
  public void setDownloadInvoiceType(String downloadInvoiceType) {
    this.downloadInvoiceType = downloadInvoiceType;
  }

  public void setTypeName(String typeName) {
    this.typeName = typeName;
  }

  public void setTypeNo(String typeNo) {
    this.typeNo = typeNo;
  }

  public void setDataObjectType(String dataObjectType) {
    this.dataObjectType = dataObjectType;
  }

  public void setBiSwitch(String biSwitch) {
    this.biSwitch = biSwitch;
  }

  public void setConcreteObjectType(String concreteObjectType) {
    this.concreteObjectType = concreteObjectType;
  }

  public void setConcreteObjectProperty(String concreteObjectProperty) {
    this.concreteObjectProperty = concreteObjectProperty;
  }

  public void setDownloadFlag(String downloadFlag) {
    this.downloadFlag = downloadFlag;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    if (!(o instanceof AccountDataTypeConfigDto)) {
      return false;
    }
    final AccountDataTypeConfigDto other = (AccountDataTypeConfigDto) o;
    // Asking the other side's canEqual lets a subclass that overrides it decline equality with
    // this class, so a.equals(b) and b.equals(a) stay in agreement.
    if (!other.canEqual((Object) this)) {
      return false;
    }
    // Fields are checked one at a time and the method returns false at the first mismatch; the
    // order affects only how early it stops, not the outcome.
    final Object this$id = this.getId();
    final Object other$id = other.getId();
    if (this$id == null ? other$id != null : !this$id.equals(other$id)) {
      return false;
    }
    final Object this$custodyFormType = this.getCustodyFormType();
    final Object other$custodyFormType = other.getCustodyFormType();
    if (this$custodyFormType == null
        ? other$custodyFormType != null
        : !this$custodyFormType.equals(other$custodyFormType)) {
      return false;
    }
    final Object this$repeatField = this.getRepeatField();
    final Object other$repeatField = other.getRepeatField();
    if (this$repeatField == null
        ? other$repeatField != null
        : !this$repeatField.equals(other$repeatField)) {
      return false;
    }
    final Object this$tenant = this.getTenant();
    final Object other$tenant = other.getTenant();
    // Long fields are compared with equals rather than ==, so two separately boxed values of 1000
    // still match.
    if (this$tenant == null ? other$tenant != null : !this$tenant.equals(other$tenant)) {
      return false;
    }
    final Object this$orgId = this.getOrgId();
    final Object other$orgId = other.getOrgId();
    if (this$orgId == null ? other$orgId != null : !this$orgId.equals(other$orgId)) {
      return false;
    }
    final Object this$orgName = this.getOrgName();
    final Object other$orgName = other.getOrgName();
    if (this$orgName == null ? other$orgName != null : !this$orgName.equals(other$orgName)) {
      return false;
    }
    final Object this$term = this.getTerm();
    final Object other$term = other.getTerm();
    if (this$term == null ? other$term != null : !this$term.equals(other$term)) {
      return false;
    }
    final Object this$businessType = this.getBusinessType();
    final Object other$businessType = other.getBusinessType();
    if (this$businessType == null
        ? other$businessType != null
        : !this$businessType.equals(other$businessType)) {
      return false;
    }
    final Object this$downloadInvoiceType = this.getDownloadInvoiceType();
    final Object other$downloadInvoiceType = other.getDownloadInvoiceType();
    // String comparison is exact and order-sensitive, so "a,b" and "b,a" count as different even
    // though they hold the same codes.
    if (this$downloadInvoiceType == null
        ? other$downloadInvoiceType != null
        : !this$downloadInvoiceType.equals(other$downloadInvoiceType)) {
      return false;
    }
    final Object this$typeName = this.getTypeName();
    final Object other$typeName = other.getTypeName();
    if (this$typeName == null ? other$typeName != null : !this$typeName.equals(other$typeName)) {
      return false;
    }
    final Object this$typeNo = this.getTypeNo();
    final Object other$typeNo = other.getTypeNo();
    if (this$typeNo == null ? other$typeNo != null : !this$typeNo.equals(other$typeNo)) {
      return false;
    }
    final Object this$dataObjectType = this.getDataObjectType();
    final Object other$dataObjectType = other.getDataObjectType();
    if (this$dataObjectType == null
        ? other$dataObjectType != null
        : !this$dataObjectType.equals(other$dataObjectType)) {
      return false;
    }
    final Object this$biSwitch = this.getBiSwitch();
    final Object other$biSwitch = other.getBiSwitch();
    if (this$biSwitch == null ? other$biSwitch != null : !this$biSwitch.equals(other$biSwitch)) {
      return false;
    }
    final Object this$concreteObjectType = this.getConcreteObjectType();
    final Object other$concreteObjectType = other.getConcreteObjectType();
    if (this$concreteObjectType == null
        ? other$concreteObjectType != null
        : !this$concreteObjectType.equals(other$concreteObjectType)) {
      return false;
    }
    final Object this$concreteObjectProperty = this.getConcreteObjectProperty();
    final Object other$concreteObjectProperty = other.getConcreteObjectProperty();
    if (this$concreteObjectProperty == null
        ? other$concreteObjectProperty != null
        : !this$concreteObjectProperty.equals(other$concreteObjectProperty)) {
      return false;
    }
    final Object this$downloadFlag = this.getDownloadFlag();
    final Object other$downloadFlag = other.getDownloadFlag();
    if (this$downloadFlag == null
        ? other$downloadFlag != null
        : !this$downloadFlag.equals(other$downloadFlag)) {
      return false;
    }
    return true;
  }

  protected boolean canEqual(Object other) {
    return other instanceof AccountDataTypeConfigDto;
  }

  @Override
  public int hashCode() {
    // Each step computes result*59 plus the field's hash, with 43 for null; over sixteen fields
    // the product passes the int range and wraps, which is acceptable because hashCode only has to
    // agree with equals, and every field read by equals is also hashed here.
    final int PRIME = 59;
    int result = 1;
    final Object $id = this.getId();
    result = result * PRIME + ($id == null ? 43 : $id.hashCode());
    final Object $custodyFormType = this.getCustodyFormType();
    result = result * PRIME + ($custodyFormType == null ? 43 : $custodyFormType.hashCode());
    final Object $repeatField = this.getRepeatField();
    result = result * PRIME + ($repeatField == null ? 43 : $repeatField.hashCode());
    final Object $tenant = this.getTenant();
    result = result * PRIME + ($tenant == null ? 43 : $tenant.hashCode());
    final Object $orgId = this.getOrgId();
    result = result * PRIME + ($orgId == null ? 43 : $orgId.hashCode());
    final Object $orgName = this.getOrgName();
    result = result * PRIME + ($orgName == null ? 43 : $orgName.hashCode());
    final Object $term = this.getTerm();
    result = result * PRIME + ($term == null ? 43 : $term.hashCode());
    final Object $businessType = this.getBusinessType();
    result = result * PRIME + ($businessType == null ? 43 : $businessType.hashCode());
    final Object $downloadInvoiceType = this.getDownloadInvoiceType();
    result = result * PRIME + ($downloadInvoiceType == null ? 43 : $downloadInvoiceType.hashCode());
    final Object $typeName = this.getTypeName();
    result = result * PRIME + ($typeName == null ? 43 : $typeName.hashCode());
    final Object $typeNo = this.getTypeNo();
    result = result * PRIME + ($typeNo == null ? 43 : $typeNo.hashCode());
    final Object $dataObjectType = this.getDataObjectType();
    result = result * PRIME + ($dataObjectType == null ? 43 : $dataObjectType.hashCode());
    final Object $biSwitch = this.getBiSwitch();
    result = result * PRIME + ($biSwitch == null ? 43 : $biSwitch.hashCode());
    final Object $concreteObjectType = this.getConcreteObjectType();
    result = result * PRIME + ($concreteObjectType == null ? 43 : $concreteObjectType.hashCode());
    final Object $concreteObjectProperty = this.getConcreteObjectProperty();
    result =
        result * PRIME + ($concreteObjectProperty == null ? 43 : $concreteObjectProperty.hashCode());
    final Object $downloadFlag = this.getDownloadFlag();
    result = result * PRIME + ($downloadFlag == null ? 43 : $downloadFlag.hashCode());
    return result;
  }

  @Override
  public String toString() {
    // Every field is printed, including tenant and organisation values, with nulls shown as null
    // and the invoice type list shown as its joined text.
    return "AccountDataTypeConfigDto(id="
        + this.getId()
        + ", custodyFormType="
        + this.getCustodyFormType()
        + ", repeatField="
        + this.getRepeatField()
        + ", tenant="
        + this.getTenant()
        + ", orgId="
        + this.getOrgId()
        + ", orgName="
        + this.getOrgName()
        + ", term="
        + this.getTerm()
        + ", businessType="
        + this.getBusinessType()
        + ", downloadInvoiceType="
        + this.getDownloadInvoiceType()
        + ", typeName="
        + this.getTypeName()
        + ", typeNo="
        + this.getTypeNo()
        + ", dataObjectType="
        + this.getDataObjectType()
        + ", biSwitch="
        + this.getBiSwitch()
        + ", concreteObjectType="
        + this.getConcreteObjectType()
        + ", concreteObjectProperty="
        + this.getConcreteObjectProperty()
        + ", downloadFlag="
        + this.getDownloadFlag()
        + ")";
  }
}
