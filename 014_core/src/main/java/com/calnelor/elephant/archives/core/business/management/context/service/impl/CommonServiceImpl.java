/*
 * Serves archive requests that cut across archive kinds, and hands each kind of archive to the
 * service or repository for it. It fills request maps with account-data-type, tenant and
 * organisation details, and checks read permission before it returns image details. It builds a
 * relation summary with the volume and the shelf location. File streaming, checked and
 * optional-watermark, all ends in buildWaterMark and downloadAndWaterMark, and only URLs on the
 * configured storage hosts are fetched. Batch export collects files per request item in
 * queryFiles, runs each file through waterMarkByPermission and packs the results into one zip.
 * Uploads are checked against the tenant's system config, and a cache refresh deletes a Redis
 * counter.
 */
package com.calnelor.elephant.archives.core.business.management.context.service.impl;

import cn.hutool.core.io.IoUtil;
import cn.hutool.core.io.file.FileNameUtil;
import cn.hutool.core.lang.UUID;
import cn.hutool.core.map.MapUtil;
import cn.hutool.core.util.CharsetUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.core.util.ZipUtil;

import com.calnelor.domain.org.OrgDto;
import com.calnelor.domain.tenant.RoleDto;
import com.calnelor.domain.tenant.TenantDto;
import com.calnelor.domain.user.UserDto;
import com.calnelor.elephant.archives.core.business.entity.BorrowResourceEntity;
import com.calnelor.elephant.archives.core.business.entity.FileByteEntity;
import com.calnelor.elephant.archives.core.business.enums.ArchivesTypeEnum;
import com.calnelor.elephant.archives.core.business.enums.AuthTypesEnum;
import com.calnelor.elephant.archives.core.business.enums.CacheEnum;
import com.calnelor.elephant.archives.core.business.enums.EnumUtil;
import com.calnelor.elephant.archives.core.business.enums.QueryTypeEnum;
import com.calnelor.elephant.archives.core.business.foundation.exception.ApplicationException;
import com.calnelor.elephant.archives.core.business.infrastructure.port.OrgService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.RedisService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.TenantService;
import com.calnelor.elephant.archives.core.business.infrastructure.port.UserService;
import com.calnelor.elephant.archives.core.business.location.context.repository.LocationRepository;
import com.calnelor.elephant.archives.core.business.location.context.repository.WarehouseRepository;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.Invoice;
import com.calnelor.elephant.archives.core.business.management.context.domain.entity.SystemConfig;
import com.calnelor.elephant.archives.core.business.management.context.repository.AccountVoucherRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ArchiveFileRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.CommonRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ConfigAccountDataTypeRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.ImageRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.RelationRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VolumeRepository;
import com.calnelor.elephant.archives.core.business.management.context.repository.VoucherRepository;
import com.calnelor.elephant.archives.core.business.management.context.service.ArchiveContext;
import com.calnelor.elephant.archives.core.business.management.context.service.BillService;
import com.calnelor.elephant.archives.core.business.management.context.service.CommonService;
import com.calnelor.elephant.archives.core.business.management.context.service.TicketService;
import com.calnelor.elephant.archives.core.business.management.context.service.VolumeService;
import com.calnelor.elephant.archives.core.business.management.context.service.VoucherService;
import com.calnelor.elephant.archives.core.business.use.context.service.BorrowService;
import com.calnelor.elephant.archives.core.business.util.CommonTools;
import com.calnelor.elephant.archives.core.business.util.EntityServiceWrapper;
import com.calnelor.elephant.archives.core.business.util.RequestBuilder;
import com.calnelor.elephant.archives.core.business.util.RequestParser;
import com.calnelor.elephant.archives.core.business.util.SignatureUtils;
import com.calnelor.elephant.archives.core.business.util.ValidateUtils;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageDto;
import com.calnelor.elephant.archives.core.facade.dto.ArchiveImageRequest;
import com.calnelor.elephant.archives.core.facade.dto.BatchImageRequest;
import com.calnelor.elephant.archives.core.facade.dto.FileWaterMarkRequest;
import com.calnelor.elephant.archives.core.facade.dto.RelationResponse;
import com.calnelor.elephant.archives.core.facade.dto.WaterMarkDto;
import com.calnelor.elephant.archives.core.facade.query.ImageQueryFacade;
import com.calnelor.elephant.archives.core.facade.query.SystemFacade;
import com.calnelor.elephant.basecommon.file.FileManager;
import com.calnelor.elephant.basecommon.help.HttpUtils;
import com.calnelor.elephant.basecommon.help.IdUtil;
import com.calnelor.elephant.basecommon.help.image.ImageUtils;
import com.calnelor.elephant.basecommon.help.image.WaterMarkBO;
import com.calnelor.elephant.basecommon.help.pdf.PdfUtil;
import com.calnelor.elephantarchives.dict.ArchivesType;
import com.calnelor.elephantarchives.dict.BorrowStatus;
import com.calnelor.elephantarchives.dict.CustodyFormType;
import com.calnelor.elephantarchives.dict.EncryptionStatus;
import com.calnelor.elephantarchives.dict.UniteYesNo;
import com.calnelor.elephantarchives.entity.ArchiveFile;
import com.calnelor.elephantarchives.entity.ArchiveIndex;
import com.calnelor.elephantarchives.entity.BaseVoucher;
import com.calnelor.elephantarchives.entity.ConfigAccountDataType;
import com.calnelor.elephantarchives.entity.TicketInvoice;
import com.calnelor.elephantarchives.metadata.EntityMeta;
import com.calnelor.tenant.security.core.context.UserInfoHolder;
import com.calnelor.tenant.security.core.domain.IAuthorizedUser;
import com.calnelor.tenant.security.core.domain.Org;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionOp;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.ConditionQueryRequest;
import com.calnelor.xplat.galaxy.framework.context.ContextKeys;
import com.calnelor.xplat.galaxy.framework.context.ContextService;

