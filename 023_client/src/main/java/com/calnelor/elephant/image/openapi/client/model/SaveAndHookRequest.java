/*
 * Request body that saves or deletes a batch of invoices for one user, with Lombok-generated
 * accessors; the annotations declare the field rules, which take effect only when a validator runs
 * on the object.
 */
package com.calnelor.elephant.image.openapi.client.model;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Pattern;
import javax.validation.constraints.Size;

import lombok.Data;

import org.hibernate.validator.constraints.Length;
import org.hibernate.validator.constraints.NotBlank;

@Data
public class SaveAndHookRequest implements Serializable {

    @NotBlank(message = "【userCode】不能为空")
    @Length(max = 50, message = "【userCode】长度不能超过50")
    private String userCode;

    /**
     * The pattern must match the whole string, so only a single 0, 1, 2 or 3 passes; "01" or " 1"
     * fails.
     */
    @NotBlank(message = "【isPublic】不能为空")
    @Pattern(regexp = "(0|1|2|3)", message = "【isPublic】的值必须在 0/1/2/3 之间")
    private String isPublic;

    @NotBlank(message = "【source】不能为空")
    @Length(max = 50, message = "【source】长度不能超过50")
    private String source;

    /**
     * Optional: null passes, and only the length is capped.
     */
    @Length(max = 50, message = "【bizOrderNo】长度不能超过50")
    private String bizOrderNo;

    @NotNull(message = "【operationType】不能为空")
    private OperationType operationType;

    /**
     * Each invoice is a loose key-value map whose fields are not validated; a null list passes,
     * and 101 entries fail.
     */
    @Size(max = 100, message = "单次请求最大支持100张发票")
    private List<Map<String, Object>> invoices;

    public enum OperationType {
        SAVE,
        DELETE,
        ;
    }
}
