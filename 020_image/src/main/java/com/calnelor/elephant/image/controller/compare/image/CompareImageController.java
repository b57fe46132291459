/*
 * Exposes the image-comparison HTTP API and two STOMP message handlers that report
 * recognition-status counts. Each HTTP method implements CompareImageApi, passes its request
 * unchanged to one process object and returns that process's result as is. The controller keeps no
 * per-request state of its own. Some processes are injected as fields, while the Default*
 * processes are fetched on each call through the inherited process(Class) method. The two
 * @MessageMapping handlers compute counts through CompareImageService and push them with
 * SimpMessagingTemplate to a user or bill topic instead of returning a value.
 */
package com.calnelor.elephant.image.controller.compare.image;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.NotLog;
import com.calnelor.elephant.basecommon.annotation.RedisLockMD5;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.compare.CompareImageApi;
import com.calnelor.elephant.image.client.model.BillSelectAllRequest;
import com.calnelor.elephant.image.client.model.CancelReturnImageRequest;
import com.calnelor.elephant.image.client.model.CountRecStatusRequest;
import com.calnelor.elephant.image.client.model.CutImageRequest;
import com.calnelor.elephant.image.client.model.GetCoverImageListRequest;
import com.calnelor.elephant.image.client.model.GetImageListRequest;
import com.calnelor.elephant.image.client.model.GetImageReturnListRequest;
import com.calnelor.elephant.image.client.model.GetImageStreamRequest;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.client.model.InsertBillImageRequest;
import com.calnelor.elephant.image.client.model.InsertImageRequest;
import com.calnelor.elephant.image.client.model.ModifyIsPrintedRequest;
import com.calnelor.elephant.image.client.model.MoveImageRequest;
import com.calnelor.elephant.image.client.model.ReturnImageRequest;
import com.calnelor.elephant.image.client.model.RotateImageRequest;
import com.calnelor.elephant.image.client.model.SaveImageOrCopyRequest;
import com.calnelor.elephant.image.client.model.SaveImageRequest;
import com.calnelor.elephant.image.client.model.UpdateImageRequest;
import com.calnelor.elephant.image.client.model.UploadRequest;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.compare.image.process.CompareBackTicketProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareCancelReturnImageProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareCountRecStatusProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareCutImageProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareDeleteCoverImageProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareGetCoverImageListProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareGetImageDetailProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareGetImageReturnListProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareGetImageStreamProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareInsertBillImageProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareModifyIsPrintedProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareMoveImageProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareReTransfromImageProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareResetImageProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareReturnImageProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareRotateImageProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareSaveCoverImageProcess;
import com.calnelor.elephant.image.controller.compare.image.process.CompareSaveImageOrCopyBase64Process;
import com.calnelor.elephant.image.controller.compare.image.process.CompareUploadImageProcess;
import com.calnelor.elephant.image.controller.image.process.UploadMessageProcess;
import com.calnelor.elephant.image.controller.compare.image.process.cover.DefaultCompareReplaceCoverImageProcess;
import com.calnelor.elephant.image.controller.compare.image.process.delete.DefaultCompareDeleteImageProcess;
import com.calnelor.elephant.image.controller.compare.image.process.imagelist.DefaultCompareImageListProcess;
import com.calnelor.elephant.image.controller.compare.image.process.insertimage.DefaultCompareInsertImageProcess;
import com.calnelor.elephant.image.controller.compare.image.process.personsave.DefaultComparePersonSaveProcess;
import com.calnelor.elephant.image.controller.compare.image.process.saveimage.DefaultCompareSaveImageProcess;
import com.calnelor.elephant.image.controller.compare.image.process.unhook.DefaultCompareUnhookImageProcess;
import com.calnelor.elephant.image.core.business.application.collect.image.domain.UploadMessageResult;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.domain.compare.image.CompareImageService;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchResultBean;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import io.swagger.annotations.ApiOperation;

import java.util.List;
import java.util.Map;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;

@ApiV1Image
public class CompareImageController extends BaseController implements CompareImageApi {

