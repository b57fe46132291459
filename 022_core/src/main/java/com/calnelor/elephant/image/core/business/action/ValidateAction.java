/*
 * Validates lists of train tickets, itineraries, bus tickets and payment documents against
 * business object metadata, sorting each item into a success or failure list. Each typed action
 * passes its list and a metadata code to the generic validate method. That method loads the entity
 * class once, converts every item with toOQSMap and hands it to the facade for checking. Any
 * exception moves the item, with the exception message, into the failure list.
 */
package com.calnelor.elephant.image.core.business.action;

import com.calnelor.imagesaas.entity.InvoiceBus;
import com.calnelor.imagesaas.entity.InvoicePlane;
import com.calnelor.imagesaas.entity.InvoiceTrain;
import com.calnelor.imagesaas.entity.WithholdRemitPayment;
import com.calnelor.imagesaas.metadata.EntityMeta;
import com.calnelor.ultraman.action.annotation.Action;
import com.calnelor.ultraman.bocp.gen.obj.MetadataConvertable;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.sdk.business.meta.service.BusinessFacade;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * 校验动作
 */
@Component
public class ValidateAction {

    @Autowired
    private BusinessFacade businessFacade;

    @Action(code = "validateInvoiceTrain", name = "校验火车票")
    public Result<ResultData<InvoiceTrain>> validateInvoiceTrain(List<InvoiceTrain> entityList) {
        return validate(entityList, EntityMeta.InvoiceTrain.code());
    }

    @Action(code = "validateInvoicePlane", name = "校验行程单")
    public Result<ResultData<InvoicePlane>> validateInvoicePlane(List<InvoicePlane> entityList) {
        return validate(entityList, EntityMeta.InvoicePlane.code());
    }

    @Action(code = "validateInvoiceBus", name = "校验客运票")
    public Result<ResultData<InvoiceBus>> validateInvoiceBus(List<InvoiceBus> entityList) {
        return validate(entityList, EntityMeta.InvoiceBus.code());
    }

    @Action(code = "validateWithholdRemitPayment", name = "校验缴款书")
    public Result<ResultData<WithholdRemitPayment>> validateWithholdRemitPayment(
            List<WithholdRemitPayment> entityList) {
        return validate(entityList, EntityMeta.WithholdRemitPayment.code());
    }

    /**
     * Items keep their input order within each list; for example, with three items where only the
     * second throws, successList holds the first and third and failList holds the second.
     */
    public <T extends MetadataConvertable> Result<ResultData<T>> validate(List<T> source, String boCode) {

        Result<ResultData<T>> result = new Result<>();
        // A null or empty list returns a Result with both lists empty, without loading the entity
        // class.
        if (CollectionUtils.isEmpty(source)) {
            return result;
        }
        // Loaded once before the loop so every item is checked against the same entity class.
        IEntityClass entityClass = businessFacade.load(boCode);
        source.forEach(s -> {
            ResultData<T> resultData = new ResultData<>();
            resultData.setData(s);

            try {
                businessFacade.validate(entityClass, s.toOQSMap());
                result.getSuccessList().add(resultData);
            } catch (Exception e) {
                resultData.setExt__error__(e.getMessage());
                result.getFailList().add(resultData);
            }

        });
        return result;
    }

    /**
     * The lists start out empty and non-null, so validate can add to them directly.
     */
    @lombok.Data
    public static class Result<T> {

        private List<T> successList = new ArrayList<>();
        private List<T> failList = new ArrayList<>();
    }

    @lombok.Data
    public static class ResultData<T> {

        private T data;
        /**
         * Holds the exception message for failed items and stays null for successful ones.
         */
        private String ext__error__;
    }
}
