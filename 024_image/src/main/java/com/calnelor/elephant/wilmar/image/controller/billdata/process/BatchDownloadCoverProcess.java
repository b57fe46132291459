/*
 * Generates invoice cover-list PDFs for a batch of bills in the background and delivers them to
 * the requesting user as one zip. process captures the current user, builds a per-user,
 * timestamped working folder path and hands processDownloadTask to imageThreadPool, returning at
 * once. For each eligible bill, prepareDataAndGenerateCoverPdf loads its ticket rows, pages them
 * with calcPageCount and preparePerPageTicketData, renders the Freemarker template to PDF, and the
 * bill is then marked printed. The folder is then zipped and uploaded through saveFile. The user
 * gets a notification with a link on success or with the error text on failure, and the folder and
 * zip are removed afterwards.
 */
package com.calnelor.elephant.wilmar.image.controller.billdata.process;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.calnelor.elephant.basecommon.enums.common.YesOrNoEnum;
import com.calnelor.elephant.basecommon.exception.ElephantException;
import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.DateHelp;
import com.calnelor.elephant.basecommon.help.FileUtils;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.ZipUtils;
import com.calnelor.elephant.basecommon.help.pdf.BarCodeUtil;
import com.calnelor.elephant.basecommon.help.pdf.FreemarkerUtil;
import com.calnelor.elephant.basecommon.help.pdf.PdfUtil;
import com.calnelor.elephant.basecommon.openapi.OpenapiWilmarUtils;
import com.calnelor.elephant.basecommon.openapi.settings.OpenapiWilmarSettings;
import com.calnelor.elephant.basecommon.process.AbstractProcess;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.system.paas.NotificationUtils;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.wilmar.image.client.model.BatchDownloadCoverRequest;
import com.calnelor.elephant.wilmar.image.client.model.ModifyIsPrintedRequest;
import com.calnelor.elephant.wilmar.image.controller.image.process.ModifyIsPrintedProcess;
import com.calnelor.elephant.wilmar.image.core.domain.bill.BaseBillService;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.elephant.wilmar.image.core.expand.BillImageTicketService;
import com.calnelor.elephant.wilmar.image.core.repository.model.BaseBillEntity;
import com.calnelor.elephant.wilmar.image.core.repository.model.ImageEntity;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;

import javax.validation.ValidationException;

import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.FileCopyUtils;
import org.springframework.util.StreamUtils;

/**
 * 批次清单下载
 */
@Service
public class BatchDownloadCoverProcess extends AbstractProcess<BatchDownloadCoverRequest, Boolean> {

    @Autowired
    private ImageService imageService;

    @Autowired
    private BaseBillService baseBillService;

    @Autowired
    private FileManager fileManager;


    /**
     * Root for working folders; each run writes under root + userId + "/" + fileName, so runs of
     * different users, and runs at different timestamps, use separate folders.
     */
    @Value("${image.downloadImagePath:/downloadimage/}")
    private String downloadImagePath;
    /**
     * The zip is written beside the working folder as folder path + this suffix, and the uploaded
     * file name also ends with it.
     */
    private String ZIP_SUFFIX =".zip";
    private String FILE_NAME_PREFIX ="批次清单下载";

    @Autowired
    private OpenapiWilmarUtils openapiWilmarUtils;

    @Autowired
    private OpenapiWilmarSettings openapiWilmarSettings;

    @Autowired
    private NotificationUtils notificationUtils;

    @Autowired
    private ModifyIsPrintedProcess modifyIsPrintedProcess;

    @Autowired
    private FreemarkerUtil freemarkerUtil;

    @Autowired
    private PdfUtil pdfUtil;

    @Autowired
    private BillImageTicketService billImageTicketService;

    private String PDF_SUFFIX = ".pdf";

    /**
     * The first cover page holds 35 ticket rows; calcPageCount and preparePerPageTicketData both
     * page by it.
     */
    private int firstPageSize = 35;

