/*
 * Exposes the image HTTP API declared by ImageApi, plus two STOMP message handlers. Each HTTP
 * method passes its path variables and request object to one process object and returns that
 * object's result unchanged; no handler adds logic of its own. Most processes are Spring beans
 * injected as fields, while the delete, save and unhook handlers obtain theirs through the
 * inherited process(Class) call. The message handlers ask ImageService for status-count maps and
 * publish them with SimpMessagingTemplate. Clients receive these maps by subscribing to a topic,
 * not as a return value.
 */
package com.calnelor.elephant.wilmar.image.controller.image;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.annotation.NotLog;
import com.calnelor.elephant.basecommon.annotation.RedisLockMD5;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.BatchRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
import com.calnelor.elephant.wilmar.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.wilmar.image.client.api.ImageApi;
import com.calnelor.elephant.wilmar.image.client.model.BatchImageRequest;
import com.calnelor.elephant.wilmar.image.client.model.CancelReturnImageRequest;
import com.calnelor.elephant.wilmar.image.client.model.CountRecStatusRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetImageListRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetImageReturnListRequest;
import com.calnelor.elephant.wilmar.image.client.model.GetImageStreamRequest;
import com.calnelor.elephant.wilmar.image.client.model.ImageDTO;
import com.calnelor.elephant.wilmar.image.client.model.ImageScanBatchRequest;
import com.calnelor.elephant.wilmar.image.client.model.InsertImageRequest;
import com.calnelor.elephant.wilmar.image.client.model.ModifyIsPrintedRequest;
import com.calnelor.elephant.wilmar.image.client.model.MoveImageRequest;
import com.calnelor.elephant.wilmar.image.client.model.ReturnImageRequest;
import com.calnelor.elephant.wilmar.image.client.model.SaveImageOrCopyRequest;
import com.calnelor.elephant.wilmar.image.client.model.SaveImageRequest;
import com.calnelor.elephant.wilmar.image.client.model.SubmitRecognitionRequest;
import com.calnelor.elephant.wilmar.image.client.model.UnhookImageRequest;
import com.calnelor.elephant.wilmar.image.client.model.UpdateImageRequest;
import com.calnelor.elephant.wilmar.image.controller.BaseController;
import com.calnelor.elephant.wilmar.image.controller.image.process.CancelReturnImageProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.CountRecStatusProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.DeleteImageBatchNoProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.GenerateScanBatchNoProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.GetImageDetailProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.GetImageListProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.GetImageReturnListProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.GetImageStreamProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.GetPendingBatchNoProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.InsertImageProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.ModifyIsPrintedProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.MoveImageProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.ReCreateAttachProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.ReRecImageProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.ReplaceCoverImageProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.ResetImageProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.ReturnImageProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.SaveCoverImageProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.SaveImageOrCopyBase64Process;
import com.calnelor.elephant.wilmar.image.controller.image.process.SubmitRecogntionProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.delete.DefaultDeleteImageProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.saveimage.DefaultSaveImageProcess;
import com.calnelor.elephant.wilmar.image.controller.image.process.unhook.DefaultUnhookImageProcess;
import com.calnelor.elephant.wilmar.image.core.domain.image.ImageService;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;

@ApiV1Image
public class ImageController extends BaseController implements ImageApi {

