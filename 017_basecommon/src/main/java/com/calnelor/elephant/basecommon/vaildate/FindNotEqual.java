/*
 * Turns a comma-separated text file into a JSON array of records and writes it out. The main
 * method reads each input line, starts a record from the fixed template that initJSON parses, and
 * overwrites four fields from the line's values. It then prints the finished array and writes it
 * as one string to the result file.
 */
package com.calnelor.elephant.basecommon.vaildate;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

public class FindNotEqual {


    /**
     * Input path. Each line must hold at least three comma-separated fields.
     */
    private final static String f1 = "f:f1.txt";
    private final static String f3 = "f:result.txt";


    public static void main(String[] args) throws Exception {


        File file = new File(f1);
        BufferedReader br = null;
        BufferedWriter rbw = null;
        br = new BufferedReader(new FileReader(file));
        rbw = new BufferedWriter(new FileWriter(f3));

        String line = null;
        JSONArray jsonArray = new JSONArray();

        // each input line: mapping id, item fields, meta field
        while ((line = br.readLine()) != null) {
            // String.split drops trailing empty strings, so "7,a," yields only two parts and
            // strings[2] throws ArrayIndexOutOfBoundsException. Fields past the third are ignored.
            String[] strings = line.split(",");
            // The template is parsed again for every line, so each row gets its own object and
            // puts here never change other rows.
            JSONObject jsonObject = initJSON();
            jsonObject.put("config_data_mapping_item_fields",strings[1]);
            jsonObject.put("meta_field",strings[2]);
            jsonObject.put("config_data_mapping_id",strings[0]);
            // The first field is stored under two keys, so both always hold the same id.
            jsonObject.put("configDataMappingItem.id",strings[0]);
            jsonArray.add(jsonObject);
        }


        System.out.println(jsonArray.toJSONString());
        // The array is written once, after the whole file is read; an empty input writes "[]".
        // close() flushes the buffered text to disk.
        rbw.write(jsonArray.toJSONString());
        rbw.close();
        br.close();


    }

    public static JSONObject initJSON(){
        // Every row starts with these template fields, and tenant_code is parsed as JSON null.
        String s ="    {\n" +
                "        \"tenant_id\":\"1181468218792591360\",\n" +
                "        \"create_user_id\":\"1181469417994280960\",\n" +
                "        \"create_time\":\"1587974121533\",\n" +
                "        \"create_user_name\":\"张三\",\n" +
                "        \"default_value\":\"接口添加结构字段\",\n" +
                "        \"update_user_name\":\"超级管理员\",\n" +
                "        \"update_time\":\"1588743840531\",\n" +
                "        \"update_user_id\":\"1181468218888904704\",\n" +
                "        \"id\":\"6660446209863319553\",\n" +
                "        \"delete_flag\":\"1\",\n" +
                "        \"tenant_code\":null\n" +
                "    }\n";
        return JSONObject.parseObject(s);
    }
}