    /**
     * Each page after the first holds 40 ticket rows.
     */
    private int otherPageSize = 40;

    /**
     * Pool that runs the whole download task, so the HTTP call returns before any PDF is built.
     */
    @Autowired
    private ExecutorService imageThreadPool;

    @Override
    protected void check(BatchDownloadCoverRequest request) throws ValidationException {
        super.check(request);
        // Only the bill code list is validated here; the eligibility of each bill is decided
        // later, inside the task.
        checkEmpty(request.getBillCodes(),"单据号不能为空");
    }

    @Override
    protected CommonResponse<Boolean> process(BatchDownloadCoverRequest request) throws RuntimeException {
        // The user is read on the request thread because the task below runs on a pool thread,
        // which gets it by capture.
        IAuthorizedUser authorizedUser= UserInfoHolder.get();
        if(null==authorizedUser){
            throw new ValidationException("获取用户信息为空，请重新登陆");
        }
        // The same name is used for the working folder, the zip file and the link text in the
        // notification.
        String fileName = FILE_NAME_PREFIX+DateHelp.getTimeShortStr(new Date());
        String targetFolderPath = downloadImagePath+authorizedUser.getId()+"/"+fileName;
        CompletableFuture.runAsync(() -> {
            // Puts the captured user into UserInfoHolder on the pool thread, so code called from
            // the task, such as modifyIsPrintedProcess, can read it there.
            UserInfoHolder.put(authorizedUser);
            try {
                processDownloadTask(request,authorizedUser,targetFolderPath,fileName);
            } catch (Exception e) {
                logger.error("批次清单下载失败",e);
                // Any failure escaping the task, such as a PDF render or merge error, lands here;
                // partial output is removed and the user is notified with the message.
                try {
                    org.apache.commons.io.FileUtils.deleteDirectory(new File(targetFolderPath));
                    new File(targetFolderPath+ZIP_SUFFIX).delete();
                } catch (Exception ex) {
                    logger.error(ex.getMessage(),ex);
                }
                notificationUtils.sendSingleMessage(authorizedUser.getTenantId(), Arrays.asList(authorizedUser.getId()),FILE_NAME_PREFIX,"批次清单下载失败，失败原因："+ e.getMessage());
            }
        },imageThreadPool);
        // This response only confirms submission; the real result reaches the user later, as a
        // notification.
        return CommonResponse.ok("批次清单下载中，请稍后在消息中心查看");
    }

    private void prepareDataAndGenerateCoverPdf(BaseBillEntity billEntity,String targetFolderPath){
        // Ticket rows for the bill; their count fills "count" and sets the page count.
        List<Map<String,Object>> mapList = billImageTicketService.selectTicketListByInvoiceCover(billEntity.getTenantId(),billEntity.getBillCode());
        Map<String,Object> billMap = Maps.newHashMap();
        billMap.put("billCode",billEntity.getBillCode());
        billMap.put("serialNumber",billEntity.getSerialNumber());
        billMap.put("purchaserName",billEntity.getPurchaserName());
        billMap.put("purchaserNo",billEntity.getPurchaserNo());
        billMap.put("scanUserName",billEntity.getScanUserName());
        billMap.put("scanTime", DateHelp.getTimeNormalStr(billEntity.getScanCreateTime()));
        // The barcode is made from the serial number, which processDownloadTask has already
        // checked is not empty.
        billMap.put("imageBase64",BarCodeUtil.getCode(billEntity.getSerialNumber()));
        billMap.put("count",mapList.size());
        Integer pageCount = calcPageCount(mapList.size());
        billMap.put("pageCount",pageCount);
        // Example: 100 tickets give 3 pages holding 35, 40 and 25 rows, the last padded with 15
        // empty maps so each page has a fixed row count.
        billMap.put("pageTicketList",preparePerPageTicketData(pageCount,mapList));
        String serialNumber =billEntity.getSerialNumber();
        Integer count = 1; //输出的清单份数
        // Serial numbers starting with INA or IBK get two copies of the same cover, merged into
        // one PDF; others get one.
        if(serialNumber.startsWith("INA") || serialNumber.startsWith("IBK")){
            count = 2;
        }
        File targetFolder = new File(targetFolderPath);
        // Created here rather than in processDownloadTask, so the folder only appears once at
        // least one bill gets this far.
        if(!targetFolder.exists()){
            targetFolder.mkdirs();
        }
        // Whatever the copy count, each bill ends as a single billCode.pdf, so the zip holds one
        // file per processed bill.
        String targetPdfPath = targetFolderPath+"/"+billEntity.getBillCode()+PDF_SUFFIX;
        if(count==1){
            generateCoverPdf(billMap,mapList,targetPdfPath);
        }else if(count>1){
            // Both copies are rendered from the same billMap to temporary -1 and -2 files, then
            // merged into targetPdfPath.
            String firstPdfPath = targetFolderPath+"/"+billEntity.getBillCode()+"-1"+PDF_SUFFIX;
            String secondPdfPath = targetFolderPath+"/"+billEntity.getBillCode()+"-2"+PDF_SUFFIX;
            generateCoverPdf(billMap,mapList,firstPdfPath);
            generateCoverPdf(billMap,mapList,secondPdfPath);
            mergeAndDeletePdf(firstPdfPath,secondPdfPath,targetPdfPath);
        }

    }

