/*
 * Exposes image operations as ImageApi endpoints and STOMP message handlers, handing the real work
 * to process objects. Most endpoints pass path variables and request bodies unchanged to either an
 * injected process's execute or one fetched through the inherited process(Class) lookup. The
 * recognition-status handlers count statuses through ImageService or CountRecStatusProcess. They
 * push the counts to /topic/user/{id} or /topic/bill/{code} and store counts with a positive value
 * in two shared Guava caches. When Sentinel blocks one of these resources, its blockHandler
 * answers from those caches instead of querying.
 */
package com.calnelor.elephant.image.controller.image;

import com.alibaba.csp.sentinel.annotation.SentinelResource;
import com.alibaba.csp.sentinel.slots.block.BlockException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.cache.LoadingCache;
import com.calnelor.elephant.basecommon.annotation.NotLog;
import com.calnelor.elephant.basecommon.annotation.RedisLockMD5;
import com.calnelor.elephant.basecommon.process.request.BaseRequest;
import com.calnelor.elephant.basecommon.process.request.BatchRequest;
import com.calnelor.elephant.basecommon.process.response.CommonResponse;
import com.calnelor.elephant.basecommon.vaildate.ValidatorUtil;
import com.calnelor.elephant.image.client.annotation.ApiV1Image;
import com.calnelor.elephant.image.client.api.ImageApi;
import com.calnelor.elephant.image.client.model.BillSelectAllRequest;
import com.calnelor.elephant.image.client.model.CancelReturnImageRequest;
import com.calnelor.elephant.image.client.model.CountRecStatusRequest;
import com.calnelor.elephant.image.client.model.CutImageRequest;
import com.calnelor.elephant.image.client.model.DownloadImageFileRequest;
import com.calnelor.elephant.image.client.model.DownloadImageRequest;
import com.calnelor.elephant.image.client.model.GetCoverImageListRequest;
import com.calnelor.elephant.image.client.model.GetImageListRequest;
import com.calnelor.elephant.image.client.model.GetImageReturnListRequest;
import com.calnelor.elephant.image.client.model.GetImageStreamRequest;
import com.calnelor.elephant.image.client.model.ImageDTO;
import com.calnelor.elephant.image.client.model.InsertBillImageRequest;
import com.calnelor.elephant.image.client.model.InsertImageRequest;
import com.calnelor.elephant.image.client.model.MoveImageRequest;
import com.calnelor.elephant.image.client.model.ReturnImageRequest;
import com.calnelor.elephant.image.client.model.RotateImageRequest;
import com.calnelor.elephant.image.client.model.SaveImageOrCopyRequest;
import com.calnelor.elephant.image.client.model.SaveImageRequest;
import com.calnelor.elephant.image.client.model.SourceFileUploadRequest;
import com.calnelor.elephant.image.client.model.UpdateImageRequest;
import com.calnelor.elephant.image.client.model.UploadRequest;
import com.calnelor.elephant.image.config.SentinelAlarm;
import com.calnelor.elephant.image.controller.BaseController;
import com.calnelor.elephant.image.controller.image.process.CancelReturnImageProcess;
import com.calnelor.elephant.image.controller.image.process.CountRecStatusProcess;
import com.calnelor.elephant.image.controller.image.process.CutImageProcess;
import com.calnelor.elephant.image.controller.image.process.DeleteCoverImageProcess;
import com.calnelor.elephant.image.controller.image.process.DownloadImageFileProcess;
import com.calnelor.elephant.image.controller.image.process.DownloadImagesProcess;
import com.calnelor.elephant.image.controller.image.process.GetCoverImageListProcess;
import com.calnelor.elephant.image.controller.image.process.GetImageDetailProcess;
import com.calnelor.elephant.image.controller.image.process.GetImageReturnListProcess;
import com.calnelor.elephant.image.controller.image.process.GetImageStreamProcess;
import com.calnelor.elephant.image.controller.image.process.MoveImageProcess;
import com.calnelor.elephant.image.controller.image.process.ReRecImageProcess;
import com.calnelor.elephant.image.controller.image.process.ReTransfromImageProcess;
import com.calnelor.elephant.image.controller.image.process.ReplaceCoverImageProcess;
import com.calnelor.elephant.image.controller.image.process.ResetImageProcess;
import com.calnelor.elephant.image.controller.image.process.ReturnImageProcess;
import com.calnelor.elephant.image.controller.image.process.RotateImageProcess;
import com.calnelor.elephant.image.controller.image.process.SaveCoverImageProcess;
import com.calnelor.elephant.image.controller.image.process.SaveImageOrCopyBase64Process;
import com.calnelor.elephant.image.controller.image.process.SourceFileUploadProcess;
import com.calnelor.elephant.image.controller.image.process.UploadAttachImageProcess;
import com.calnelor.elephant.image.controller.image.process.UploadImageProcess;
import com.calnelor.elephant.image.controller.image.process.UploadMessageProcess;
import com.calnelor.elephant.image.controller.image.process.cover.DefaultReplaceCoverImageProcess;
import com.calnelor.elephant.image.controller.image.process.delete.DefaultDeleteImageProcess;
import com.calnelor.elephant.image.controller.image.process.imagelist.DefaultImageListProcess;
import com.calnelor.elephant.image.controller.image.process.insertbillimage.DefaultInsertBillImageProcess;
import com.calnelor.elephant.image.controller.image.process.insertimage.DefaultInsertImageProcess;
import com.calnelor.elephant.image.controller.image.process.personsave.DefaultPersonSaveProcess;
import com.calnelor.elephant.image.controller.image.process.saveimage.DefaultSaveImageProcess;
import com.calnelor.elephant.image.controller.image.process.unhook.DefaultUnhookImageProcess;
import com.calnelor.elephant.image.core.business.application.collect.image.domain.UploadMessageResult;
import com.calnelor.elephant.image.core.business.util.MultiOQSUtil;
import com.calnelor.elephant.image.core.domain.image.ImageService;
import com.calnelor.elephant.image.core.domain.image.bean.ImageSearchResultBean;
import com.calnelor.tech.base.core.context.ContextKeys;
import com.calnelor.tech.base.core.context.ContextService;
import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;
import com.calnelor.tenant.security.core.context.UserInfoHolder;

