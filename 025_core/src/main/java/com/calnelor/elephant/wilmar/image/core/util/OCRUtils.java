/*
 * Flattens the "extra" part of an OCR result into a new JSON object. It copies the page info
 * (angle, urlCut when present, pageNo, totalPage), then turns a corner-coordinate region into a
 * point plus width and height.
 */
package com.calnelor.elephant.wilmar.image.core.util;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

public class OCRUtils {


    public static JSONObject getRegions(JSONObject discern){

        JSONObject result = new JSONObject();

        JSONObject extra;

        // With no "extra" object the result is empty; with no "regions" below, only the page
        // fields are returned.
        if((extra = discern.getJSONObject("extra")) == null){
            return result;
        }

        // fastjson's getIntValue gives 0 for a missing key, so angle defaults to 0; when regions
        // exist, the region's own orientation overwrites it.
        int orientation = extra.getIntValue("orientation");
        result.put("angle",orientation);

        if(ValidatorUtil.isNotEmpty(extra.getString("urlCut"))){
            result.put("urlCut",extra.getString("urlCut"));
        }
        result.put("pageNo",extra.getString("pageNo"));
        result.put("totalPage",extra.getString("totalPage"));

        JSONObject regions;

        if((regions = extra.getJSONObject("regions")) == null){
            return result;
        }

       int x0 =  regions.getIntValue("x0");
       int y0 =  regions.getIntValue("y0");
       int x1 =  regions.getIntValue("x1");
       int y1 =  regions.getIntValue("y1");
       orientation =  regions.getIntValue("orientation");

        result.put("x_point",x0);
        result.put("y_point",y0);
        // Width and height are corner differences, e.g. x0=10, x1=110 gives width 100; a reversed
        // pair yields a negative value.
        result.put("width",x1-x0);
        result.put("height",y1-y0);
        result.put("angle",orientation);

        return result;

    }


}