    /**
     * Process beans are injected by field, and each HTTP handler calls execute on exactly one of
     * them; getImageStreamProcess serves both getImageFile and getImageStream.
     */
    @Autowired
    private GetImageDetailProcess getImageDetailProcess;
    @Autowired
    private GetImageStreamProcess getImageStreamProcess;
    @Autowired
    private SaveImageOrCopyBase64Process saveImageOrCopyBase64Process;
    @Autowired
    private ResetImageProcess resetImageProcess;
    @Autowired
    private ReplaceCoverImageProcess replaceCoverImageProcess;
    @Autowired
    private InsertImageProcess insertImageProcess;
    @Autowired
    private ReturnImageProcess returnImageProcess;
    @Autowired
    private MoveImageProcess moveImageProcess;
    @Autowired
    private CountRecStatusProcess countRecStatusProcess;
    @Autowired
    private GetImageReturnListProcess getImageReturnListProcess;
    @Autowired
    private CancelReturnImageProcess cancelReturnImageProcess;
    @Autowired
    private SaveCoverImageProcess saveCoverImageProcess;
    /**
     * ImageService is called only by the two message handlers, which use it for the per-user and
     * per-bill count maps.
     */
    @Autowired
    private ImageService imageService;
    /**
     * The message handlers return void, so this template is the only way their results reach
     * clients: it converts the map and sends it to a broker destination.
     */
    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;
    @Autowired
    private ModifyIsPrintedProcess modifyIsPrintedProcess;
    @Autowired
    private ReRecImageProcess reRecImageProcess;
    @Autowired
    private GetImageListProcess getImageListProcess;
    @Autowired
    private ReCreateAttachProcess reCreateAttachProcess;
    @Autowired
    private GenerateScanBatchNoProcess generateScanBatchNoProcess;
    @Autowired
    private GetPendingBatchNoProcess getPendingBatchNoProcess;
    @Autowired
    private DeleteImageBatchNoProcess deleteImageBatchNoProcess;
    @Autowired
    private SubmitRecogntionProcess submitRecogntionProcess;

    /**
     * Handles STOMP messages whose destination matches /userRecStatus/{userId} and answers by
     * broadcasting, not by replying. Every subscriber of the user topic receives the map, not only
     * the sender.
     */
    @MessageMapping("/userRecStatus/{userId}")
    public void userRecStatus(@DestinationVariable("userId") long userId) {
        // The map comes from countRecStatusByCreateUserId, with Integer keys and Long values, for
        // the user id taken from the destination.
        Map<Integer, Long> obj = this.imageService.countRecStatusByCreateUserId(userId);
        // The topic is built from the same id, so a message to /userRecStatus/42 publishes to
        // /topic/user/42.
        this.simpMessagingTemplate.convertAndSend("/topic/user/" + userId, obj);
    }

    /**
     * Both tenantId and billCode narrow the count query, but the published topic is built from
     * billCode alone.
     */
    @MessageMapping("/billRecStatus/{tenantId}/{billCode}")
    public void billRecStatus(@DestinationVariable("tenantId") long tenantId, @DestinationVariable("billCode") String billCode) {
        Map<Integer, Long> obj = this.imageService.countRecStatusByBillCode(tenantId, billCode);
        // For tenant 5 and bill B001 the map goes to /topic/bill/B001, with no tenant part in the
        // path.
        this.simpMessagingTemplate.convertAndSend("/topic/bill/" + billCode, obj);
    }


