/*
 * Maps one row of all_electric_voucher to fields, with Lombok generating accessors. Because
 * callSuper is set, equals and hashCode take the superclass's fields into account. The Column enum
 * gives each column's name, Java property and JDBC type, so code can refer to columns by constant
 * instead of by literal.
 */
package com.calnelor.elephant.image.core.repository.model;

import com.calnelor.elephant.basecommon.annotation.TableInfo;
import lombok.Data;
import java.util.Date;
import lombok.EqualsAndHashCode;

/**
 * Row of table all_electric_voucher keyed by id: the preset files (OFD, PDF, XML, image) of a fully electronic invoice.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@TableInfo(tableName = "all_electric_voucher", keyName = "id", keyFieldName = "id")
public class AllElectricVoucherEntity extends com.calnelor.xplatdata.base.BaseEntity {
    private String invoiceNo;
    private String ofdUrl;
    /**
     * Each file kind pairs its URL with a Boolean preset flag stored in a BIT column. The image
     * has a URL but no flag.
     */
    private Boolean isOfdPreset;
    private String pdfUrl;
    private Boolean isPdfPreset;
    private String xmlUrl;
    private Boolean isXmlPreset;
    private String imgUrl;
    private Date createTime;

    /**
     * Adding a field needs a matching constant here by hand, because nothing ties the two
     * together. Id is listed here even though this class declares no id field.
     */
    public enum Column {
        id("id", "id", "BIGINT"),
        invoiceNo("invoice_no", "invoiceNo", "VARCHAR"),
        ofdUrl("ofd_url", "ofdUrl", "VARCHAR"),
        isOfdPreset("is_ofd_preset", "isOfdPreset", "BIT"),
        pdfUrl("pdf_url", "pdfUrl", "VARCHAR"),
        isPdfPreset("is_pdf_preset", "isPdfPreset", "BIT"),
        xmlUrl("xml_url", "xmlUrl", "VARCHAR"),
        isXmlPreset("is_xml_preset", "isXmlPreset", "BIT"),
        imgUrl("img_url", "imgUrl", "VARCHAR"),
        createTime("create_time", "createTime", "TIMESTAMP");

        private final String column;
        private final String javaProperty;
        private final String jdbcType;

        Column(String column, String javaProperty, String jdbcType) {
            this.column = column;
            this.javaProperty = javaProperty;
            this.jdbcType = jdbcType;
        }

        public String value() {
            return column;
        }

        public String getJavaProperty() {
            return javaProperty;
        }

        public String getJdbcType() {
            return jdbcType;
        }

        /**
         * Returns the column name wrapped in backtick characters, for example ofd_url comes back
         * as the quoted identifier of that column.
         */
        public String getEscapedColumnName() {
            return "`" + column + "`";
        }
    }
}