import io.vavr.Tuple;
import io.vavr.Tuple2;

import java.nio.charset.StandardCharsets;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import lombok.AllArgsConstructor;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.assertj.core.util.Lists;
import org.redisson.api.RAtomicLong;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.core.env.Environment;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

/**
 * Lombok builds one constructor over every final instance field, so Spring injects all the
 * collaborators below through it; the static logger is not part of that constructor.
 */
@Service
@AllArgsConstructor
@SuppressWarnings("all")
public class CommonServiceImpl implements CommonService {

     /**
      * Used only by the batch zip export, to record per-item failures before they are turned into
      * the error-list entry.
      */
     private final static Logger log = LoggerFactory.getLogger(CommonServiceImpl.class);
     private final VolumeService volumeService;
     private final VoucherService voucherService;
     private final BillService billService;
     private final TicketService ticketService;
     private final CommonRepository commonRepository;
     private final RelationRepository relationRepository;
     private final AccountVoucherRepository accountVoucherRepository;
     private final VolumeRepository volumeRepository;
     private final LocationRepository locationRepository;
     private final WarehouseRepository warehouseRepository;
     private final ArchiveContext archiveContext;
     private final UserService userService;
     private final BorrowService borrowService;
     private final ImageRepository imageRepository;
     private final ConfigAccountDataTypeRepository configAccountDataTypeRepository;
     private final EntityServiceWrapper entityServiceWrapper;
     private final FileManager fileManager;
     private final SystemFacade systemFacade;
     private final ArchiveFileRepository archiveFileRepository;
     private final OrgService orgService;
     private final ContextService contextService;
     private final TenantService tenantService;
     private final VoucherRepository voucherRepository;
     private final RedisService redisService;
     private final ImageQueryFacade imageQueryFacade;
     /**
      * Read by isFilePlatformUrl for the two storage base URL properties that decide which file
      * URLs may be downloaded.
      */
     private final Environment environment;
     /**
      * Put in front of the file name by checkFileName when an encrypted file's stored cipher no
      * longer matches one recomputed from its URL; fileWaterMark looks for it to choose the
      * "falsify" download name.
      */
     private static final String FILE_NAME_PRE = "【文件已篡改】-";
     /**
      * Compared with the extension ignoring case, so "PDF" and "pdf" both take the PDF watermark
      * branch.
      */
     private static final String PDF_FILE_TYPE = "pdf";

     /**
      * Looks up the account data type config that matches the archive kind and the map's contents,
      * then writes its id, number and name back into the same map in place.
      */
     @Override
     public void assemblyAccountData(ArchivesTypeEnum archivesTypeEnum, Map<String, Object> map) {

          ConfigAccountDataType configAccountDataType = configAccountDataTypeRepository.findConfigAccountDataType(archivesTypeEnum, map);
          map.put("account_data_type_id", configAccountDataType.getId());
          map.put("account_data_type_no", configAccountDataType.getTypeNo());
          map.put("account_data_type_name", configAccountDataType.getTypeName());
          // The custody form type key is filled with the same config id as account_data_type_id,
          // not with a separate value.
          map.put("custodyFormType.id", configAccountDataType.getId());
     }

     /**
      * Fills a request map in place with tenant and company identifiers from the tenant and
      * organisation lookups, and sets the per-request tenant context as it does so.
      */
     @Override
     public void assemblyUserCenterInfo(Map<String, Object> map) {

          String tenantCode = MapUtils.getString(map, "tenant_code");
          String orgCode = MapUtils.getString(map, "org_code");
          // Each check is passed the failing case, a blank code, together with its message, so a
          // blank tenant_code or org_code stops the call before any lookup.
          ValidateUtils.checkArgument(StringUtils.isBlank(tenantCode), String.format("%s 不能为空!", "tenant_code"));
          ValidateUtils.checkArgument(StringUtils.isBlank(orgCode), String.format("%s 不能为空!", "org_code"));
          // 1. 补充tenantId
          Optional<Long> tenantIdOptional = tenantService.getTenantByTenantCode(tenantCode).map(TenantDto::getTenantId);

          // When no tenant matches the code, nothing below runs and the map gets no tenant_id, org
          // or company fields, with no error raised.
          tenantIdOptional
                  .ifPresent(tenantId -> {
                       map.put("tenant_id", tenantId);

                       // 2. 补充orgCode orgId公司 id code name
                       Optional<OrgDto> orgOptional = orgService.getOrgByOrgCode(tenantId, orgCode);
                       // An unknown org code under a known tenant is rejected here, after
                       // tenant_id has already been put in the map.
                       ValidateUtils.checkArgument(!orgOptional.isPresent(), String.format("%s : { %s } 组织类型非公司!", "org_code", orgCode));

                       orgOptional.ifPresent(org -> {
                            // org_code is overwritten with the value the organisation service
                            // returns, which replaces whatever form the caller sent.
                            map.put("org_code", org.getOrgCode());
                            map.put("org_id", org.getOrgId());
                            map.put("company_id", org.getCompanyId());
                            map.put("company_name", org.getCompanyName());
                            map.put("company_code", org.getCompanyCode());

                       });

                       // 补充上下文租户信息
                       contextService.set(ContextKeys.StringKeys.TENANTID_KEY, String.valueOf(tenantId));
                       // The tenant id is stored under both a string key and a long key, so
                       // readers of either key type see it.
                       contextService.set(ContextKeys.StringKeys.TENANTCODE_KEY, tenantCode);
                       contextService.set(ContextKeys.LongKeys.TENANT_ID, tenantId);

                       // A minimal user holding only tenant id and code is put in place only when
                       // no user is bound yet, so an already logged-in user is never replaced.
                       if (UserInfoHolder.get() == null) {
                            UserDto userDto = new UserDto();
                            userDto.setTenantId(tenantId);
                            userDto.setTenantCode(tenantCode);
                            UserInfoHolder.put(userDto);
                       }

                  });
     }