import io.swagger.annotations.ApiOperation;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.validation.Valid;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.messaging.handler.annotation.DestinationVariable;
import org.springframework.messaging.handler.annotation.MessageMapping;
import org.springframework.messaging.simp.SimpMessagingTemplate;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 *
 * 影像接口
 *
 */
@ApiV1Image
public class ImageController extends BaseController implements ImageApi {

    /**
     * Serves both the GET and the POST image list endpoints.
     */
    @Autowired
    private DefaultImageListProcess imageListProcess;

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

    @Autowired
    private ImageService imageService;

    /**
     * Sends status counts to the per-user and per-bill STOMP topics; both the status handlers and
     * their fallbacks use it.
     */
    @Autowired
    private SimpMessagingTemplate simpMessagingTemplate;

    @Autowired
    private DefaultReplaceCoverImageProcess defaultReplaceCoverImageProcess;

    @Autowired
    private RotateImageProcess rotateImageProcess;

    @Autowired
    private DownloadImageFileProcess downloadImageFileProcess;

    @Autowired
    private UploadMessageProcess uploadMessageProcess;

    @Autowired
    private SentinelAlarm sentinelAlarm;

    @Autowired
    private CutImageProcess cutImageProcess;

    @Autowired
    private ReTransfromImageProcess reTransfromImageProcess;

    @Autowired
    private UploadAttachImageProcess uploadAttachImageProcess;

    @Autowired
    private UploadImageProcess uploadImageProcess;

    @Autowired
    private SourceFileUploadProcess sourceFileUploadProcess;

    @Autowired
    private GetCoverImageListProcess getCoverImageListProcess;