    /**
     * Called with the image id taken from the path together with the base request.
     */
    @Autowired
    private CompareGetImageDetailProcess getImageDetailProcess;
    /**
     * Shared by getImageFile and getImageStream, so both endpoints reach the same execute(imageId,
     * request).
     */
    @Autowired
    private CompareGetImageStreamProcess getImageStreamProcess;
    @Autowired
    private CompareSaveImageOrCopyBase64Process saveImageOrCopyBase64Process;
    @Autowired
    private CompareResetImageProcess resetImageProcess;
    /**
     * Shared by the GET and POST list endpoints, so both reach the same
     * execute(GetImageListRequest).
     */
    @Autowired
    private DefaultCompareImageListProcess imageListProcess;
    @Autowired
    private CompareReturnImageProcess returnImageProcess;
    @Autowired
    private CompareMoveImageProcess moveImageProcess;
    @Autowired
    private CompareCountRecStatusProcess countRecStatusProcess;
    @Autowired
    private CompareGetImageReturnListProcess getImageReturnListProcess;
    @Autowired
    private CompareCancelReturnImageProcess cancelReturnImageProcess;
    @Autowired
    private CompareSaveCoverImageProcess saveCoverImageProcess;
    /**
     * Used directly, without a process in between, only by the two message handlers to count
     * recognition statuses.
     */
    @Autowired
    private CompareImageService imageService;
    /**
     * The message handlers return void, so sending through this template to /topic/compare/... is
     * the only way their counts reach clients.
     */
    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;
    @Autowired
    private CompareModifyIsPrintedProcess modifyIsPrintedProcess;
    @Autowired
    private CompareRotateImageProcess rotateImageProcess;
    @Autowired
    private CompareGetCoverImageListProcess compareGetCoverImageListProcess;
    @Autowired
    private CompareInsertBillImageProcess insertBillImageProcess;
    /**
     * Comes from the general image process package rather than the compare package used by the
     * other processes.
     */
    @Autowired
    private UploadMessageProcess uploadMessageProcess;
    @Autowired
    private CompareDeleteCoverImageProcess compareDeleteCoverImageProcess;
    @Autowired
    private CompareCutImageProcess compareCutImageProcess;
    @Autowired
    private CompareReTransfromImageProcess reTransfromImageProcess;
    @Autowired
    private CompareUploadImageProcess compareUploadImageProcess;
    /**
     * Supplies call(...), which gathers the results of a query into a list of status-to-count
     * maps, and the tenant id to tenant code lookup used by billRecStatus.
     */
    @Autowired
    private MultiOQSUtil multiOQSUtil;
    @Autowired
    private ContextService contextService;
    /**
     * Backs backTicket.
     */
    @Autowired
    private CompareBackTicketProcess backTicketProcess;


    /**
     * The user id is bound from the destination path. The answer is broadcast to
     * /topic/compare/user/{userId}, so every subscriber to that topic receives it, not only the
     * sender.
     */
    @MessageMapping("/compare/userRecStatus/{userId}")
    public void userRecStatus(@DestinationVariable("userId") long userId) {
        // The supplier runs the per-user count query, and call returns the collected results as a
        // list of maps from rec status to count.
        List<Map<Integer, Integer>> tenantCounts = multiOQSUtil.call(() -> imageService.countRecStatusByCreateUserId(userId));

        // Picks the first map that holds any positive count, otherwise the first map. For example,
        // [{1:0,2:0},{1:4,2:0}] yields {1:4,2:0}, and [{1:0},{2:0}] yields {1:0}. Because orElse
        // evaluates its argument eagerly, tenantCounts.get(0) runs even when a match is found, and
        // an empty list throws IndexOutOfBoundsException.
        Map<Integer, Integer> recStatusCounts = tenantCounts.stream()
                .filter(o -> o.values().stream().anyMatch(count -> count > 0))
                .findFirst()
                .orElse(tenantCounts.get(0));

        // The chosen map is converted by the template's message converter and published on the
        // user's topic.
        this.simpMessagingTemplate.convertAndSend("/topic/compare/user/" + userId, recStatusCounts);
    }

    /**
     * Both the tenant id and the bill code are bound from the destination path.
     */
    @MessageMapping("/compare/billRecStatus/{tenantId}/{billCode}")
    public void billRecStatus(@DestinationVariable("tenantId") long tenantId,
                              @DestinationVariable("billCode") String billCode) {

        // The count query needs both the numeric tenant id and its code, so the code is resolved
        // before the service call.
        String tenantCode = multiOQSUtil.getTenantCodeByTenantId(tenantId);
        // Unlike userRecStatus, this makes a single direct service call, so there is no list to
        // choose from.
        Map<Integer, Integer> recStatusCounts = imageService.countRecStatusByBillCode(tenantId, billCode, tenantCode);
        // The topic path is built from the bill code alone, so subscribers are grouped by bill
        // code whatever the tenant.
        this.simpMessagingTemplate.convertAndSend("/topic/compare/bill/" + billCode, recStatusCounts);
    }

    /**
     * HTTP counterpart of the status counts; it goes through a process instead of calling the
     * service as the message handlers do.
     */
    @Override
    public CommonResponse<JSONObject> countRecStatus(CountRecStatusRequest request) {
        return countRecStatusProcess.execute(request);
    }

    /**
     * The process is obtained through the inherited process(Class) on every call instead of an
     * injected field. insertImage, personSave, replaceCoverImage, saveImage and unhookImage do the
     * same.
     */
    @Override
    @RedisLockMD5
    public CommonResponse<Boolean> deleteImage(@RequestBody BillSelectAllRequest request) {
        return process(DefaultCompareDeleteImageProcess.class).execute(request);
    }

    @Override
    public CommonResponse<ImageDTO> getImageDetail(@PathVariable("imageId") Long imageId, BaseRequest request) {
        return getImageDetailProcess.execute(imageId, request);
    }

    @Override
    @NotLog
    @AuthorizedDefinition(authorization = false)
    @CrossOrigin
    public Object getImageFile(@PathVariable("imageId") Long imageId, @PathVariable("fileExt") String fileExt, GetImageStreamRequest request) {
        return getImageStreamProcess.execute(imageId, request);
    }