     /**
      * Turns a ticket filter into the archive index rows that relation records link to the
      * matching ticket invoices.
      */
     @Override
     public List<ArchiveIndex> findArchiveIndexByTicket(Invoice invoice) {

          // Each OQS result map is turned into a TicketInvoice only so that its id can be read.
          List<Long> invoiceIds = ticketService.listTicket(invoice)
                  .stream().map(TicketInvoice::fromOQSMap).map(TicketInvoice::getId).collect(Collectors.toList());

          // Returning early keeps an empty id list from reaching the relation query.
          if (invoiceIds.isEmpty()) {
               return Lists.emptyList();
          }

          return relationRepository.findArchiveIndex(invoiceIds, ArchivesTypeEnum.TICKET_INVOICE.getValue());
     }

     /**
      * 影像查询
      *
      * @param archiveImageRequest 数据id  档案状态
      */
     @Override
     public List<ArchiveImageDto> queryImages(ArchiveImageRequest archiveImageRequest) {

          // Converts the request's raw id, archive type and query type to numbers; the query type
          // picks the detail service, and a valid archive type switches to the narrower
          // queryArchiveInfo path.
          Long id = CommonTools.getLong(archiveImageRequest.getId());
          String status = archiveImageRequest.getArchiveStatus();
          String keyWord = archiveImageRequest.getKeyWord();
          Integer archiveType = CommonTools.getInteger(archiveImageRequest.getArchiveType());
          Integer queryTypeValue = CommonTools.getInteger(archiveImageRequest.getType());
          Optional<QueryTypeEnum> queryTypeEnum = QueryTypeEnum.fromValue(queryTypeValue);

          // An unknown query type is passed as the failing case, which is why queryTypeEnum.get()
          // below is reached only when the value is present.
          ValidateUtils.checkArgument(!queryTypeEnum.isPresent(), "查询的档案类型:" + queryTypeValue + "未实现详情查询");
          Optional<ArchivesTypeEnum> archivesTypeEnum = ArchivesTypeEnum.fromValue(archiveType);

          QueryTypeEnum queryType = queryTypeEnum.get();
          // Access is checked against the archive kind that matches the query type before any
          // detail data is read, so a missing or out-of-org record never reaches the detail
          // services.
          checkAccessPermission(convert(queryType), id);

          // A valid archive type wins over the plain switch below; for example, VOLUME with an
          // archive type goes to queryVolumeInfo, not listVolumeDetail.
          if (archivesTypeEnum.isPresent()) {
               return queryArchiveInfo(id, queryTypeEnum.get(), archivesTypeEnum.get(), keyWord, status);
          }

          switch (queryType) {
               case VOLUME:
                    return volumeService.listVolumeDetail(id, status);
               case VOUCHER:
                    return voucherService.listVoucherDetails(id, status);
               case BILL:
                    return billService.listBillDetails(id, status);
               case TICKET_INVOICE:
                    return ticketService.listTicketDetails(id, status);
               default:
                    break;
          }

          // Reached only for query types outside the four handled cases, and the caller then gets
          // null rather than an empty list.
          return null;

     }

     /**
      * Maps the four query types that have a matching archive kind; every other query type falls
      * through to ATTACHMENT.
      */
     public ArchivesTypeEnum convert(QueryTypeEnum queryTypeEnum) {

          switch (queryTypeEnum) {
               case VOLUME:
                    return ArchivesTypeEnum.VOLUME;

               case VOUCHER:
                    return ArchivesTypeEnum.VOUCHER;
               case BILL:
                    return ArchivesTypeEnum.BILL;
               case TICKET_INVOICE:
                    return ArchivesTypeEnum.TICKET_INVOICE;
               default:
                    break;
          }

          return ArchivesTypeEnum.ATTACHMENT;

     }

     /**
      * Counts records of the given kind that have this id and, for a user bound to organisations,
      * an org_id among theirs; a count of zero is passed as the failing case with the "not found
      * or no permission" message.
      */
     public void checkAccessPermission(ArchivesTypeEnum typeEnum, Long id) {

          // Relies on a user already being bound for this request; the user's current
          // organisations limit what may be seen.
          final IAuthorizedUser authorizedUser = UserInfoHolder.get();

          // id必传
          RequestBuilder builder = new RequestBuilder().field("id", ConditionOp.eq, id);

          // 数据权限, 权限为空查询所有,不为空按照对应的org判断
          Set<Org> currentOrgSet = authorizedUser.getCurrentOrgs();

          // An empty or missing org set adds no org filter, so the count then tests only whether
          // the id exists.
          if (CollectionUtils.isNotEmpty(currentOrgSet)) {
               Set<Long> orgIds = currentOrgSet.stream().map(Org::getOrgId).collect(Collectors.toSet());
               builder.field("org_id", ConditionOp.in, orgIds);
          }

          // archiveContext picks the service for the archive kind, so the same id filter is
          // counted against that kind's own data.
          Integer count = archiveContext.choose(typeEnum).countArchive(builder.build());
          ValidateUtils.checkArgument(count == 0, "数据不存在或无权限");

     }

