/*
 * Holds one row of the push_log table, which records, for one bill code, a completion flag and a
 * file size for each of five push targets, plus a creation time. The setters fill the fields, and
 * only the bill code is trimmed on the way in. equals and hashCode both walk the same thirteen
 * values (the inherited id plus every field here), so two instances that are equal also hash
 * equally. The nested Column enum maps each property to its column name and JDBC type, for
 * building column lists and ORDER BY fragments.
 */
package com.calnelor.elephant.wilmar.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.Description;
import com.calnelor.elephant.basecommon.annotation.NoCompare;
import com.calnelor.elephant.basecommon.annotation.TableInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

/**
 * The table key is id, and this class reads it only through the inherited getId(). The five
 * isPush* flags are Integers over TINYINT columns and the five size fields are Integers over
 * INTEGER columns, so any of them can be null when not set.
 */
@TableInfo(tableName = "push_log",keyName = "id",keyFieldName = "id")
public class PushLogEntity extends com.calnelor.xplatdata.base.BaseEntity {
    /**
     * Only this field is normalised on write: setBillCode trims it, so a stored value never has
     * leading or trailing whitespace.
     */
    @Description("")
    private String billCode;

    /**
     * 字段说明：是否完成推送sharepoint
     *
     */
    @Description("")
    private Integer isPushSharepoint;

    /**
     * 字段说明：是否完成推送mk
     *
     */
    @Description("")
    private Integer isPushMk;

    /**
     * 字段说明：是否完成推送sap
     *
     */
    @Description("")
    private Integer isPushSap;

    /**
     * 字段说明：是否完成推送epm
     *
     */
    @Description("")
    private Integer isPushEpm;

    /**
     * 字段说明：是否完成推送IN
     *
     */
    @Description("")
    private Integer isPushIn;

    /**
     * 字段说明：推送到sharepoint文件大小
     *
     */
    @Description("")
    private Integer pushSharpointSize;

    /**
     * 字段说明：推送到mk文件大小
     *
     */
    @Description("")
    private Integer pushMkSize;

    /**
     * 字段说明：推送到sap文件大小
     *
     */
    @Description("")
    private Integer pushSapSize;

    /**
     * 字段说明：推送epm文件大小
     *
     */
    @Description("")
    private Integer pushEmpSize;

    /**
     * 字段说明：推送in文件大小
     *
     */
    @Description("")
    private Integer pushInSize;

    @Description("")
    @NoCompare
    private Date createTime;

    public String getBillCode() {
        return billCode;
    }

    /**
     * Null passes through as null; otherwise surrounding whitespace is removed, so " B001 " is
     * stored as "B001". A blank string becomes "", not null.
     */
    public void setBillCode(String billCode) {
        this.billCode = billCode == null ? null : billCode.trim();
    }

    /**
     * 字段说明：是否完成推送sharepoint
     *
     * @return is_push_sharepoint
     */
    public Integer getIsPushSharepoint() {
        return isPushSharepoint;
    }

    /**
     * 字段说明：是否完成推送sharepoint
     *
     * @param isPushSharepoint 是否完成推送sharepoint
     */
    public void setIsPushSharepoint(Integer isPushSharepoint) {
        this.isPushSharepoint = isPushSharepoint;
    }

    /**
     * 字段说明：是否完成推送mk
     *
     * @return is_push_mk
     */
    public Integer getIsPushMk() {
        return isPushMk;
    }

    /**
     * 字段说明：是否完成推送mk
     *
     * @param isPushMk 是否完成推送mk
     */
    public void setIsPushMk(Integer isPushMk) {
        this.isPushMk = isPushMk;
    }

    /**
     * 字段说明：是否完成推送sap
     *
     * @return is_push_sap
     */
    public Integer getIsPushSap() {
        return isPushSap;
    }

    /**
     * 字段说明：是否完成推送sap
     *
     * @param isPushSap 是否完成推送sap
     */
    public void setIsPushSap(Integer isPushSap) {
        this.isPushSap = isPushSap;
    }

