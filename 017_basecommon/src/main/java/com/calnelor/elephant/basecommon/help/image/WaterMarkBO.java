/*
 * Carries one watermark request: the source as either a URL or an open stream, the mark text, and
 * optional font type, font size and rotation degree. Each constructor sets exactly one source;
 * @Data generates the accessors.
 */
package com.calnelor.elephant.basecommon.help.image;

import java.io.InputStream;

import lombok.Data;

@Data
public class WaterMarkBO {

  private String fileUrl;

  private InputStream inputStream;

  private String markContent;

  private String fontType;

  private Integer fontSize;

  /**
   * 水印在pdf页面中显示的倾斜角度
   */
  private Integer degree;

  public WaterMarkBO(String fileUrl, String markContent, String fontType, Integer fontSize, Integer degree) {
    this.fileUrl = fileUrl;
    this.markContent = markContent;
    this.fontType = fontType;
    this.fontSize = fontSize;
    this.degree = degree;
  }

  public WaterMarkBO(InputStream inputStream, String markContent, String fontType, Integer fontSize, Integer degree) {
    this.inputStream = inputStream;
    this.markContent = markContent;
    this.fontType = fontType;
    this.fontSize = fontSize;
    this.degree = degree;
  }
}