     /**
      * Checks the raw archive type and hands the whole request to that kind's detail-image lookup;
      * unlike queryImages it makes no permission check.
      */
     public List<ArchiveImageDto> getImages(ArchiveImageRequest imageRequest) {

          Optional<ArchivesTypeEnum> archivesTypeEnumOptional = ArchivesTypeEnum.fromValue(CommonTools.getInteger(imageRequest.getArchiveType()));
          ValidateUtils.checkArgument(!archivesTypeEnumOptional.isPresent(), "档案类型:" + imageRequest.getArchiveType() + "错误");

          return archiveContext.choose(archivesTypeEnumOptional.get()).listDetailImages(imageRequest);
     }

     /**
      * Builds the borrow-status texts, the volume number and a readable shelf path for one archive
      * record, and stops early, leaving later fields unset, as soon as a link in the chain is
      * missing.
      */
     @Override
     public RelationResponse queryRelationInfo(String entityType, Long entityId) {

          RelationResponse relationResponse = new RelationResponse();
          Map<String, Object> aoucherDetail = commonRepository.findOneArchive(entityId, entityType);

          // A record that is not found gives an empty response rather than an error.
          if (MapUtils.isEmpty(aoucherDetail)) {
               return relationResponse;
          }

          // A missing or unknown status code falls back to BorrowStatus._0, so both description
          // fields are always set for a found record.
          BorrowStatus paperBorrowStatus = EnumUtil.fromCode(BorrowStatus.class, MapUtils.getString(aoucherDetail, "paper_borrow_status"), BorrowStatus._0);
          BorrowStatus borrowStatus = EnumUtil.fromCode(BorrowStatus.class, MapUtils.getString(aoucherDetail, "borrow_status"), BorrowStatus._0);

          relationResponse.setPaperBorrowStatusDes(paperBorrowStatus.getDesc());
          relationResponse.setBorrowStatusDes(borrowStatus.getDesc());

          // 查询实物档案绑定的凭证
          List<BaseVoucher> voucherList = relationRepository.findRelationVoucher(entityId, Integer.valueOf(entityType), MapUtil.of("custody_form_type", CustodyFormType._2.getCode()));

          if (CollectionUtils.isEmpty(voucherList)) {
               return relationResponse;
          }

          // Only the first bound voucher's volume is used, even when several vouchers are
          // returned.
          Long volumeId = voucherList.get(0).getVolumeId();

          if (volumeId == null) {
               return relationResponse;
          }

          Map<String, Object> volumeInfo = volumeRepository.findVolumeInfoById(volumeId);
          // The response's volumeId field is filled with the volume number, not the numeric id.
          relationResponse.setVolumeId(MapUtils.getString(volumeInfo, EntityMeta.Volume.VOLUME_NO.code()));

          Long warehouseId = MapUtils.getLong(volumeInfo, EntityMeta.Volume.WAREHOUSE_ID.code());
          Long locationId = MapUtils.getLong(volumeInfo, EntityMeta.Volume.LOCATION_ID.code());

          // The location path needs both a warehouse id and a location id on the volume; if either
          // is missing the response keeps only the statuses and volume number.
          if (warehouseId == null || locationId == null) {
               return relationResponse;
          }

          Map<String, Object> locationInfo = locationRepository.findLocationById(locationId);
          List<Map<String, Object>> warehouseInfo = warehouseRepository.findWarehouseByIds(Collections.singletonList(warehouseId));

          // Tracing warehouse "W1" and a location with cabinet 3, area A, col 2 and row 5 gives
          // "W1/3柜/A区/2行/5列"; a missing location leaves "W1/" with its trailing slash, and a
          // missing warehouse drops the "W1/" part.
          StringBuilder locationName = new StringBuilder();

          if (CollectionUtils.isNotEmpty(warehouseInfo)) {
               locationName.append(MapUtils.getString(warehouseInfo.get(0), EntityMeta.Warehouse.NAME.code())).append("/");
          }

          if (MapUtils.isNotEmpty(locationInfo)) {
               locationName.append(MapUtils.getString(locationInfo, EntityMeta.Location.CABINET_NO.code())).append("柜").append("/");
               locationName.append(MapUtils.getString(locationInfo, EntityMeta.Location.AREA.code())).append("区").append("/");
               locationName.append(MapUtils.getString(locationInfo, EntityMeta.Location.COL.code())).append("行").append("/");
               locationName.append(MapUtils.getString(locationInfo, EntityMeta.Location.ROW.code())).append("列");
          }

          relationResponse.setLocation(locationName.toString());

          return relationResponse;
     }


     /**
      * VOLUME and VOUCHER queries go to their own services with the archive kind; every other
      * query type goes to the bill service, which takes the kind's archivesType code instead of
      * the enum.
      */
     private List<ArchiveImageDto> queryArchiveInfo(Long id, QueryTypeEnum queryTypeEnum, ArchivesTypeEnum archivesTypeEnum, String keyWord, String status) {

          switch (queryTypeEnum) {
               case VOLUME:
                    return volumeService.queryVolumeInfo(id, archivesTypeEnum, keyWord, status);
               case VOUCHER:
                    return voucherService.queryVoucherInfo(id, archivesTypeEnum, keyWord, status);
               default:
                    break;
          }

          return billService.queryBillAndTicketInfo(id, archivesTypeEnum.getArchivesType(), keyWord, status);
     }


