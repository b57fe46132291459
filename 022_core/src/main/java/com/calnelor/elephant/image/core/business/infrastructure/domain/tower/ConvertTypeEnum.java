/*
 * Defines the fixed set of document, image, media and PDF conversion types, each pairing an
 * integer code with a Chinese description of the source and target format or operation. Callers
 * turn an incoming numeric type back into a constant with fromCode, then read the code or
 * description through the getters.
 */
package com.calnelor.elephant.image.core.business.infrastructure.domain.tower;

import java.util.stream.Stream;

/***
 * 转换类型
 */
public enum ConvertTypeEnum {
    /**
     * Each constant's name is its code with an underscore in front. The codes skip values such as
     * 4 and 6, so ordinal() does not match the code and must not be used in its place.
     */
    _0(0, "文档格式到高清html的转换office高清预览"),
    _1(1, "文档格式到标清html的转换office标清预览"),
    _2(2, "文档格式到txt的转换"),
    _3(3, "文档格式到pdf的转换"),
    _5(5, "文档格式到png的转换"),
    _10(10, "pdf格式到png的转换"),
    _14(14, "pdf格式到标清html的转换Pdf标清预览"),
    _19(19, "压缩格式到html的转换支持压缩包格式:zip、rar、7z、gz、tar"),
    _20(20, "pdf格式到高清html的转换pdf高清预览"),
    _22(22, "两个word文档合并"),
    _23(23, "图片格式到html的转换支持图片格式:png,jpg,jpeg,gif,bmp,jfif,svg,tif,tiff等"),
    _24(24, "pdf格式到txt的转换"),
    _27(27, "获取office格式页码"),
    _28(28, "获取pdf格式页码"),
    _30(30, "文档格式到图片html的转换office图片预览"),
    _31(31, "pdf格式合并"),
    _32(32, "图片格式到pdf的换换"),
    _33(33, "文档格式到文档格式的转换"),
    _34(34, "pdf格式到pdf的转换"),
    _36(36, "pdf格式到word的转换"),
    _43(43, "文档格式到uof的转换"),
    _44(44, "图片格式到图片的转换"),
    _54(54, "获取word的所有书签信息"),
    _59(59, "pdf格式和word的合并"),
    _60(60, "图片格式和word的合并"),
    _61(61, "文档格式到安全html的转换office安全预览"),
    _64(64, "pdf经过ocr生成word"),
    _69(69, "office格式转长图支持jpg、png、bmp、tif、gif"),
    _71(71, "pdf删除页"),
    _72(72, "pdf图片提取"),
    _73(73, "pdf压缩"),
    _74(74, "pdf旋转"),
    _76(76, "pdf插入页"),
    _77(77, "pdf转长图支持jpg、png"),
    _78(78, "pdf解密"),
    _79(79, "pdf加密"),
    _80(80, "pdf到ppt的转换"),
    _81(81, "pdf到excel的转换"),
    _82(82, "pdf拆分"),
    _83(83, "图片经过ocr到txt的转换"),
    _85(85, "office格式图片提取"),
    _97(97, "epub到html的转换epub预览"),
    _98(98, "dae到html的转换dae预览"),
    _370(370, "indd到html的转换indd预览，支持格式indd"),
    _390(390, "psd到html的转换psd预览，支持格式psd"),
    _400(400, "ai到html的转换ai预览，支持格式ai"),
    _410(410, "cdr到html的转换cdr预览，支持格式cdr"),
    _450(450, "视频到html的转换视频格式预览，支持格式:mpeg、avi、mkv、mov、wmv、flv、rmvb、mpeg、mp4、3g2、3gp、3gpp、cavs等"),
    _660(660, "音频到html的转换音频格式预览，支持格式：mp3、wav、ogg、wma、acc、ac3、aif、aifc、aiff、m4a、au、flac等"),
    _680(680, "cad到html的转换cad格式预览，支持格式:dwg、dwt、dxf"),
    _990(990, "3d格式到html的转换3d格式预览，支持格式:stl、abc、3ds、fbx、x3d、ply、obj、dae"),
    ;

    /**
     * This is the key fromCode matches on. Every constant here has a distinct code, so at most one
     * constant matches.
     */
    private final int code; //转换类型
    private final String desc; // 转换类型简介
    ConvertTypeEnum(int code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    /**
     * Scans all constants in declaration order on every call. For example, fromCode(10) returns
     * _10, while an unlisted code such as 4 returns null rather than throwing, so callers must
     * check for null.
     */
    public static ConvertTypeEnum fromCode(int code) {
        return Stream.of(values()).filter(t -> t.code == code).findFirst().orElse(null);
    }


    public int getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }
}
