/*
 * Declares the image routes under /image, separating actions on one path by HTTP verb: /image
 * takes GET for getImageList, POST for saveImage and DELETE for deleteImage, and /image/return
 * takes GET and PUT. Most routes produce JSON inside CommonResponse, while getImageFile and
 * getImageStream produce application/octet-stream and return Object, leaving the body type to the
 * implementation. Several routes keyed by an image id put it in the path, and two of them restrict
 * it to digits so that literal segments such as return cannot be taken for an id.
 */
package com.calnelor.elephant.wilmar.image.client.api;

import com.alibaba.fastjson.JSONObject;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.BatchRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.process.response.ListResult;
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
import java.util.List;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Routes of ImageController (under ApiV1Image.PATH).
 */
public interface ImageApi {

    /**
     * Returns a JSONObject payload, so the keys of the counts are not fixed by a Java type.
     */
    @RequestMapping(value = "/image/countRecStatus",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse<JSONObject> countRecStatus(CountRecStatusRequest request);

    /**
     * DELETE on the collection path takes a BatchImageRequest carrying a list of ids, so several
     * images go in one call, with a businessType alongside.
     */
    @RequestMapping(value = "/image",
        produces = { "application/json" }, 
        method = RequestMethod.DELETE)
    CommonResponse<Boolean> deleteImage(BatchImageRequest request);

    /**
     * The [0-9]+ pattern means GET /image/42 matches with imageId 42, while GET /image/return does
     * not match here and reaches getImageReturnList instead.
     */
    @RequestMapping(value = "/image/{imageId:[0-9]+}",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse<ImageDTO> getImageDetail(Long imageId, BaseRequest request);

    /**
     * The id pattern stops at the first non-digit, so /image/42.jpg binds imageId 42 and fileExt
     * jpg; the octet-stream produces value means a client accepting only JSON is not matched.
     */
    @RequestMapping(value = "/image/{imageId:[0-9]+}.{fileExt}",
        produces = { "application/octet-stream" }, 
        method = RequestMethod.GET)
    Object getImageFile(Long imageId, String fileExt, GetImageStreamRequest request);

    /**
     * Returns a ListResult of ImageDTO, the same DTO that getImageDetail returns for a single
     * image.
     */
    @RequestMapping(value = "/image",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse<ListResult<ImageDTO>> getImageList(GetImageListRequest request);

    @RequestMapping(value = "/image/return",
        produces = { "application/json" }, 
        method = RequestMethod.GET)
    CommonResponse getImageReturnList(GetImageReturnListRequest request);

    /**
     * No digit pattern here, but the fixed stream segment already keeps this path apart from
     * /image/{id} and /image/{id}.{ext}.
     */
    @RequestMapping(value = "/image/{imageId}/stream",
        produces = { "application/octet-stream" }, 
        method = RequestMethod.GET)
    Object getImageStream(Long imageId, GetImageStreamRequest request);

    @RequestMapping(value = "/image/insert",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse insertImage(InsertImageRequest request);

    @RequestMapping(value = "/image/modifyIsPrinted", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse modifyIsPrinted(ModifyIsPrintedRequest request);

    @RequestMapping(value = "/image/{imageId}/move",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse moveImage(Long imageId, MoveImageRequest request);

    /**
     * This segment holds a bill code, not an image id, so /image/B001/reCreateAttach binds
     * billCode B001; reRec next takes a Long image id in the same position.
     */
    @RequestMapping(value = "/image/{billCode}/reCreateAttach", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse reCreateAttach(String billCode, BaseRequest request);

    @RequestMapping(value = "/image/{imageId}/reRec", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse reRec(Long imageId, BaseRequest request);

    /**
     * Keyed by bill code rather than image id: a PUT to /image/B001/cover binds billCode B001.
     */
    @RequestMapping(value = "/image/{billCode}/cover",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse replaceCoverImage(String billCode, UpdateImageRequest request);

    @RequestMapping(value = "/image/{imageId}/reset",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse resetImage(Long imageId, BaseRequest request);

    /**
     * Shares the /image/return path with getImageReturnList; GET reaches that method and PUT
     * reaches this one.
     */
    @RequestMapping(value = "/image/return",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse returnImage(ReturnImageRequest request);

    @RequestMapping(value = "/image",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse<List<Long>> saveImage(SaveImageRequest request);

    /**
     * The image id comes from the second segment and the fixed base64 segment selects this route,
     * answering with a Boolean payload.
     */
    @RequestMapping(value = "/image/{imageId}/base64",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse<Boolean> saveImageOrCopyByBase64(Long imageId, SaveImageOrCopyRequest request);

    @RequestMapping(value = "/image/unhook",
        produces = { "application/json" }, 
        method = RequestMethod.POST)
    CommonResponse unhookImage(UnhookImageRequest request);

    @RequestMapping(value = "/image/cancelReturn",
        produces = { "application/json" }, 
        method = RequestMethod.PUT)
    CommonResponse cancelReturnImage(CancelReturnImageRequest request);

    /**
     * generateScanBatchNo, queryPendingBatchNo and deleteBatchNo form the scan-batch routes:
     * creation takes ImageScanBatchRequest, the pending query takes only BaseRequest, and deletion
     * takes the shared BatchRequest.
     */
    @RequestMapping(value = "/image/generateScanBatchNo", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse generateScanBatchNo(ImageScanBatchRequest request);

    @RequestMapping(value = "/image/queryPendingBatchNo", produces = {"application/json"}, method = {RequestMethod.GET})
    CommonResponse queryPendingBatchNo(BaseRequest request);

    @RequestMapping(value = "/image/deleteBatchNo", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse deleteBatchNo(BatchRequest request);

    @RequestMapping(value = "/image/submitRecognition", produces = {"application/json"}, method = {RequestMethod.POST})
    CommonResponse submitRecognition(SubmitRecognitionRequest request);
}