    /**
     * Returns 1 for up to 35 rows (including 0); above that, 1 plus the number of 40-row pages
     * needed. Example: 100 gives ceil((100-35)/40) = ceil(1.625) = 2, plus 1 = 3.
     */
    public Integer calcPageCount(Integer size){
        Integer pageCount =1;
        if(size>firstPageSize){
            Double count = Math.ceil(new Double(size-35)/new Double(otherPageSize));
            pageCount = count.intValue()+1;
        }
        return pageCount;
    }

    /**
     * 每页数据按35和40分页 不足补充空数据
     * @param pageCount
     * @param ticketList
     * @return
     */
    public List<List<Map<String,Object>>> preparePerPageTicketData(Integer pageCount,List<Map<String,Object>> ticketList){
        // An empty or missing list gives one page made only of padding rows.
        if(ValidatorUtil.isEmpty(ticketList)){
            ticketList = new ArrayList<>();
        }
        List<List<Map<String,Object>>> pageList =new ArrayList<>();
        for(int i=0; i<pageCount; i++){
            int start =0;
            int end =firstPageSize;
            int pageSize =firstPageSize;
            if(i>0){
                // Page i (i ≥ 1) starts after the first page's 35 rows plus (i-1) full 40-row
                // pages; example: page 2 starts at row 75.
                start =firstPageSize+(i-1)*otherPageSize;
                end =start+otherPageSize;
                pageSize= otherPageSize;
            }
            // Clipped to the list size, so the last page takes only the remaining rows.
            if(end >ticketList.size()){
                end = ticketList.size();
            }
            // Copied into a new list because subList is a view of ticketList, and padding it would
            // insert rows into the source list.
            List<Map<String,Object>> dataList = new ArrayList<>(ticketList.subList(start,end));
            int realPageSize =dataList.size();
            if(realPageSize<pageSize){
                addExtraCompleteData(dataList,pageSize-realPageSize);
            }
            pageList.add(dataList);
        }
        return pageList;
    }

    /**
     * Appends addSize empty maps; the template gets blank rows for them.
     */
    public void addExtraCompleteData(List<Map<String,Object>> dataList,int addSize){
        for(int i=0; i<addSize; i++){
            Map<String,Object> map = new HashMap<>();
            dataList.add(map);
        }
    }