     /**
      * An entityType of "1" means entityId is a borrow-resource id, so the image URL and the
      * watermark rule come from that borrow record; any other value treats entityId as an image
      * record id and takes the watermark from the user's roles.
      */
     @Override
     public ResponseEntity<byte[]> fileWaterMarkById(String entityType, Long entityId, boolean inline) {
          if ("1".equals(entityType)) {
               // A missing borrow record raises an error with the id, rather than failing later on
               // a null.
               BorrowResourceEntity entity = Optional.ofNullable(borrowService.getBorrowResource(entityId)).orElseThrow(() -> new ApplicationException("根据id:{}未查询到借阅信息！", entityId));
               String imgUrl = voucherService.getImgUrl(entity.getResourceId(), entity.getResourceType());
               if (StringUtils.isBlank(imgUrl)) {
                    throw new ApplicationException("根据id：{} type：{}未查到影像信息！", entity.getResourceId(), entity.getResourceType());
               }
               String fileName = FileNameUtil.getName(imgUrl);
               if (StringUtils.isBlank(fileName) && !FileNameUtil.containsInvalid(fileName)) {
                    throw new ApplicationException("获取文件名异常！" + fileName);
               }
               String mark = null;
               // The watermark is applied only when the borrow grant's auth types contain the
               // WATER value as a string; the mark is the user name followed by the eight-digit
               // BASIC_ISO_DATE date.
               if (entity.getAuthTypes().contains(AuthTypesEnum.WATER.getValue().toString())) {
                    mark = UserInfoHolder.get().getUserName() + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
               }
               return buildWaterMark(imgUrl, fileName, mark, inline);
          }
          // The image record is used without a null check, so only its file URL being blank is
          // reported as an error.
          ArchiveFile image = imageRepository.getImageById(entityId);
          if (StringUtils.isBlank(image.getFileUrl())) {
               throw new ApplicationException("根据id：{}未查到影像地址！", entityId);
          }
          String fileName = FileNameUtil.getName(image.getFileUrl());
          if (StringUtils.isBlank(fileName) && !FileNameUtil.containsInvalid(fileName)) {
               throw new ApplicationException("获取文件名异常！" + fileName);
          }
          // Here the watermark depends on the login user's roles and the tenant config, not on any
          // borrow grant.
          String mark = getMarkByAuthPermission();
          return buildWaterMark(image.getFileUrl(), fileName, mark, inline);
     }

     /**
      * Streams a file by URL, takes its name from the URL when none is given, and with a record id
      * runs the cipher check that may mark the name as tampered.
      */
     @Override
     public ResponseEntity<byte[]> waterMarkByPermission(FileWaterMarkRequest request) {

          String fileName = request.getFileName();
          String fileUrl = request.getFileUrl();

          if (StringUtils.isBlank(fileName)) {
               fileName = FileNameUtil.getName(fileUrl);
          }

          if (null != request.getId()) {
               fileName = checkFileName(request.getId(), fileName);
          }

          if (StringUtils.isBlank(fileName) && !FileNameUtil.containsInvalid(fileName)) {
               throw new ApplicationException("获取文件名异常！" + fileName);
          }

          // The final name is written back into the request, so callers such as the batch zip can
          // reuse the possibly prefixed name for the zip entry.
          request.setFileName(fileName);

          String mark = getMarkByAuthPermission();

          return buildWaterMark(fileUrl, fileName, mark, request.getInline());
     }

     /**
      * Returns the name unchanged when no archive file has this id; AtomicReference only lets the
      * lambda hand back the checked name.
      */
     private String checkFileName(Long id, String fileName) {
          AtomicReference<String> result = new AtomicReference<>(fileName);
          archiveFileRepository.findArchivesById(id).ifPresent(file -> {
               result.set(checkFileName(file, fileName));
          });
          return result.get();
     }

     /**
      * Only files whose encryption status is _1 are checked; when the dump flag is _1 the dump
      * cipher is checked against the dump URL, and otherwise the main cipher against the main URL.
      * A mismatch returns the name with FILE_NAME_PRE in front.
      */
     private String checkFileName(ArchiveFile file, String fileName) {
          if (EncryptionStatus._1.getCode().equals(file.getEncryptionStatus())) {
               if (UniteYesNo._1.getCode().equals(file.getDumpFlag())) {
                    if (!StringUtils.equals(file.getDumpCipher(), SignatureUtils.getCipher(file.getDumpOssUrl(), file.getEncryptionMethod()))) {
                         return FILE_NAME_PRE + fileName;
                    }
               } else {
                    if (!StringUtils.equals(file.getCipher(), SignatureUtils.getCipher(file.getFileUrl(), file.getEncryptionMethod()))) {
                         return FILE_NAME_PRE + fileName;
                    }
               }
          }
          return fileName;
     }


     /**
      * Like waterMarkByPermission, but the caller decides on the watermark, and the download name
      * is replaced by a fixed name that only shows the tamper result.
      */
     @Override
     public ResponseEntity<byte[]> fileWaterMark(WaterMarkDto dto) {
          String fileName = dto.getFileName();
          String fileUrl = dto.getFileUrl();
          if (StringUtils.isBlank(fileName)) {
               fileName = FileNameUtil.getName(fileUrl);
          }
          // The id is passed on whether or not it is set, and checkFileName keeps the name when no
          // file is found.
          fileName = checkFileName(dto.getId(), fileName);
          if (StringUtils.isBlank(fileName) && !FileNameUtil.containsInvalid(fileName)) {
               throw new ApplicationException("获取文件名异常！" + fileName);
          }
          String fileType = FileNameUtil.extName(fileName);

          // For example "scan.pdf" becomes "normal.pdf", while a prefixed tampered name becomes
          // "falsify.pdf"; the original base name is dropped in both cases.
          if (fileName.contains(FILE_NAME_PRE)) {
               fileName = "falsify." + fileType;
          } else {
               fileName = "normal." + fileType;
          }
          dto.setFileName(fileName);

          String mark = null;

          // The flag from the request alone turns the mark on, and the mark text uses the same
          // user-name-plus-date form as the other paths.
          if (dto.getFileWarterMark()) {
               mark = UserInfoHolder.get().getUserName() + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
          }
          return buildWaterMark(fileUrl, fileName, mark, dto.getInline());
     }

