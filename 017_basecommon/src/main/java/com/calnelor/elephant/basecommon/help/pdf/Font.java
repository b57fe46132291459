/*
 * Resolves font paths for PDF work, preferring a file in the fixed system fonts directory when it
 * exists on disk and otherwise falling back to the same name under /template/. getSimhei serves
 * PdfUtil.createPdf; getSimsun serves PdfWaterMark.
 */
package com.calnelor.elephant.basecommon.help.pdf;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Font {
    private static final Logger log = LoggerFactory.getLogger(Font.class);
    private static final String FONT_NAME_SIMHEI = "simhei.ttf";
    private static final String FONT_NAME_SIMSUN = "simsun.ttc";
    private static final String DOCKER_IMAGE_PATH = "/usr/share/fonts/truetype/dejavu/";
    private static final String LOCAL_CLASSPATH_PATH = "/template/";

    public static String getSimhei() {
        File file = new File(DOCKER_IMAGE_PATH + FONT_NAME_SIMHEI);
        if (file.exists()) {
            log.info("SIMHEI docker exists {} {}", DOCKER_IMAGE_PATH, FONT_NAME_SIMHEI);
            return DOCKER_IMAGE_PATH + FONT_NAME_SIMHEI;
        }
        log.info("SIMHEI docker exists {},{}", DOCKER_IMAGE_PATH, FONT_NAME_SIMHEI);
        return LOCAL_CLASSPATH_PATH + FONT_NAME_SIMHEI;
    }

    public static String getSimsun() {
        String fontPath = LOCAL_CLASSPATH_PATH + FONT_NAME_SIMSUN;
        File file = new File(DOCKER_IMAGE_PATH + FONT_NAME_SIMSUN);
        if (file.exists()) {
            fontPath = DOCKER_IMAGE_PATH + FONT_NAME_SIMSUN;
        }
        if (log.isDebugEnabled()) {
            log.debug("simsun path {}", fontPath);
        }
        // The ",0" suffix is iText's way of picking the first face inside a .ttc collection, so
        // the value is passed straight to BaseFont.createFont.
        return fontPath + ",0";
    }
}
