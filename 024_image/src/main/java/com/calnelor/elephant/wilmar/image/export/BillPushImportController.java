/*
 * Imports a spreadsheet of bills to push again and serves the matching blank template. The import
 * endpoint checks the logged-in user and the upload, parses the first sheet through
 * BillPushImportListener, and splits the kept rows into batches. It sends each batch to a RabbitMQ
 * direct exchange with the operate types and the user's tenant, id and name. It replies right
 * away, so the push result comes later from whatever consumes the queue. The download endpoint
 * streams a bundled template file.
 */
package com.calnelor.elephant.wilmar.image.export;

import com.alibaba.excel.EasyExcel;
import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.rabbitmq.RabbitmqUtils;
import com.calnelor.elephant.wilmar.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.wilmar.image.controller.BaseController;
import com.calnelor.elephant.wilmar.image.core.repository.model.BillPushEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.StreamUtils;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@ApiV1Image
public class BillPushImportController extends BaseController {

    private final Logger logger = LoggerFactory.getLogger(getClass());

    /**
     * Row limit per upload, handed to the listener; it is 10000 when the property is not set.
     */
    @Value("${bill.maxUploadCount:10000}")
    private Integer maxUploadCount;

    /**
     * Rows per queue message, which also sets how many messages one import sends.
     */
    private Integer batchCount = 100;

    @Autowired
    private RabbitmqUtils rabbitmqUtils;

    @PostMapping(value = "/baseBill/billPushImport")
    @ResponseBody
    public CommonResponse<String> billPushImport (@RequestParam(value = "file") MultipartFile file ,
                                                  @RequestParam(value = "operateType",required = false) List<String> operateType) throws IOException {
        IAuthorizedUser authorizedUser;
        // The user is required because every batch message carries the tenant id and the user's id
        // and name.
        if (null == (authorizedUser = UserInfoHolder.get())) {
            throw new ElephantException("获取用户信息为空，请重新登陆");
        }
        String fileName = file.getOriginalFilename();
        Long fileSize = file.getSize();
        if (file == null || StringUtils.isBlank(fileName) || fileSize==0){
            return CommonResponse.failed("导入文件不能为空！");
        }
        // The suffix starts at the last dot, so "bills.v2.xlsx" gives ".xlsx". A name without a
        // dot gives an empty suffix and is rejected.
        int dotIndex = fileName.lastIndexOf(".");
        String suffixName = dotIndex < 0 ? "" : fileName.substring(dotIndex);
        List<String> fileSuffixList = new ArrayList<>(Arrays.asList(".xls", ".xlsx"));
        // The match is exact and case-sensitive, so ".XLSX" fails this check.
        if(StringUtils.isBlank(suffixName) || !fileSuffixList.contains(suffixName)){
            return CommonResponse.failed("文件后缀不满足【xls、xlsx】格式要求！");
        }
        // A new listener for each request keeps one upload's rows separate from another's.
        BillPushImportListener listener = new BillPushImportListener(maxUploadCount);
        // An exception thrown by the listener, such as the row limit, ends the read here, so no
        // batch is sent for that file.
        EasyExcel.read(file.getInputStream(), BillPushEntity.class,listener).sheet().doRead();
        List<BillPushEntity> billPushEntityList = listener.getList();
        logger.info("billPushImport size:{}",billPushEntityList.size());
        // number of batches, rounded up
        int limit = (billPushEntityList.size() + batchCount - 1) / batchCount;
        Stream.iterate(0, n -> n + 1).limit(limit).forEach(batchIndex -> {
            // Batch n skips n * batchCount rows. With 250 rows, batch 2 skips 200 and takes the
            // last 50.
            List<BillPushEntity> billNoList = billPushEntityList.stream().skip(batchIndex * batchCount).limit(batchCount).collect(Collectors.toList());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("billNoList",billNoList);
            jsonObject.put("operateType",operateType);
            jsonObject.put("tenantId",authorizedUser.getTenantId());
            jsonObject.put("operationUserId",authorizedUser.getId());
            jsonObject.put("operationUserName",authorizedUser.getUsername());
            // Each batch goes out as its own message, so a failure partway through leaves earlier
            // batches already sent.
            rabbitmqUtils.sendByDirectExchange("billBatchReuploadQueue",jsonObject);
        });
        return CommonResponse.ok("文件导入成功，单据推送最终结果请稍后查看！");
    }

    @RequestMapping(value = "/baseBill/downloadExcel")
    public  ResponseEntity<byte[]> download(){
        // The template is read from the classpath on every call.
        InputStream in = this.getClass().getResourceAsStream("/config/bill-push-template.xlsx");
        try {
            byte[] data = StreamUtils.copyToByteArray(in);
            // The Chinese file name is percent-encoded as UTF-8 so it can go into the header.
            String filename = URLEncoder.encode("单据批量重推导入模板","UTF-8");
            // The same encoded name is used for both filename and filename*.
            return ResponseEntity.ok().header(HttpHeaders.CONTENT_DISPOSITION,String.format("attachment;filename=%s.xlsx;filename*=%s.xlsx",filename,filename))
                    .contentType(MediaType.APPLICATION_OCTET_STREAM)
                    .contentLength(data.length)
                    .body(data);
        } catch (IOException e) {
            // An I/O failure while reading the template becomes a generic ElephantException.
            throw new ElephantException("系统异常");
        }
    }
}
