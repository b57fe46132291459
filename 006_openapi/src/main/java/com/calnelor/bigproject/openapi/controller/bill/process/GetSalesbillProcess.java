/*
 * Looks up one sales bill by number and builds a JSON reply with the seller and purchaser
 * identifiers, the bill number and, when the bill has detail rows, a detail array holding each
 * row's purchasing document number and currency. check rejects a blank number before process
 * queries BillService for the header and SalesBillDetailsService for the rows. A missing bill or a
 * voided one yields a failed response instead of data.
 */
package com.calnelor.bigproject.openapi.controller.bill.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.bigproject.in.core.domain.bill.BillService;
import com.calnelor.bigproject.in.core.domain.salesbilldetails.SalesBillDetailsService;
import com.calnelor.bigproject.in.core.enums.bill.SalesbillTypeEnum;
import com.calnelor.bigproject.in.core.enums.bill.StatusEnum;
import com.calnelor.bigproject.in.core.repository.model.SalesBillDetailsEntity;
import com.calnelor.bigproject.in.core.repository.model.SalesbillEntity;
import com.calnelor.bigproject.openapi.client.model.GetSalesbillRequest;
import com.calnelor.elephant.basecommon.process.AbstractApiProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;

import java.util.List;

import javax.validation.ValidationException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GetSalesbillProcess extends AbstractApiProcess<GetSalesbillRequest, JSONObject> {
    @Autowired
    private BillService billService;

    @Autowired
    private SalesBillDetailsService salesBillDetailsService;

    @Override
    protected void check(GetSalesbillRequest request) throws ValidationException {
        super.check(request);
        if (ValidatorUtil.isEmpty(request.getSalesbillNo())) {
            throw new ValidationException("单据编号【salesbillNo】不能为空");
        }
    }

    @Override
    protected CommonResponse<JSONObject> process(GetSalesbillRequest request) throws RuntimeException {
        // The header lookup comes first; the detail query runs only when a header exists and is
        // not voided.
        SalesbillEntity salesbillEntity = billService.selectSalesbillBySalesbillNo(request.getSalesbillNo());
        if (ValidatorUtil.isNotEmpty(salesbillEntity)) {
            // Status is tested for emptiness before the comparison, so a bill with no status is
            // treated as active and returned.
            if (ValidatorUtil.isNotEmpty(salesbillEntity.getStatus()) && StatusEnum.ALREADY_VOIDED.getCode() == salesbillEntity.getStatus()) {
                return CommonResponse.failed(("该单据已作废,单据号:" + request.getSalesbillNo()));
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("sellerTaxNo", salesbillEntity.getSellerTaxNo());
                jsonObject.put("sellerNo", salesbillEntity.getSellerNo());
                jsonObject.put("purchaserTaxNo", salesbillEntity.getPurchaserTaxNo());
                jsonObject.put("purchaserNo", salesbillEntity.getPurchaserNo());
                jsonObject.put("salesbillNo", salesbillEntity.getSalesbillNo());


                // Rows are fetched by the same request number that was used for the header.
                List<SalesBillDetailsEntity> salesBillDetailsEntityList = salesBillDetailsService.getSalesBillDetailsToSalesBillNo(request.getSalesbillNo());
                // When there are no rows the reply has no detail key at all, rather than an empty
                // array.
                if (ValidatorUtil.isNotEmpty(salesBillDetailsEntityList)) {
                    JSONArray jsonArray = new JSONArray();
                    salesBillDetailsEntityList.forEach(salesBillDetailsEntity -> {
                        JSONObject billDetails = new JSONObject();
                        billDetails.put("purchasingDocumentNumber", salesBillDetailsEntity.getPurchasingDocumentNumber());
                        // 判断SalesbillType单据类型 已开票取结算币种;否则取采购币种currencyKey
                        String currentyKey = SalesbillTypeEnum.ALREADY_INVOICED.getCode().equals(salesbillEntity.getSalesbillType()) ? salesBillDetailsEntity.getSettlementCurrency() : salesBillDetailsEntity.getCurrencyKey();
                        billDetails.put("currencyKey", currentyKey);
                        jsonArray.add(billDetails);
                    });
                    jsonObject.put("detail", jsonArray);
                }
                return CommonResponse.ok("查询成功 ", jsonObject);
            }
        } else {
            // An unknown number returns a failed response rather than throwing.
            return CommonResponse.failed("根据单据号未查询到信息 , 单据号: " + request.getSalesbillNo());
        }

    }
}
