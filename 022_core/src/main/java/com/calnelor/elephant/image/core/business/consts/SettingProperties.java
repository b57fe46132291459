/*
 * Binds the setting.* properties through Spring and serves JSON schema text for each configuration
 * type. Each getter returns the bound value, or reads schema/<code>.json from the classpath when
 * that value is blank. The file is read again on every call because nothing is stored back into
 * the field. analysisEnum edits a UI setting document in place: any item whose type holds a # is
 * split into a plain type and an enum key. The values for that key are then looked up in the enums
 * JSON and attached to the item.
 */
package com.calnelor.elephant.image.core.business.consts;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.general.utils.GeneralUtil;
import com.calnelor.general.utils.PropsUtil;
import com.calnelor.general.utils.json.JsonUtil;

import java.util.List;
import java.util.Optional;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 配置枚举
 */
@Data
@ConfigurationProperties(prefix = "setting")
@Component
public class SettingProperties {

	public static final String RES_ROOT = "schema/";
	private static final String JSON_SUFFIX = ".json";
	private static final String PLACE = "#";
	/**
	 * 枚举
	 */
	private String enums;
	/**
	 * 菜单
	 */
	private String menu;
	/**
	 * 基础配置
	 */
	private String baseSchema;
	/**
	 * 图片水印配置
	 */
	private String waterSchema;

	/**
	 *  回单码配置
	 */
	private String recTicketCodeSchema;

	/**
	 *  封面回单配置
	 */
	private String coverTicketSchema;

	/**
	 * 删除未挂接小类配置
	 */
	private String delSubUnHookTicketSchema ;

	public String getBaseSchema() {
		if (StringUtils.isBlank(baseSchema)) {
			// For example, a blank setting.base-schema makes this read schema/config-base.json.
			return GeneralUtil.asString(PropsUtil.getResourceAsStream(RES_ROOT + ConfigTypeEnum.BASE.getValue() + JSON_SUFFIX));
		}
		return baseSchema;
	}

	public String getWaterSchema() {
		if (StringUtils.isBlank(waterSchema)) {
			return GeneralUtil.asString(PropsUtil.getResourceAsStream(RES_ROOT + ConfigTypeEnum.WATERMARK.getValue() + JSON_SUFFIX));
		}
		return waterSchema;
	}

	public String getRecTicketCodeSchema() {
		if (StringUtils.isBlank(recTicketCodeSchema)) {
			return GeneralUtil.asString(PropsUtil.getResourceAsStream(RES_ROOT + ConfigTypeEnum.REC_TICKET_CODE.getValue() + JSON_SUFFIX));
		}
		return recTicketCodeSchema;
	}

	public String getCoverTicketSchema() {
		if (StringUtils.isBlank(coverTicketSchema)) {
			return GeneralUtil.asString(PropsUtil.getResourceAsStream(RES_ROOT + ConfigTypeEnum.COVER_TICKET.getValue() + JSON_SUFFIX));
		}
		return coverTicketSchema;
	}

	public String getDelSubUnHookTicketSchema() {
		if (StringUtils.isBlank(delSubUnHookTicketSchema)) {
			return GeneralUtil.asString(PropsUtil.getResourceAsStream(RES_ROOT + ConfigTypeEnum.DEL_SUB_UNHOOK_TICKET.getValue() + JSON_SUFFIX));
		}
		return delSubUnHookTicketSchema;
	}

	public String getMenu() {
		if (StringUtils.isBlank(menu)) {
			return GeneralUtil.asString(PropsUtil.getResourceAsStream(RES_ROOT + ConfigTypeEnum.MENU.getValue() + JSON_SUFFIX));
		}
		return menu;
	}

	public String getEnums() {
		if (StringUtils.isBlank(enums)) {
			// No enum constant exists for this resource, so the name schema/enums.json is written
			// out here.
			return GeneralUtil.asString(PropsUtil.getResourceAsStream(RES_ROOT + "enums" + JSON_SUFFIX));
		}
		return enums;
	}

	/**
	 * 封装ui枚举数据
	 * @param jsonObject resource
	 */
	public void analysisEnum(JSONObject jsonObject) {
		// Expects a setting array whose elements are JSON objects, since each element is cast to
		// JSONObject below.
		JSONArray jsonArray = jsonObject.getJSONArray("setting");
		//获取配置项
		for (Object o : jsonArray) {
			JSONObject item = (JSONObject) o;
			String type = item.getString("type");
			//判断type是否是getEnum#xxx
			if (StringUtils.contains(type, PLACE)) {
				// For example, a type of select#payType becomes type select with enum key payType,
				// and any parts after a second # are dropped.
				String targetEnum = type.split(PLACE)[1];
				item.put("type", type.split(PLACE)[0]);
				JSONArray enums = getEnumValue(targetEnum);
				// When no enum has the key, the item keeps its shortened type but gets no
				// enumValues.
				if (null != enums) {
					item.put("enumValues", enums);
				}
			}
		}
		// The items were already changed in place, so this puts the same array back under setting.
		jsonObject.put("setting", jsonArray);
	}

	private JSONArray getEnumValue(String key) {
		//获取所有枚举
		List<JSONObject> enumArray = JsonUtil.parseArray(getEnums(), JSONObject.class);
		// If several enums share a key, only the first one in the array is used.
		Optional<JSONObject> selectedOptional = enumArray.stream().filter(e -> key.equals(e.getString("key"))).findFirst();
		return selectedOptional.map(jsonObject -> jsonObject.getJSONArray("values")).orElse(null);
	}
}