    /**
     * Returns its result as a JSONObject in the HTTP response, whereas the message handlers above
     * push their maps to a topic.
     */
    @Override
    public CommonResponse<JSONObject> countRecStatus(CountRecStatusRequest request) {
        return this.countRecStatusProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse<Boolean> deleteImage(@RequestBody BatchImageRequest request) {
        // The delete process is not an injected field; it is looked up on every call through the
        // inherited process(Class) with DefaultDeleteImageProcess.
        return process(DefaultDeleteImageProcess.class).execute(request);
    }

    @Override
    public CommonResponse<ImageDTO> getImageDetail(@PathVariable("imageId") Long imageId, BaseRequest request) {
        // The path id and the request are passed as two separate arguments, so the process
        // receives the id outside the request object.
        return this.getImageDetailProcess.execute(imageId, request);
    }

    @NotLog
    @AuthorizedDefinition(authorization = false)
    @CrossOrigin("*")
    @Override
    public Object getImageFile(@PathVariable("imageId") Long imageId, @PathVariable("fileExt") String fileExt, GetImageStreamRequest request) {
        // fileExt is read from the path but not passed on, so the result depends only on imageId
        // and request. For the same id, this returns what getImageStream returns.
        return this.getImageStreamProcess.execute(imageId, request);
    }

    @Override
    public CommonResponse<ListResult<ImageDTO>> getImageList(GetImageListRequest request) {
        return this.getImageListProcess.execute(request);
    }

    @Override
    public CommonResponse getImageReturnList(GetImageReturnListRequest request) {
        return this.getImageReturnListProcess.execute(request);
    }

    /**
     * Shares getImageStreamProcess and the same annotations with getImageFile, but without the
     * file extension in the path.
     */
    @NotLog
    @AuthorizedDefinition(authorization = false)
    @CrossOrigin("*")
    @Override
    public Object getImageStream(@PathVariable("imageId") Long imageId, GetImageStreamRequest request) {
        return this.getImageStreamProcess.execute(imageId, request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse insertImage(@RequestBody InsertImageRequest request) {
        // Unlike the saveImage handler below, insertion goes through an injected process field
        // rather than process(Class).
        return this.insertImageProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse modifyIsPrinted(@RequestBody ModifyIsPrintedRequest request) {
        return this.modifyIsPrintedProcess.execute(request);
    }

    @Override
    public CommonResponse moveImage(@PathVariable("imageId") Long imageId, @RequestBody MoveImageRequest request) {
        // The image id comes from the path and the details from the body; the process gets them as
        // separate arguments.
        return this.moveImageProcess.execute(imageId, request);
    }

    @Override
    public CommonResponse reCreateAttach(@PathVariable String billCode, @RequestBody BaseRequest request) {
        // Keyed by billCode rather than by an image id; the body is a plain BaseRequest.
        return this.reCreateAttachProcess.execute(billCode, request);
    }

    @Override
    public CommonResponse reRec(@PathVariable("imageId") Long imageId, @RequestBody BaseRequest request) {
        return this.reRecImageProcess.execute(imageId, request);
    }

    @Override
    public CommonResponse replaceCoverImage(@PathVariable("billCode") String billCode, @RequestBody UpdateImageRequest request) {
        // Also keyed by billCode, with an UpdateImageRequest body, and handled by its own process
        // bean.
        return this.replaceCoverImageProcess.execute(billCode, request);
    }

    @Override
    public CommonResponse resetImage(@PathVariable("imageId") Long imageId, @RequestBody BaseRequest request) {
        return this.resetImageProcess.execute(imageId, request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse returnImage(@RequestBody ReturnImageRequest request) {
        return this.returnImageProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse<List<Long>> saveImage(@RequestBody SaveImageRequest request) {
        // Like deleteImage, obtains DefaultSaveImageProcess through process(Class) on each call;
        // the response carries a List<Long> from that process.
        return process(DefaultSaveImageProcess.class).execute(request);
    }

    @Override
    public CommonResponse<Boolean> saveImageOrCopyByBase64(@PathVariable("imageId") Long imageId, @RequestBody SaveImageOrCopyRequest request) {
        // The target image id comes from the path and is passed alongside the
        // SaveImageOrCopyRequest body.
        return this.saveImageOrCopyBase64Process.execute(imageId, request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse unhookImage(@RequestBody UnhookImageRequest request) {
        // The third handler resolved through process(Class), here with DefaultUnhookImageProcess.
        return process(DefaultUnhookImageProcess.class).execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse cancelReturnImage(@RequestBody CancelReturnImageRequest request) {
        return this.cancelReturnImageProcess.execute(request);
    }

    @Override
    public CommonResponse generateScanBatchNo(@RequestBody ImageScanBatchRequest request) {
        // Generating, querying and deleting scan batch numbers are three separate handlers, each
        // backed by its own process bean.
        return this.generateScanBatchNoProcess.execute(request);
    }

    @Override
    public CommonResponse queryPendingBatchNo(BaseRequest request) {
        // Unlike its two batch-number neighbours, this handler's request parameter has no
        // @RequestBody in this class.
        return this.getPendingBatchNoProcess.execute(request);
    }

    @Override
    public CommonResponse deleteBatchNo(@RequestBody BatchRequest request) {
        // Takes the generic BatchRequest rather than an image-specific request type.
        return this.deleteImageBatchNoProcess.execute(request);
    }

    @Override
    public CommonResponse submitRecognition(@RequestBody SubmitRecognitionRequest request) {
        // Delegates to the bean held in the submitRecogntionProcess field.
        return this.submitRecogntionProcess.execute(request);
    }
}
