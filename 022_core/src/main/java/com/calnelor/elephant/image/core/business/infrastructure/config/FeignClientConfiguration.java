/*
 * Registers Feign client beans for remote services. Each is built through ApiClient with default
 * Request.Options, a configured base URL and a request interceptor that puts a token from the
 * injected ClientService into a header. The clients differ only in interface type, in the header
 * name (the UserType.APPID or UserType.USER token key) and, for OverseasOCRService, in the base
 * URL. The interceptor lambda runs on each request, so clientService.token() is called per call
 * rather than once at startup. An MCFactory for the message centre is also built from required
 * properties.
 */
package com.calnelor.elephant.image.core.business.infrastructure.config;

import com.calnelor.apollo.client.netty.MCFactory;
import com.calnelor.elephant.image.core.business.infrastructure.feign.ApiClient;
import com.calnelor.elephant.image.core.business.infrastructure.feign.BizOrderClient;
import com.calnelor.elephant.image.core.business.infrastructure.feign.CoopClient;
import com.calnelor.elephant.image.core.business.infrastructure.feign.CooperateClient;
import com.calnelor.elephant.image.core.business.infrastructure.feign.PurchaserClient;
import com.calnelor.elephant.image.core.business.infrastructure.feign.TenantsRelatedClient;
import com.calnelor.elephant.image.core.business.infrastructure.feign.TowerClient;
import com.calnelor.elephant.image.core.business.infrastructure.feign.UltramanClient;
import com.calnelor.elephant.image.core.business.infrastructure.feign.UltramanPfcpClient;
import com.calnelor.elephant.image.core.business.infrastructure.feign.UserCenterClient;
import com.calnelor.elephant.image.core.business.infrastructure.port.MeleteService;
import com.calnelor.elephant.image.core.business.infrastructure.port.OverseasOCRService;
import com.calnelor.elephant.image.core.business.infrastructure.port.TaxwareService;
import com.calnelor.elephant.image.core.business.infrastructure.port.WechatInfoService;
import com.calnelor.tenant.security.client.feign.service.ClientService;
import com.calnelor.tenant.security.token.domain.UserType;

import feign.Request;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.DependsOn;

@Configuration
public class FeignClientConfiguration {

    /**
     * Shared by every interceptor below and supplied through the constructor.
     */
    private final ClientService clientService;

    /**
     * Base URL for every client except OverseasOCRService.
     */
    @Value("${xforce.tenant.gateway:http://tenant-gateway.example}")
    private String gatewayUrl;

    /**
     * Read only by overseasOCRService.
     */
    @Value("${xforce.overseas.domain:http://overseas-ocr.example}")
    private String overseasDomain;

    public FeignClientConfiguration(ClientService clientService) {
        this.clientService = clientService;
    }

    @Bean
    public MeleteService meleteService() {
        // Uses the APPID token key as the header name. The token value comes from the same
        // clientService.token() as the USER-keyed clients; only the header name differs.
        return new ApiClient(new Request.Options())
                .basePath(gatewayUrl)
                .requestInterceptor(template -> template.header(UserType.APPID.tokenKey(), clientService.token()))
                .buildClient(MeleteService.class);
    }

    @Bean
    public WechatInfoService wechatInfoService() {
        // USER token key header; purchaseClient, coordinationClient, tenantsRelatedClient and
        // ultramanClient use the same key.
        return new ApiClient(new Request.Options())
                .basePath(gatewayUrl)
                .requestInterceptor(template -> template.header(UserType.USER.tokenKey(), clientService.token())).buildClient(WechatInfoService.class);
    }

    @Bean
    public UltramanPfcpClient ultramanService() {
        // The method name makes the bean name ultramanService. It is of type UltramanPfcpClient
        // and separate from the ultramanClient bean of type UltramanClient.
        return new ApiClient(new Request.Options()).basePath(gatewayUrl)
                .requestInterceptor(template -> template.header(UserType.APPID.tokenKey(), clientService.token())).buildClient(UltramanPfcpClient.class);
    }

