package com.calnelor.elephant.image.openapi.client.model.hook;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * Outcome of hooking one invoice image to a bill.
 */
@Data
@AllArgsConstructor
public class Invoice implements Serializable {
    private String imageId;
    private String message;
}