    @Autowired
    private DeleteCoverImageProcess deleteCoverImageProcess;

    @Autowired
    private DownloadImagesProcess downloadImagesProcess;

    @Autowired
    private ReRecImageProcess reRecImageProcess;

    /**
     * Keyed by user id. Written only when a user's counts hold a positive value, and read by the
     * userRecStatus and countRecStatus fallbacks.
     */
    @Autowired
    private LoadingCache<Long, Map<Integer, Integer>> userRecStatusCache;

    /**
     * Keyed by bill code alone, without the tenant id. Written only for counts with a positive
     * value, and read by the billRecStatus and countRecStatus fallbacks.
     */
    @Autowired
    private LoadingCache<String, Map<Integer, Integer>> billRecCountCache;

    /**
     * Its call wraps the user count query and returns a list of status-to-count maps;
     * getTenantCodeByTenantId supplies the tenant code for the bill handler.
     */
    @Autowired
    private MultiOQSUtil multiOQSUtil;

    /**
     * Holds the tenant code that billRecStatus sets before counting and clears in its finally
     * block.
     */
    @Autowired
    private ContextService contextService;

    /**
     * 携带用户状态到对应订阅
     */
    @SentinelResource(value = "userRecStatus", blockHandler = "userRecStatusFallback")
    @MessageMapping("/userRecStatus/{userId}")
    public void userRecStatus(@DestinationVariable("userId") long userId) throws ExecutionException {
        // Yields a list of maps, each mapping a recognition status to its count, rather than a
        // single map.
        List<Map<Integer, Integer>> tenantCounts = multiOQSUtil.call(() -> imageService.countRecStatusByCreateUserId(userId));
        // Picks the first map with any positive count, else the first map. For example,
        // [{1:0,2:0},{1:3,2:0}] yields {1:3,2:0}, while all-zero maps yield the first one. The
        // list must not be empty, since get(0) is the fallback.
        Map<Integer, Integer> recStatusCounts = tenantCounts.stream().filter(o -> o.values().stream().anyMatch(count -> count > 0)).findFirst().orElse(tenantCounts.get(0));
        // All-zero counts are not cached, so they never overwrite an earlier non-zero entry, but
        // they are still sent below.
        if (recStatusCounts.values().stream().anyMatch(count -> count > 0)) {
            logger.debug("开始缓存，userId：{}, count:{}", userId, recStatusCounts);
            userRecStatusCache.put(userId, recStatusCounts);
        }
        // Subscribers to this user's topic receive the counts whether or not they were cached.
        simpMessagingTemplate.convertAndSend("/topic/user/" + userId, recStatusCounts);
    }

    /**
     * 携带用户状态到对应订阅 限流处理方法
     */
    public void userRecStatusFallback(long userId, BlockException blockException) {
        // Sentinel calls this in place of userRecStatus when that resource is blocked. It
        // therefore keeps the handler's parameters plus a trailing BlockException.
        logger.debug("被限流，userId：{}", userId);
        // getUnchecked avoids the checked ExecutionException of get, so a load failure surfaces as
        // an unchecked exception here.
        simpMessagingTemplate.convertAndSend("/topic/user/" + userId, userRecStatusCache.getUnchecked(userId));
        logger.warn("sentinel flow limit:userRecStatus", blockException);
    }

