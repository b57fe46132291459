package com.calnelor.elephant.image.core.business.infrastructure.domain;

/** The entity platform's form settings, as the SDK reads them. */
public class UltForm extends com.calnelor.ultraman.oqsengine.pojo.dto.UltForm {
}
