/*
 * Result of a file operation, holding only the file's URL.
 */
package com.calnelor.elephant.wilmar.image.core.expand.bean;

import lombok.Data;

@Data
public class FileResult {
    private String fileUrl;
}