    /**
     * 字段说明：是否完成推送epm
     *
     * @return is_push_epm
     */
    public Integer getIsPushEpm() {
        return isPushEpm;
    }

    /**
     * 字段说明：是否完成推送epm
     *
     * @param isPushEpm 是否完成推送epm
     */
    public void setIsPushEpm(Integer isPushEpm) {
        this.isPushEpm = isPushEpm;
    }

    /**
     * 字段说明：是否完成推送IN
     *
     * @return is_push_in
     */
    public Integer getIsPushIn() {
        return isPushIn;
    }

    /**
     * 字段说明：是否完成推送IN
     *
     * @param isPushIn 是否完成推送IN
     */
    public void setIsPushIn(Integer isPushIn) {
        this.isPushIn = isPushIn;
    }

    /**
     * 字段说明：推送到sharepoint文件大小
     *
     * @return push_sharpoint_size
     */
    public Integer getPushSharpointSize() {
        return pushSharpointSize;
    }

    /**
     * 字段说明：推送到sharepoint文件大小
     *
     * @param pushSharpointSize 推送到sharepoint文件大小
     */
    public void setPushSharpointSize(Integer pushSharpointSize) {
        this.pushSharpointSize = pushSharpointSize;
    }

    /**
     * 字段说明：推送到mk文件大小
     *
     * @return push_mk_size
     */
    public Integer getPushMkSize() {
        return pushMkSize;
    }

    /**
     * 字段说明：推送到mk文件大小
     *
     * @param pushMkSize 推送到mk文件大小
     */
    public void setPushMkSize(Integer pushMkSize) {
        this.pushMkSize = pushMkSize;
    }

    /**
     * 字段说明：推送到sap文件大小
     *
     * @return push_sap_size
     */
    public Integer getPushSapSize() {
        return pushSapSize;
    }

    /**
     * 字段说明：推送到sap文件大小
     *
     * @param pushSapSize 推送到sap文件大小
     */
    public void setPushSapSize(Integer pushSapSize) {
        this.pushSapSize = pushSapSize;
    }

    /**
     * 字段说明：推送epm文件大小
     *
     * @return push_emp_size
     */
    public Integer getPushEmpSize() {
        return pushEmpSize;
    }

    /**
     * 字段说明：推送epm文件大小
     *
     * @param pushEmpSize 推送epm文件大小
     */
    public void setPushEmpSize(Integer pushEmpSize) {
        this.pushEmpSize = pushEmpSize;
    }

    /**
     * 字段说明：推送in文件大小
     *
     * @return push_in_size
     */
    public Integer getPushInSize() {
        return pushInSize;
    }