    @Bean
    public PurchaserClient purchaseClient() {
        return new ApiClient(new Request.Options()).basePath(gatewayUrl)
                .requestInterceptor(template -> template.header(UserType.USER.tokenKey(), clientService.token())).buildClient(PurchaserClient.class);
    }


    @Bean
    public TowerClient towerClient() {
        return new ApiClient(new Request.Options()).basePath(gatewayUrl)
                .requestInterceptor(template -> template.header(UserType.APPID.tokenKey(), clientService.token())).buildClient(TowerClient.class);
    }


    @Bean
    public TaxwareService taxwareService() {
        return new ApiClient(new Request.Options()).basePath(gatewayUrl)
                .requestInterceptor(template -> template.header(UserType.APPID.tokenKey(), clientService.token())).buildClient(TaxwareService.class);
    }

    @Bean
    public CooperateClient coordinationClient() {
        // The bean named coordinationClient is of type CooperateClient. It is separate from
        // coopClient, which is of type CoopClient and sends the APPID key.
        return new ApiClient(new Request.Options()).basePath(gatewayUrl)
                .requestInterceptor(template -> template.header(UserType.USER.tokenKey(), clientService.token())).buildClient(CooperateClient.class);
    }

    @Bean
    public TenantsRelatedClient tenantsRelatedClient(){
        return new ApiClient(new Request.Options()).basePath(gatewayUrl).requestInterceptor(template ->
                template.header(UserType.USER.tokenKey(),clientService.token())).buildClient(TenantsRelatedClient.class);
    }

    @Bean
    public UltramanClient ultramanClient(){
        return new ApiClient(new Request.Options()).basePath(gatewayUrl).requestInterceptor(template ->
                template.header(UserType.USER.tokenKey(),clientService.token())).buildClient(UltramanClient.class);
    }

    @Bean
    public BizOrderClient bizOrderService() {
        return new ApiClient(new Request.Options()).basePath(gatewayUrl)
                .requestInterceptor(template -> template.header(UserType.APPID.tokenKey(), clientService.token())).buildClient(BizOrderClient.class);
    }

    @Bean
    public CoopClient coopClient() {
        return new ApiClient(new Request.Options()).basePath(gatewayUrl)
                .requestInterceptor(template -> template.header(UserType.APPID.tokenKey(), clientService.token())).buildClient(CoopClient.class);
    }

    @Bean
    public OverseasOCRService overseasOCRService() {
        // This is the only client not pointed at gatewayUrl, yet it still sends the APPID token
        // header.
        return new ApiClient(new Request.Options()).basePath(overseasDomain)
                .requestInterceptor(template -> template.header(UserType.APPID.tokenKey(), clientService.token())).buildClient(OverseasOCRService.class);
    }

    /** The message centre's pub/sub client (PubSubUtils sends its sealed messages through it). */
    @Bean
    public MCFactory mcFactory(@Value("${xforce.pubsub.host}") String host, @Value("${xforce.janus.authentication}") String authentication,
                               @Value("${xforce.pubsub.action}") String action) {
        // None of the three placeholders has a default, so startup fails if any property is
        // missing. The authentication value is the same janus property that VerifyServiceImpl
        // reads.
        return new MCFactory(host, authentication, action);
    }

    @DependsOn({"generalOkHttpClient", "generalApplicationContextHolder"})
    @Bean
    public UserCenterClient userCenterClient() {
        // Built with a different ApiClient class from the general okhttp package. The DependsOn
        // above makes the two named beans initialise before this one.
        return new com.calnelor.general.okhttp.client.ApiClient(new Request.Options())
                .basePath(gatewayUrl)
                .requestInterceptor(template -> template.header(UserType.APPID.tokenKey(), clientService.token())).buildClient(UserCenterClient.class);
    }
}