    /**
     * 携带单据状态到对应订阅
     */
    @SentinelResource(value = "billRecStatus", blockHandler = "billRecStatusFallback")
    @MessageMapping("/billRecStatus/{tenantId}/{billCode}")
    public void billRecStatus(@DestinationVariable("tenantId") long tenantId, @DestinationVariable("billCode") String billCode)
            throws ExecutionException {
        // The tenant code must be in the context before counting. The finally below clears it even
        // if counting throws, so this thread does not carry the code into the next message.
        contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, multiOQSUtil.getTenantCodeByTenantId(tenantId));
        try {
            Map<Integer, Integer> recStatusCounts = imageService.countRecStatusByBillCode(tenantId, billCode);
            // Same rule as the user handler: only counts with a positive value reach the cache.
            if (recStatusCounts.values().stream().anyMatch(count -> count > 0)) {
                logger.debug("开始缓存，billCode：{}, count:{}", billCode, recStatusCounts);
                billRecCountCache.put(billCode, recStatusCounts);
            }
            // Sent on every successful count, cached or not.
            simpMessagingTemplate.convertAndSend("/topic/bill/" + billCode, recStatusCounts);
        } finally {
            contextService.clear();
        }
    }

    /**
     * 携带单据状态到对应订阅 限流处理方法
     */
    public void billRecStatusFallback(long tenantId, String billCode, BlockException blockException) {
        // Sentinel blockHandler for billRecStatus. It keeps the handler's parameters plus a
        // trailing BlockException and answers from the bill cache without setting a tenant
        // context.
        logger.debug("被限流，billCode：{}", billCode);
        simpMessagingTemplate.convertAndSend("/topic/bill/" + billCode, billRecCountCache.getUnchecked(billCode));
        logger.warn("sentinel flow limit::billRecStatusFallback", blockException);
    }

    /**
     * 统计识别状态，并将有数据的统计结果放入缓存
     *
     * @param request 统计请求
     * @return 返回统计结果
     */
    @SentinelResource(value = "countRecStatus", blockHandler = "countRecStatusFallback")
    public CommonResponse<JSONObject> countRecStatus(CountRecStatusRequest request) throws ExecutionException {
        // The process result is expected to hold a user map and, optionally, a bill map keyed by
        // bill code; both are read with unchecked casts below.
        CommonResponse<JSONObject> response = countRecStatusProcess.execute(request);
        // 将数据放入缓存中
        Map<Integer, Integer> userCountMap = (Map<Integer, Integer>) response.getResult().get("user");
        // Cached for the current user only when some count is positive, matching the userRecStatus
        // rule.
        if (userCountMap.values().stream().anyMatch(count -> count > 0)) {
            logger.debug("开始缓存，userId：{}, count:{}", UserInfoHolder.get().getId(), userCountMap);
            userRecStatusCache.put(UserInfoHolder.get().getId(), userCountMap);
        }

        Map<String, Map<Integer, Integer>> billCountMap = (Map<String, Map<Integer, Integer>>) response.getResult().get("bill");
        // Each bill is cached separately, skipping bills whose counts are all zero.
        if (ValidatorUtil.isNotEmpty(billCountMap)) {
            billCountMap.entrySet().forEach(entry -> {
                if (entry.getValue().values().stream().anyMatch(count -> count > 0)) {
                    billRecCountCache.put(entry.getKey(), entry.getValue());
                }
            });
        }
        // The response goes back unchanged; caching is only a side effect.
        return response;
    }

    /**
     * countRecStatus 限流处理方法
     *
     * @param request 统计请求
     * @return 从缓存中获取对应字段
     */
    public CommonResponse<JSONObject> countRecStatusFallback(CountRecStatusRequest request, BlockException blockException) throws ExecutionException {
        // Sentinel blockHandler for countRecStatus. It rebuilds the same user and bill result
        // shape from the caches and still answers with an ok response.
        logger.debug("被限流，userId：{}", UserInfoHolder.get().getId());
        JSONObject result = new JSONObject();
        // Uses the checked get, so a load failure propagates as the declared ExecutionException.
        result.put("user", userRecStatusCache.get(UserInfoHolder.get().getId()));
        // Without bill codes, the result carries only the user entry.
        if (ValidatorUtil.isNotEmpty(request.getBillCodes())) {
            logger.debug("被限流，billCode：{}", request.getBillCodes().stream().collect(Collectors.joining("、")));
            // distinct is required because Collectors.toMap throws IllegalStateException on
            // duplicate keys. For example, codes [A, A, B] give a map with keys A and B.
            result.put("bill", request.getBillCodes().stream().distinct().collect(Collectors.toMap(Function.identity(), billCode -> {
                try {
                    // The raw cast lets this branch and the empty-map branch share one value type
                    // for toMap.
                    return (Map) billRecCountCache.get(billCode);
                } catch (ExecutionException e) {
                    // A failed load for one code is logged and yields an empty map for that code
                    // instead of failing the whole response.
                    logger.error("获取缓存异常", e);
                    return Collections.emptyMap();
                }
            })));
        }
        // Logged after the result is built, so the block itself never changes the response.
        logger.warn("sentinel flow limit:countRecStatus", blockException);
        return CommonResponse.ok("成功", result);
    }

    /**
     * 删除影像
     */
    @RedisLockMD5
    @Override
    public CommonResponse<Boolean> deleteImage(@RequestBody BillSelectAllRequest request) {
        // Fetched by class through the inherited process lookup rather than an injected field,
        // like the other Default processes below.
        return process(DefaultDeleteImageProcess.class).execute(request);
    }

    @Override
    public CommonResponse<ImageDTO> getImageDetail(@PathVariable("imageId") Long imageId, BaseRequest request) {
        // The id comes from the path and the remaining parameters from the request.
        return getImageDetailProcess.execute(imageId, request);
    }

    @Override
    @NotLog
    @AuthorizedDefinition(authorization = false)
    @CrossOrigin
    public Object getImageFile(@PathVariable("imageId") Long imageId, @PathVariable("fileExt") String fileExt, GetImageStreamRequest request) {
        // Returned as Object, whatever the stream process produces; getImageStream uses the same
        // process with the same id and request.
        return getImageStreamProcess.execute(imageId, request);
    }

    @Override
    public CommonResponse<ImageSearchResultBean> getImageList(GetImageListRequest request) {
        // The GET variant binds the request from query parameters.
        return imageListProcess.execute(request);
    }

    @Override
    public CommonResponse getImageListPost(@RequestBody GetImageListRequest request) {
        // Same process as the GET variant, with the request read from the body.
        return imageListProcess.execute(request);
    }

    @Override
    public CommonResponse getImageReturnList(GetImageReturnListRequest request) {
        // Hands the request straight to the return-list process.
        return getImageReturnListProcess.execute(request);
    }

    @NotLog
    @AuthorizedDefinition(authorization = false)
    @CrossOrigin
    @Override
    public Object getImageStream(@PathVariable("imageId") Long imageId, GetImageStreamRequest request) {
        // @CrossOrigin lets browser pages on other origins fetch the stream.
        return getImageStreamProcess.execute(imageId, request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse insertImage(@RequestBody InsertImageRequest request) {
        // Resolved through the process lookup instead of an injected field.
        return process(DefaultInsertImageProcess.class).execute(request);
    }

    @Override
    public CommonResponse moveImage(@PathVariable("imageId") Long imageId, @RequestBody MoveImageRequest request) {
        // Combines the path image id with the body request.
        return moveImageProcess.execute(imageId, request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse personSave(@RequestBody SaveImageRequest request) {
        // Resolved through the process lookup.
        return process(DefaultPersonSaveProcess.class).execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse replaceCoverImage(@RequestBody UpdateImageRequest request) {
        // Uses the looked-up DefaultReplaceCoverImageProcess rather than the injected
        // replaceCoverImageProcess field.
        return process(DefaultReplaceCoverImageProcess.class).execute(request);
    }

    @Override
    public CommonResponse resetImage(@PathVariable("imageId") Long imageId, @RequestBody BaseRequest request) {
        // Combines the path image id with the body request.
        return resetImageProcess.execute(imageId, request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse returnImage(@RequestBody ReturnImageRequest request) {
        // Delegates the body request to the return process.
        return returnImageProcess.execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse<List<Long>> saveImage(@RequestBody SaveImageRequest request) {
        // The process result is a list of Long values.
        return process(DefaultSaveImageProcess.class).execute(request);
    }

    @Override
    public CommonResponse<Boolean> saveImageOrCopyByBase64(@PathVariable("imageId") Long imageId, @RequestBody SaveImageOrCopyRequest request) {
        // Combines the path image id with the body request.
        return saveImageOrCopyBase64Process.execute(imageId, request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse unhookImage(@RequestBody BillSelectAllRequest request) {
        // Resolved through the process lookup.
        return process(DefaultUnhookImageProcess.class).execute(request);
    }

    @RedisLockMD5
    @Override
    public CommonResponse cancelReturnImage(@RequestBody CancelReturnImageRequest request) {
        // Delegates the body request to the cancel process.
        return cancelReturnImageProcess.execute(request);
    }

    @Override
    public CommonResponse rotateImage(Long imageId, @RequestBody RotateImageRequest request) {
        // Passes the image id and body request on together.
        return rotateImageProcess.execute(imageId, request);
    }

    @Override
    public CommonResponse upload(@RequestBody UploadRequest request) {
        // Delegates the body request to the upload process.
        return uploadImageProcess.execute(request);
    }

    @CrossOrigin
    @Override
    public Object downloadImageFile(DownloadImageFileRequest request) {
        // @CrossOrigin lets browser pages on other origins call this download; the result is
        // returned as Object.
        return downloadImageFileProcess.execute(request);
    }

    @Override
    public CommonResponse insertBillImage(@RequestBody InsertBillImageRequest request) {
        // Resolved through the process lookup.
        return process(DefaultInsertBillImageProcess.class).execute(request);
    }

    @Override
    public CommonResponse<UploadMessageResult> uploadMessage(@Valid BaseRequest request) {
        // @Valid runs bean validation on the request before it is delegated.
        return uploadMessageProcess.execute(request);
    }

    @Override
    public CommonResponse<Long> cutImage(@RequestBody CutImageRequest request) {
        // The process result is a Long value.
        return cutImageProcess.execute(request);
    }

    @Override
    public CommonResponse reTransfromImage(BillSelectAllRequest request) {
        // Same request type as deleteImage and unhookImage, but bound without @RequestBody here.
        return reTransfromImageProcess.execute(request);
    }

    @Override
    public CommonResponse uploadAttachment(UploadRequest request) {
        // Bound without @RequestBody, unlike upload, which shares the request type.
        return uploadAttachImageProcess.execute(request);
    }

    @Override
    public CommonResponse sourceFileUpload(@RequestBody SourceFileUploadRequest request) {
        // Delegates the body request to the source file process.
        return sourceFileUploadProcess.execute(request);
    }

    @Override
    public CommonResponse getCoverImageList(@Valid GetCoverImageListRequest request) {
        // @Valid runs bean validation on the request before it is delegated.
        return getCoverImageListProcess.execute(request);
    }

    @Override
    public CommonResponse saveCoverImage(@RequestBody SaveImageRequest request) {
        // Shares SaveImageRequest with saveImage and personSave but uses its own process.
        return saveCoverImageProcess.execute(request);
    }

    @Override
    public CommonResponse deleteCoverImage(@PathVariable("imageId") Long imageId, @RequestBody BaseRequest request) {
        // Combines the path image id with the body request.
        return deleteCoverImageProcess.execute(imageId, request);
    }

    @RedisLockMD5
    @ApiOperation(value = "批量下载勾选影像")
    @RequestMapping(value = "/image/downloadImage", produces = "application/json", method = RequestMethod.POST)
    public CommonResponse downloadImages(@RequestBody DownloadImageRequest request) {
        // Carries its own POST mapping and JSON produces type on this method, and hands the body
        // to the batch download process.
        return downloadImagesProcess.execute(request);
    }

    @RedisLockMD5
    @ApiOperation(value = "重新识别发票")
    @RequestMapping(value = "/image/reRecImage", produces = "application/json", method = RequestMethod.POST)
    public CommonResponse reRecImage(@RequestBody BatchRequest request) {
        // Reads a BatchRequest body and passes it to the re-recognition process, under its own
        // POST mapping.
        return reRecImageProcess.execute(request);
    }
}