     /**
      * Always answers 200. Content is shown inline only when inline is asked for and the bytes
      * were actually watermarked, since downloadAndWaterMark sets preview only then; a plain
      * download is always sent as an octet-stream attachment.
      */
     private ResponseEntity<byte[]> buildWaterMark(String fileUrl, String fileName, String mark, boolean inline) {
          ResponseEntity.BodyBuilder bodyBuilder = ResponseEntity.ok();
          FileByteEntity entity = downloadAndWaterMark(fileUrl, fileName, mark);
          if (inline && entity.isPreview()) {
               // The name is URL-encoded as UTF-8 so that non-ASCII names survive in the header;
               // the content type is guessed from the extension, with octet-stream as the
               // fallback.
               bodyBuilder.header(HttpHeaders.CONTENT_DISPOSITION, "inline; filename=" + URLUtil.encode(fileName, StandardCharsets.UTF_8));
               bodyBuilder.contentType(MediaTypeFactory.getMediaType(fileName).orElse(MediaType.APPLICATION_OCTET_STREAM));
          } else {
               bodyBuilder.header(HttpHeaders.CONTENT_DISPOSITION, "attachment; filename=" + URLUtil.encode(fileName, StandardCharsets.UTF_8));
               bodyBuilder.contentType(MediaType.APPLICATION_OCTET_STREAM);
          }
          bodyBuilder.contentLength(entity.getFileLength());
          return bodyBuilder.body(entity.getBytes());
     }