    /**
     * Query-parameter variant; getImageListPost takes the same request type from the body.
     */
    @Override
    public CommonResponse<ImageSearchResultBean> getImageList(GetImageListRequest request) {
        return imageListProcess.execute(request);
    }

    /**
     * Returns a raw CommonResponse even though it calls the same process as getImageList.
     */
    @Override
    public CommonResponse getImageListPost(@RequestBody GetImageListRequest request) {
        return imageListProcess.execute(request);
    }

    @Override
    public CommonResponse getImageReturnList(GetImageReturnListRequest request) {
        return getImageReturnListProcess.execute(request);
    }

    /**
     * Shares its annotations and its delegate with getImageFile, taking only the image id from the
     * path.
     */
    @Override
    @NotLog
    @AuthorizedDefinition(authorization = false)
    @CrossOrigin
    public Object getImageStream(@PathVariable("imageId") Long imageId, GetImageStreamRequest request) {
        return getImageStreamProcess.execute(imageId, request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse insertImage(@RequestBody InsertImageRequest request) {
        return process(DefaultCompareInsertImageProcess.class).execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse modifyIsPrinted(@RequestBody ModifyIsPrintedRequest request) {
        return modifyIsPrintedProcess.execute(request);
    }

    /**
     * The image id comes from the path and the move details from the body, and both are passed to
     * the process.
     */
    @Override
    public CommonResponse moveImage(@PathVariable("imageId") Long imageId, @RequestBody MoveImageRequest request) {
        return moveImageProcess.execute(imageId, request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse personSave(@RequestBody SaveImageRequest request) {
        return process(DefaultComparePersonSaveProcess.class).execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse replaceCoverImage(@RequestBody UpdateImageRequest request) {
        return process(DefaultCompareReplaceCoverImageProcess.class).execute(request);
    }

    /**
     * Passes the path id and the body's base request to the reset process.
     */
    @Override
    public CommonResponse resetImage(@PathVariable("imageId") Long imageId, @RequestBody BaseRequest request) {
        return resetImageProcess.execute(imageId, request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse returnImage(@RequestBody ReturnImageRequest request) {
        return returnImageProcess.execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse<List<Long>> saveImage(@RequestBody SaveImageRequest request) {
        return process(DefaultCompareSaveImageProcess.class).execute(request);
    }

    /**
     * The image id from the path is passed separately from the base64 payload in the body.
     */
    @Override
    public CommonResponse<Boolean> saveImageOrCopyByBase64(@PathVariable("imageId") Long imageId, @RequestBody SaveImageOrCopyRequest request) {
        return saveImageOrCopyBase64Process.execute(imageId, request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse unhookImage(@RequestBody BillSelectAllRequest request) {
        return process(DefaultCompareUnhookImageProcess.class).execute(request);
    }

    @Override
    @RedisLockMD5
    public CommonResponse cancelReturnImage(@RequestBody CancelReturnImageRequest request) {
        return cancelReturnImageProcess.execute(request);
    }

    /**
     * Forwards the image id and the rotation body. The id parameter carries no binding annotation
     * in this declaration.
     */
    @Override
    public CommonResponse rotateImage(Long imageId,@RequestBody RotateImageRequest request) {
        return rotateImageProcess.execute(imageId ,request);
    }

    /**
     * The whole upload request is read from the body and handled by the compare upload process.
     */
    @Override
    public CommonResponse upload(@RequestBody UploadRequest request) {
        return compareUploadImageProcess.execute(request);
    }

    @Override
    public CommonResponse getCoverImageList(@Valid GetCoverImageListRequest request){
        return compareGetCoverImageListProcess.execute(request);
    }

    @Override
    public CommonResponse saveCoverImage(@RequestBody SaveImageRequest request){
        return saveCoverImageProcess.execute(request);
    }

    @Override
    public CommonResponse insertBillImage(@RequestBody InsertBillImageRequest request) {
        return insertBillImageProcess.execute(request);
    }

    @Override
    public CommonResponse<UploadMessageResult> uploadMessage(@Valid BaseRequest request){
        return uploadMessageProcess.execute(request);
    }

    /**
     * The cover image is identified by the path id, and the body carries only base request data.
     */
    @Override
    public CommonResponse deleteCoverImage(@PathVariable("imageId") Long imageId, @RequestBody BaseRequest request){
        return compareDeleteCoverImageProcess.execute(imageId, request);
    }

    /**
     * The result is typed CommonResponse<Long>, whose value is produced by the cut process.
     */
    @Override
    public CommonResponse<Long> cutImage(@RequestBody CutImageRequest request) {
        return compareCutImageProcess.execute(request);
    }

    @Override
    public CommonResponse reTransfromImage(BillSelectAllRequest request){
        return reTransfromImageProcess.execute(request);
    }

    @RedisLockMD5
    @ApiOperation("发票退扫")
    @PostMapping("/compare/image/back")
    public CommonResponse backTicket(@RequestBody BillSelectAllRequest request) {
        // The request is passed unchanged to the back-ticket process, and its response is returned
        // as is.
        return backTicketProcess.execute(request);
    }
}