    /**
     * The temporary -1 and -2 files are deleted after a successful merge. If the merge fails, the
     * failure is logged and thrown, so the bill is not marked printed.
     */
    private void mergeAndDeletePdf(String firstPdfPath,String secondPdfPath,String targetPdfPath){
        PDFMergerUtility mergePdf = new PDFMergerUtility();
        try {
            mergePdf.addSource(firstPdfPath);
            mergePdf.addSource(secondPdfPath);
            mergePdf.setDestinationFileName(targetPdfPath);
            // Main-memory-only setting keeps the merge buffers in the heap, with no temporary
            // files.
            mergePdf.mergeDocuments(MemoryUsageSetting.setupMainMemoryOnly());
        } catch (Exception e) {
            logger.error(e.getMessage(),e);
            throw new ElephantException("合并发票清单异常："+e.getMessage());
        }
        // Reached only if the merge did not throw; then the two temporary copies are removed and
        // only targetPdfPath remains.
        File firstPdf = new File(firstPdfPath);
        File secondPdf = new File(secondPdfPath);
        if(firstPdf.exists()){
            firstPdf.delete();
        }
        if(secondPdf.exists()){
            secondPdf.delete();
        }

    }

    /**
     * Render failures are logged and thrown, so a bill is not marked printed without a PDF in
     * the zip.
     */
    private void generateCoverPdf(Map<String,Object> billMap, List<Map<String,Object>> ticketList, String targetPdfPath){
        Map<String,Object> map =Maps.newHashMap();
        map.put("bill",billMap);
        // The template gets both the paged rows inside "bill" (pageTicketList) and the full
        // unpadded list as "ticket".
        map.put("ticket",ticketList);
        long startTime = System.currentTimeMillis();
        // Render time and PDF-conversion time are logged apart.
        String  htmlFile = freemarkerUtil.printString("downloadInvoiceCover.ftl", map);
        long htmlTime = System.currentTimeMillis();
        logger.info("获取发票清单ftl模板文件耗时：{}",htmlTime-startTime);

        try {
            ByteArrayOutputStream pdfStream = pdfUtil.createPdf(htmlFile);
            long pdfTime = System.currentTimeMillis();
            logger.info("获取发票清单pdf输出流耗时：{}",pdfTime-htmlTime);
            ByteArrayInputStream input = new ByteArrayInputStream(pdfStream.toByteArray());
            // The HTML-to-PDF bytes are loaded with PDFBox and saved to the target path on disk.
            PDDocument doc = PDDocument.load(input);
            doc.save(targetPdfPath);
            if (doc != null) {
                doc.close();
            }

        } catch (Exception e) {
            logger.error("生成发票清单图片异常：{}",e.getMessage());
            throw new ElephantException("生成发票清单图片异常："+e.getMessage());
        }

    }