     /**
      * Gives a mark only when some role of the login user has a resource set whose code equals the
      * tenant's configured watermark resource code; otherwise null, which means no watermark.
      */
     private String getMarkByAuthPermission() {
          String mark = null;
          Set<RoleDto> roleSet = userService.getLoginUserRoleInfo();
          SystemConfig systemConfig = systemFacade.findOneSysConfig(UserInfoHolder.get().getTenantId());
          if (roleSet.stream().anyMatch(r -> r.getResourcesets().stream().anyMatch(a -> systemConfig.getWaterMarkResourceCode().equals(a.getResourcesetCode())))) {
               mark = UserInfoHolder.get().getUserName() + LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE);
          }
          return mark;
     }

     /**
      * Refuses URLs outside the storage hosts, then watermarks images or PDFs when a mark is
      * given, and otherwise returns the raw bytes; only the watermark branches set preview to
      * true.
      */
     @Override
     public FileByteEntity downloadAndWaterMark(String fileUrl, String fileName, String mark) {
          ValidateUtils.checkArgument(!isFilePlatformUrl(fileUrl), "文件地址不是文件平台地址！" + fileUrl);
          // The type comes from fileName, not from the URL, so a renamed "falsify.pdf" still takes
          // the PDF branch.
          String fileType = FileNameUtil.extName(fileName);
          FileByteEntity fileByteEntity = new FileByteEntity();
          fileByteEntity.setFileName(fileName);
          fileByteEntity.setFileType(fileType);
          // 图片
          if (Arrays.stream(ImageIO.getWriterFileSuffixes()).anyMatch(t -> t.equalsIgnoreCase(fileType)) && StringUtils.isNotBlank(mark)) {
               WaterMarkBO bo = new WaterMarkBO(fileUrl, mark, null, 30, 20);
               try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                    ImageUtils.waterMarkWord(byteArrayOutputStream, bo);
                    byte[] bytes = byteArrayOutputStream.toByteArray();
                    fileByteEntity.setBytes(bytes);
                    fileByteEntity.setFileLength((long) bytes.length);
                    fileByteEntity.setPreview(true);
                    return fileByteEntity;
               } catch (Exception e) {
                    // Any watermarking failure is wrapped with the URL and does not fall back to
                    // the plain download.
                    throw new ApplicationException("图片生成水印异常！url:{}", e, fileUrl);
               }
          }

          // pdf
          if (PDF_FILE_TYPE.equalsIgnoreCase(fileType) && StringUtils.isNotBlank(mark)) {
               WaterMarkBO bo = new WaterMarkBO(fileUrl, mark, null, 20, -20);
               try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
                    PdfUtil.waterMarkWord(byteArrayOutputStream, bo);
                    byte[] bytes = byteArrayOutputStream.toByteArray();
                    fileByteEntity.setBytes(bytes);
                    fileByteEntity.setFileLength((long) bytes.length);
                    fileByteEntity.setPreview(true);
                    return fileByteEntity;
               } catch (Exception e) {
                    throw new ApplicationException("pdf生成水印异常！url:{}", e, fileUrl);
               }
          }

          // 下载
          try (InputStream inputStream = HttpUtils.doGetInputStream(fileUrl)) {
               byte[] bytes = IoUtil.readBytes(inputStream);
               fileByteEntity.setBytes(bytes);
               fileByteEntity.setFileLength((long) bytes.length);
               fileByteEntity.setPreview(false);
               return fileByteEntity;
          } catch (Exception e) {
               throw new ApplicationException("下载文件失败！url:{}", e, fileUrl);
          }
     }

     /**
      * 只取文件平台（tower存储、minio）上的文件
      */
     private boolean isFilePlatformUrl(String fileUrl) {
          return Stream.of(environment.getProperty("tower.storage.url"), environment.getProperty("filestorage.minio.endpoint"))
                  .filter(StringUtils::isNotBlank).map(URI::create)
                  .anyMatch(base -> StringUtils.startsWithIgnoreCase(fileUrl, base.getScheme() + "://" + base.getRawAuthority() + "/"));
     }

     /**
      * Despite the relation lookups around it, this reads only the files attached directly to one
      * entity id.
      */
     private List<ArchiveFile> singleNoRelation(Long entityId) {
          return archiveFileRepository.findArchivesByEntityIds(Collections.singleton(entityId));
     }


     /**
      * Gives one (label, files) pair per request item, with the label "TypeName-id" used as the
      * zip folder or prefix. Non-vouchers and vouchers with no relation root use their own files;
      * a voucher root with includeDescendants gathers the files of every related index on the
      * requested page, and otherwise the root entity's own files.
      */
     private List<Tuple2<String, List<ArchiveFile>>> queryFiles(BatchImageRequest request) {
          return request.getList().stream()
                  .map(
                          imagesQueryCommand -> {
                               Long entityId = Long.valueOf(imagesQueryCommand.getId());
                               String fileName = StrUtil.join("-", imagesQueryCommand.getType().getName(), entityId);
                               // 非凭证
                               if (!ArchivesTypeEnum.VOUCHER.equals(imagesQueryCommand.getType())) {
                                    return Tuple.of(fileName, singleNoRelation(entityId));
                               }
                               // 凭证无关联信息
                               Optional<ArchiveIndex> rootOptional = relationRepository.findRelation(entityId, imagesQueryCommand.getType(), entityId);
                               if (!rootOptional.isPresent()) {
                                    return Tuple.of(fileName, singleNoRelation(entityId));
                               }
                               // 包含下级档案
                               if (imagesQueryCommand.isIncludeDescendants()) {
                                    // The descendant query is paged by the item's page number and
                                    // size, so one item returns only one page of related archives.
                                    RequestParser requestParser = RequestParser.parse(new ConditionQueryRequest());
                                    requestParser.pageNo(imagesQueryCommand.getPageNo()).pageSize(imagesQueryCommand.getPageSize());
                                    if (StringUtils.isNotBlank(imagesQueryCommand.getArchiveType())) {
                                         // An archive type code widens to the set of all archive
                                         // kinds that share it, and these are matched with an IN
                                         // filter on the index entity type.
                                         requestParser.field(EntityMeta.ArchiveIndex.ENTITY_TYPE.code(), ConditionOp.in, ArchivesTypeEnum.fromArchivesType(ArchivesType.fromCode(imagesQueryCommand.getArchiveType())).stream().map(ArchivesTypeEnum::getValue).collect(Collectors.toSet()));
                                    }
                                    // Extra properties become equality filters under their raw
                                    // keys, and null properties add none.
                                    org.apache.commons.collections4.MapUtils.emptyIfNull(imagesQueryCommand.getProperties()).forEach((key, value) -> {
                                         requestParser.field(key, ConditionOp.eq, value);
                                    });
                                    // The root is counted among its own results only when the
                                    // voucher's virtual flag equals UniteYesNo._0.
                                    boolean includeSelf = StringUtils.equals(UniteYesNo._0.getCode(), voucherRepository.findVoucherById(entityId).getVirtualFlag());
                                    Tuple2<Integer, List<ArchiveIndex>> relationIncludeChildren = relationRepository.findRelationIncludeChildren(rootOptional.get(), includeSelf, requestParser.getRequest());
                                    List<ArchiveIndex> archiveIndexList = relationIncludeChildren._2;
                                    List<ArchiveFile> archiveFileList = archiveIndexList.stream().map(a -> {
                                         return singleNoRelation(a.getEntityId());
                                    }).flatMap(Collection::stream).collect(Collectors.toList());
                                    return Tuple.of(fileName, archiveFileList);
                               }
                               return Tuple.of(fileName, rootOptional.map(a -> singleNoRelation(a.getEntityId())).orElseGet(Collections::emptyList));
                          }
                  )
                  .collect(Collectors.toList());
     }

     /**
      * Zips all requested files, each streamed through waterMarkByPermission as an attachment, and
      * adds a text entry listing items that had no files or failed; the zip gets a random UUID
      * name.
      */
     @Override
     public ResponseEntity<byte[]> zipImageByVoucherId(BatchImageRequest batchRequest) {
          ValidateUtils.checkArgument(CollectionUtils.isEmpty(batchRequest.getList()), "请求参数不能为空!");
          List<Tuple2<String, List<ArchiveFile>>> tuple2List = queryFiles(batchRequest);
          ResponseEntity.BodyBuilder bodyBuilder = ResponseEntity.ok();
          // Slots: a null list counts 1 and an empty list 0; for item sizes 1, 3 and 0 the sum is
          // 4 and the arrays hold 5, the extra one being for the error list.
          int sum = tuple2List.stream().mapToInt(a -> a._2 == null ? 1 : a._2.size()).sum();
          // 多留一个位置给异常文件列表
          InputStream[] inputStreams = new InputStream[sum + 1];
          String[] paths = new String[sum + 1];
          try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {
               AtomicInteger i = new AtomicInteger(0);
               StringBuilder errorFile = new StringBuilder();
               // i always points at the next free slot and moves on only after a stream and its
               // path are both stored, so a file that fails leaves no half-filled slot.
               tuple2List.forEach(t -> {
                    try {
                         if (CollectionUtils.isEmpty(t._2)) {
                              errorFile.append("\n").append(t._1);
                         } else if (t._2.size() == 1) {
                              FileWaterMarkRequest request = new FileWaterMarkRequest();
                              request.setInline(false);
                              request.setFileUrl(t._2.get(0).getFileUrl());
                              request.setFileName(checkFileName(t._2.get(0), StringUtils.join(new String[]{t._2.get(0).getFileName(), t._2.get(0).getFileExt()}, ".")));
                              inputStreams[i.get()] = new ByteArrayInputStream(waterMarkByPermission(request).getBody());
                              paths[i.get()] = File.separator + t._1 + "_" + request.getFileName();
                              i.getAndIncrement();
                         } else {
                              t._2.forEach(a -> {
                                   FileWaterMarkRequest request1 = new FileWaterMarkRequest();
                                   request1.setInline(false);
                                   request1.setFileUrl(a.getFileUrl());
                                   request1.setFileName(checkFileName(a, StringUtils.join(new String[]{a.getFileName(), a.getFileExt()}, ".")));
                                   inputStreams[i.get()] = new ByteArrayInputStream(waterMarkByPermission(request1).getBody());
                                   paths[i.get()] = File.separator + t._1 + File.separator + ArchivesTypeEnum.fromValue(CommonTools.getInteger(a.getEntityType())).get().getName() + "-" + a.getEntityId().toString() + "-" + request1.getFileName();
                                   i.getAndIncrement();
                              });
                         }
                    } catch (Exception e) {
                         log.error(e.getMessage(), e);
                         errorFile.append("\n").append(t._1).append(":").append(e.getMessage());
                    }
               });
               // count starts at the number of filled slots and gains one only when an error entry
               // is written into the reserved slot at i.
               int count = i.get();
               if (StrUtil.isNotBlank(errorFile)) {
                    inputStreams[i.get()] = new ByteArrayInputStream(("获取文件异常：" + errorFile.toString()).getBytes(CharsetUtil.CHARSET_UTF_8));
                    paths[i.get()] = File.separator + "异常文件列表.txt";
                    count++;
               }
               // Copying the first count entries trims the unused trailing slots, so the zip never
               // gets null streams or paths.
               ZipUtil.zip(byteArrayOutputStream, Arrays.copyOf(paths, count), Arrays.copyOf(inputStreams, count));
               bodyBuilder.contentLength(byteArrayOutputStream.size());
               bodyBuilder.header(HttpHeaders.CONTENT_DISPOSITION, "attachment;filename=" + UUID.fastUUID().toString(true) + ".zip");
               bodyBuilder.contentType(MediaType.APPLICATION_OCTET_STREAM);
               return bodyBuilder.body(byteArrayOutputStream.toByteArray());
          } catch (Exception e) {
               throw new ApplicationException(e);
          } finally {
               // The finally block closes every stream that was created, whether the zip succeeded
               // or an exception was rethrown.
               for (InputStream inputStream : inputStreams) {
                    if (inputStream != null) {
                         IoUtil.close(inputStream);
                    }
               }
          }
     }

     /**
      * Checks the upload against the tenant's allowed extensions and size limit, then stores it
      * under a random name and returns the file manager's result; the original base name is
      * dropped.
      */
     @Override
     public String uploadFile(MultipartFile file) {
          ValidateUtils.checkNotNull(file, "文件不能为空！");
          ValidateUtils.checkArgument(StringUtils.isBlank(file.getOriginalFilename()), "文件名不能为空！");
          ValidateUtils.checkArgument(file.getSize() < 1, "文件不能为空！");
          String fileType = FileNameUtil.extName(file.getOriginalFilename());

          SystemConfig systemConfig = systemFacade.findOneSysConfig(UserInfoHolder.get().getTenantId());
          // Extensions are compared ignoring case, so "PNG" matches an allowed "png".
          long count = systemConfig.getUploadFileTypeSet().stream().filter(type -> StringUtils.equalsIgnoreCase(type, fileType)).count();
          ValidateUtils.checkArgument(count < 1, "不允许上传该文件类型" + fileType);
          // The limit is given in MB; with a limit of 10 the maximum is 10 × 1024 × 1024 =
          // 10485760 bytes, and the long literals keep the product in long arithmetic.
          ValidateUtils.checkArgument(file.getSize() > systemConfig.getUploadFileSize() * 1024L * 1024L, "文件大小不能超过" + systemConfig.getUploadFileSize() + "MB");
          try {
               InputStream inputStream = file.getInputStream();
               // For example "report.PDF" is stored as a 32-character random hex id followed by
               // ".PDF", keeping the extension's original case.
               String uuid = IdUtil.fastSimpleUUID();
               return fileManager.uploadFile(uuid + "." + fileType, inputStream);
          } catch (Exception e) {
               throw new ApplicationException("文件上传失败！", e);
          }
     }

     /**
      * Deletes the Redis atomic long kept under the cache type's key, so the next read finds no
      * counter; deletion is only tried when the key exists.
      */
     @Override
     public void refreshCache(String cacheType) {
          CacheEnum cacheEnum = CacheEnum.fromValueAbsolute(cacheType);
          // An unknown cache type is passed as the failing case, so cacheEnum is not null by the
          // time its key is read.
          ValidateUtils.checkArgument(cacheEnum == null, "无效缓存类型!");
          RAtomicLong atomicLong = redisService.getAtomicLong(cacheEnum.getKey());
          if (atomicLong.isExists()) {
               atomicLong.delete();
          }
     }
}