    /**
     * 字段说明：推送in文件大小
     *
     * @param pushInSize 推送in文件大小
     */
    public void setPushInSize(Integer pushInSize) {
        this.pushInSize = pushInSize;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    @Override
    public String toString() {
        // The output opens with the simple class name, so a subclass instance prints under its own
        // name.
        StringBuilder sb = new StringBuilder();
        sb.append(getClass().getSimpleName());
        sb.append(" [");
        // Hash is the value computed by hashCode below, so it changes whenever any of the thirteen
        // compared values changes.
        sb.append("Hash = ").append(hashCode());
        sb.append(", billCode=").append(billCode);
        sb.append(", isPushSharepoint=").append(isPushSharepoint);
        sb.append(", isPushMk=").append(isPushMk);
        sb.append(", isPushSap=").append(isPushSap);
        sb.append(", isPushEpm=").append(isPushEpm);
        sb.append(", isPushIn=").append(isPushIn);
        sb.append(", pushSharpointSize=").append(pushSharpointSize);
        sb.append(", pushMkSize=").append(pushMkSize);
        sb.append(", pushSapSize=").append(pushSapSize);
        sb.append(", pushEmpSize=").append(pushEmpSize);
        sb.append(", pushInSize=").append(pushInSize);
        sb.append(", createTime=").append(createTime);
        sb.append("]");
        return sb.toString();
    }

    @Override
    public boolean equals(Object that) {
        if (this == that) {
            return true;
        }
        if (that == null) {
            return false;
        }
        // Classes are compared exactly rather than with instanceof, so a subclass instance is
        // never equal to a PushLogEntity, which keeps equals symmetric.
        if (getClass() != that.getClass()) {
            return false;
        }
        PushLogEntity other = (PushLogEntity) that;
        // Each value is compared null-safely: two nulls count as equal, and a null against a
        // non-null counts as unequal. The chain stops at the first mismatch, checking id first and
        // createTime last.
        return (this.getId() == null ? other.getId() == null : this.getId().equals(other.getId()))
            && (this.getBillCode() == null ? other.getBillCode() == null : this.getBillCode().equals(other.getBillCode()))
            && (this.getIsPushSharepoint() == null ? other.getIsPushSharepoint() == null : this.getIsPushSharepoint().equals(other.getIsPushSharepoint()))
            && (this.getIsPushMk() == null ? other.getIsPushMk() == null : this.getIsPushMk().equals(other.getIsPushMk()))
            && (this.getIsPushSap() == null ? other.getIsPushSap() == null : this.getIsPushSap().equals(other.getIsPushSap()))
            && (this.getIsPushEpm() == null ? other.getIsPushEpm() == null : this.getIsPushEpm().equals(other.getIsPushEpm()))
            && (this.getIsPushIn() == null ? other.getIsPushIn() == null : this.getIsPushIn().equals(other.getIsPushIn()))
            && (this.getPushSharpointSize() == null ? other.getPushSharpointSize() == null : this.getPushSharpointSize().equals(other.getPushSharpointSize()))
            && (this.getPushMkSize() == null ? other.getPushMkSize() == null : this.getPushMkSize().equals(other.getPushMkSize()))
            && (this.getPushSapSize() == null ? other.getPushSapSize() == null : this.getPushSapSize().equals(other.getPushSapSize()))
            && (this.getPushEmpSize() == null ? other.getPushEmpSize() == null : this.getPushEmpSize().equals(other.getPushEmpSize()))
            && (this.getPushInSize() == null ? other.getPushInSize() == null : this.getPushInSize().equals(other.getPushInSize()))
            && (this.getCreateTime() == null ? other.getCreateTime() == null : this.getCreateTime().equals(other.getCreateTime()));
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier scheme over the same thirteen values and in the same order
        // as equals, with null adding 0. With every value null, the result is 31 to the thirteenth
        // power, which silently wraps around in int arithmetic.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((getId() == null) ? 0 : getId().hashCode());
        result = prime * result + ((getBillCode() == null) ? 0 : getBillCode().hashCode());
        result = prime * result + ((getIsPushSharepoint() == null) ? 0 : getIsPushSharepoint().hashCode());
        result = prime * result + ((getIsPushMk() == null) ? 0 : getIsPushMk().hashCode());
        result = prime * result + ((getIsPushSap() == null) ? 0 : getIsPushSap().hashCode());
        result = prime * result + ((getIsPushEpm() == null) ? 0 : getIsPushEpm().hashCode());
        result = prime * result + ((getIsPushIn() == null) ? 0 : getIsPushIn().hashCode());
        result = prime * result + ((getPushSharpointSize() == null) ? 0 : getPushSharpointSize().hashCode());
        result = prime * result + ((getPushMkSize() == null) ? 0 : getPushMkSize().hashCode());
        result = prime * result + ((getPushSapSize() == null) ? 0 : getPushSapSize().hashCode());
        result = prime * result + ((getPushEmpSize() == null) ? 0 : getPushEmpSize().hashCode());
        result = prime * result + ((getPushInSize() == null) ? 0 : getPushInSize().hashCode());
        result = prime * result + ((getCreateTime() == null) ? 0 : getCreateTime().hashCode());
        return result;
    }

    /**
     * One constant per mapped column, in table order. Each carries the database column name, the
     * Java property name, the JDBC type name and a delimiting flag.
     */
    public enum Column {
        id("id", "id", "BIGINT", false),
        billCode("bill_code", "billCode", "VARCHAR", false),
        isPushSharepoint("is_push_sharepoint", "isPushSharepoint", "TINYINT", false),
        isPushMk("is_push_mk", "isPushMk", "TINYINT", false),
        isPushSap("is_push_sap", "isPushSap", "TINYINT", false),
        isPushEpm("is_push_epm", "isPushEpm", "TINYINT", false),
        isPushIn("is_push_in", "isPushIn", "TINYINT", false),
        pushSharpointSize("push_sharpoint_size", "pushSharpointSize", "INTEGER", false),
        pushMkSize("push_mk_size", "pushMkSize", "INTEGER", false),
        pushSapSize("push_sap_size", "pushSapSize", "INTEGER", false),
        pushEmpSize("push_emp_size", "pushEmpSize", "INTEGER", false),
        pushInSize("push_in_size", "pushInSize", "INTEGER", false),
        createTime("create_time", "createTime", "TIMESTAMP", false);

        /**
         * The quote characters are wrapped around the column name only when a constant's
         * delimiting flag is true.
         */
        private static final String BEGINNING_DELIMITER = "\"";

        private static final String ENDING_DELIMITER = "\"";

        private final String column;

        /**
         * Every constant passes false, so getEscapedColumnName currently returns the bare column
         * name for all of them.
         */
        private final boolean isColumnNameDelimited;

        private final String javaProperty;

        private final String jdbcType;

        /**
         * value() and getValue() both return the database column name, such as "push_mk_size" for
         * pushMkSize, not the Java property name.
         */
        public String value() {
            return this.column;
        }

        public String getValue() {
            return this.column;
        }

        public String getJavaProperty() {
            return this.javaProperty;
        }

        public String getJdbcType() {
            return this.jdbcType;
        }

        /**
         * The arguments run column, javaProperty, jdbcType, flag, which is not the order the
         * fields are declared in, so a new constant must follow this parameter order.
         */
        Column(String column, String javaProperty, String jdbcType, boolean isColumnNameDelimited) {
            this.column = column;
            this.javaProperty = javaProperty;
            this.jdbcType = jdbcType;
            this.isColumnNameDelimited = isColumnNameDelimited;
        }

        /**
         * Builds an ORDER BY fragment from the escaped name; for example, createTime.desc() gives
         * "create_time DESC".
         */
        public String desc() {
            return this.getEscapedColumnName() + " DESC";
        }

        public String asc() {
            return this.getEscapedColumnName() + " ASC";
        }

        /**
         * Copies all constants into a mutable list and removes every one that is passed, keeping
         * declaration order. Passing the same constant twice is harmless. excludes(id, createTime)
         * returns the eleven other columns, and a null or empty argument returns all thirteen.
         */
        public static Column[] excludes(Column ... excludes) {
            ArrayList<Column> columns = new ArrayList<>(Arrays.asList(Column.values()));
            if (excludes != null && excludes.length > 0) {
                columns.removeAll(new ArrayList<>(Arrays.asList(excludes)));
            }
            return columns.toArray(new Column[]{});
        }

        /**
         * values() hands back a new array on each call, so changing the returned array does not
         * affect the enum or later calls.
         */
        public static Column[] all() {
            return Column.values();
        }

        /**
         * Quotes the name only when isColumnNameDelimited is set, for example "\"bill_code\""
         * instead of "bill_code".
         */
        public String getEscapedColumnName() {
            if (this.isColumnNameDelimited) {
                return new StringBuilder().append(BEGINNING_DELIMITER).append(this.column).append(ENDING_DELIMITER).toString();
            } else {
                return this.column;
            }
        }

        /**
         * No table alias is prepended; the result is the same as getEscapedColumnName.
         */
        public String getAliasedEscapedColumnName() {
            return this.getEscapedColumnName();
        }
    }
}