    /**
     * Runs on the pool thread. Bills are processed one at a time; a bill is skipped silently if
     * not found, if its type is neither purchaseBill nor bankBill, or if its serial number is
     * empty, and skipped bills get no PDF and are not marked printed.
     */
    private void processDownloadTask(BatchDownloadCoverRequest request,IAuthorizedUser authorizedUser,String targetFolderPath,String fileName){
        Long tenantId = authorizedUser.getTenantId();
        Long userId = authorizedUser.getId();
        // The notification body is an HTML link whose href is the uploaded file address and whose
        // text is fileName.
        String contentTemplate = "<a href=\"%s\">%s</a>";
        request.getBillCodes().forEach(billCode-> {
            BaseBillEntity baseBillEntity = baseBillService.selectBaseBillByCode(tenantId, billCode);
            if(baseBillEntity == null){
                return;
            }
            String billTypeCode = baseBillEntity.getBillTypeCode();
            if (!"purchaseBill".equals(billTypeCode) && !"bankBill".equals(billTypeCode)) {
                return;
            }
            if (ValidatorUtil.isEmpty(baseBillEntity.getSerialNumber())) {
                return;
            }
            // Marked printed only after its PDF exists, since any render or merge error thrown
            // here leaves the lambda before the update.
            prepareDataAndGenerateCoverPdf(baseBillEntity,targetFolderPath);
            ModifyIsPrintedRequest modifyIsPrintedRequest = new ModifyIsPrintedRequest();
            modifyIsPrintedRequest.setRid(request.getRid());
            modifyIsPrintedRequest.setBillCode(billCode);
            modifyIsPrintedRequest.setIsPrinted(YesOrNoEnum.YES.getCode());
            // Each bill is marked printed one at a time; if a later bill fails, earlier bills keep
            // their printed flag.
            modifyIsPrintedProcess.execute(modifyIsPrintedRequest);

        });

        // The read below expects the archive at targetFolderPath + ".zip".
        ZipUtils.zip(targetFolderPath);

        try {
            // Upload or read errors are caught here and notified directly, so they do not reach
            // the outer handler in process.
            String fileKey = saveFile(authorizedUser.getTenantId(),fileName+ZIP_SUFFIX,FileUtils.readBytesFromFile(targetFolderPath+ZIP_SUFFIX));
            String content = String.format(contentTemplate,fileKey,fileName);
            notificationUtils.sendSingleMessage(tenantId, Arrays.asList(userId),FILE_NAME_PREFIX,content);
        } catch (Exception e) {
            logger.error("批次清单下载失败",e);
            notificationUtils.sendSingleMessage(tenantId, Arrays.asList(userId),FILE_NAME_PREFIX,"批次清单下载失败，失败原因："+ e.getMessage());
        }

        // Cleanup runs after both the success and the failure notification.
        try {
            File targetFile = new File(targetFolderPath);
            File zipFile = new File(targetFolderPath+ZIP_SUFFIX);
            org.apache.commons.io.FileUtils.deleteDirectory(targetFile);
            zipFile.delete();
        } catch (IOException e) {
            logger.error(e.getMessage(),e);
        }

    }

    private void downloadImage(ImageEntity imageEntity,String targetFolderPath){
        if(imageEntity == null){
            return;
        }
        String url = imageEntity.getFileUrlLocal();
        if(ValidatorUtil.isEmpty(url)){
            url = imageEntity.getFileUrlHandle();
        }
        String localPath = targetFolderPath+"/"+imageEntity.getBillCode()+imageEntity.getFileType();
        InputStream is = null;
        if (url.startsWith("http")) {
            is = HttpUtils.doGetInputStream(url);
        } else {
            is = fileManager.getFile(url);

        }
        try {
            byte[] bytes = StreamUtils.copyToByteArray(is);
            File parentFile = new File(targetFolderPath);
            if(!parentFile.exists()){
                parentFile.mkdirs();
            }
            FileCopyUtils.copy(bytes,new File(localPath));
        }catch (Exception e){
            logger.error("下载失败",e);
        }
    }

    /**
     * Uploads the zip bytes through the open API and returns the prefixed URL of the first stored
     * file. It throws ElephantException if the response is empty, its code is not 1, its result
     * array is empty, or the first entry is empty.
     */
    private String saveFile(Long tenantId,String fileName,byte[] bytes){
        Map<String,Object> map =new HashMap<>();
        map.put("imageType",100);
        map.put("fileName",fileName);
        map.put("imageBase64",bytes);
        String response = openapiWilmarUtils.syncImageUploadInfo(tenantId,"","","",map);
        JSONObject json = JSONObject.parseObject(response);
        JSONArray imageArray =null;
        // The assignment inside the condition sets imageArray only once the code check has passed.
        if(!ValidatorUtil.isEmpty(json) && json.getIntValue("code") ==1 &&!ValidatorUtil.isEmpty(imageArray=json.getJSONArray("result"))){
            JSONObject image = imageArray.getJSONObject(0);
            if(ValidatorUtil.isNotEmpty(image)){
                return openapiWilmarSettings.getMkImageUrlPrefix()+image.getString("imgUrl");
            }else{
                throw new ElephantException("SharePoint返回地址为空");
            }
        }else{
            throw new ElephantException("上传SharePoint时失败");
        }
    }


}
