/*
 * Flags a ticket whose image file failed to transform, and turns the stored transform result code
 * into a message. check reads the ticket entity and the "imageFile" JSON object from the check
 * parameters. It returns PASS when either is missing, when the file is not both marked as
 * transformed and in status TransformStatus._3, or when no result code is stored. Otherwise it
 * maps the code through DisplayText, hands the user's display texts, the code, the params and the
 * default message to CheckDisplay.display, and wraps the outcome with the check-path type.
 */
package com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.ticket;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckContext;
import com.calnelor.elephant.image.core.business.application.calculate.check.CheckParams;
import com.calnelor.elephant.image.core.business.application.calculate.check.config.CheckConfigDTO;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckDisplay;
import com.calnelor.elephant.image.core.business.application.calculate.check.engine.registry.CheckResult;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.TransformStatus;
import com.calnelor.ultraman.app.imageservicesaas.metadata.dict.YesNo;
import com.calnelor.ultraman.app.imageservicesaas.metadata.meta.EntityMeta;

import java.util.Arrays;
import java.util.List;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * 文件转换结果校验
 */
@Slf4j
@Component
public class ImageFileTransformResultCheck extends TicketCheck {

  /**
   * Key for this check in the user and system config maps and in the check-path type lookup.
   */
  public static final String CHECK_CODE = "transform_result_check";

  @Override
  public String checkCode() {
    return CHECK_CODE;
  }

  @Override
  public String group() {
    return TicketGroupEnum.ERROR_CODE_NO.getCode();
  }

  @Override
  public int order() {
    return 1;
  }

  @Override
  public List<CheckResult> check(CheckContext checkContext) {

    CheckParams checkParams = checkContext.getCheckParams();
    // getOrDefault gives an empty config when no entry exists, so userConfig.getDisplayTexts()
    // below never runs on a null config.
    CheckConfigDTO userConfig =
        checkContext
            .getUserConfigMap()
            .getOrDefault(CHECK_CODE, new CheckConfigDTO());
    CheckConfigDTO systemConfig =
        checkContext
            .getSystemConfigMap()
            .getOrDefault(CHECK_CODE, new CheckConfigDTO());
    String type =
        checkContext.getCheckPath().type(CHECK_CODE, checkContext.getCheckParams());

    JSONObject ticket = checkParams.getEntity();
    if (ticket == null) {
      return PASS;
    }

    JSONObject imageFile = (JSONObject) checkParams.get("imageFile");
    if (imageFile == null) {
      return PASS;
    }

    // Both conditions must hold; StringUtils.equals treats an absent field as null, so a missing
    // flag or status makes isFailed false and the check passes.
    boolean isFailed =
        StringUtils.equals(
                    YesNo._1.code(),
                    imageFile.getString(EntityMeta.ImageFile.IS_TRANSFORM.code()))
                && StringUtils.equals(
                    imageFile.getString(EntityMeta.ImageFile.TRANSFORM_STATUS.code()),
                    TransformStatus._3.code());
    if (!isFailed) {
      return PASS;
    }

    String transformResult =
        imageFile.getString(EntityMeta.ImageFile.TRANSFORM_RESULT_CODE.code());
    if (StringUtils.isBlank(transformResult)) {
      return PASS;
    }
    // Unknown codes fall back to FILECV3001, so a result code such as "ABC" still yields the
    // generic conversion-failure message.
    DisplayText displayText = DisplayText.get(transformResult);
    String display =
        CheckDisplay.display(
            userConfig.getDisplayTexts(),
            displayText.getCode(),
            checkParams,
            displayText.getMessage());
    return result(type, display);
  }

  public enum DisplayText {
    FILECV3001("FILECV3001", "文件转换失败，请上传新的文件后重试！"),
    FILECV3002("FILECV3002", "文件下载失败，请确认该文件的下载地址内容！"),
    FILECV3003("FILECV3003", "文件上传失败，请稍后重新尝试！"),
    FILECV3004("FILECV3004", "文件可转换页数超限。单次上传不超过100张，PDF页面不超过100页。"),
    FILECV3005("FILECV3005", "加载文件失败，请联系客服处理！"),
    FILECV3006("FILECV3006", "加载文件失败，请上传新的文件后重试！"),
    FILECV3007("FILECV3007", "文件大小超限。文件总计在最大限额为30M。"),
    FILECV3008("FILECV3008", "该文件为不支持的文件上传类型，支持的文件类型为pdf。"),
    FILECV3009("FILECV3009", "该文件为不支持的Office转换类型，支持的Office类型为word/excel/ppt。"),
    FILECV3010("FILECV3010", "加载文件失败，请确定文件内容和格式！"),
    FILECV3011("FILECV3011", "Office文件过于复杂转换超时，请拆分该文件内容或上传新的文件后重试！"),
    FILECV3012("FILECV3012", "不支持的接口调用，请联系客服处理！"),
    FILECV3013("FILECV3013", "不再支持同步调用方式，请联系客服处理！"),
    ;

    private String code;
    private String message;

    /**
     * Linear scan over all constants; because the constant's code is the receiver of equals, a
     * null argument matches nothing and returns FILECV3001 instead of throwing.
     */
    public static DisplayText get(String code) {
      return Arrays.stream(DisplayText.values())
          .filter(d -> d.code.equals(code))
          .findFirst()
          .orElse(FILECV3001);
    }

    public String getCode() {
      return code;
    }

    public String getMessage() {
      return message;
    }

    DisplayText(String code, String message) {
      this.code = code;
      this.message = message;
    }
  }
}
