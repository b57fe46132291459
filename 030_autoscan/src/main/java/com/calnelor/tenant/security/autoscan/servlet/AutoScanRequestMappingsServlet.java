/*
 * Serves the scan body that the auto-scan listener last stored in RequestMappingsHolder as JSON on
 * GET /request_mappings, so its content changes whenever a context refresh rebuilds it.
 */
package com.calnelor.tenant.security.autoscan.servlet;

import com.calnelor.tenant.security.autoscan.model.RequestMappingsHolder;

import io.tordenor.web.utils.JsonUtils;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

@WebServlet(name = "RequestMappingsServlet", urlPatterns = "/request_mappings")
public class AutoScanRequestMappingsServlet extends HttpServlet implements ApplicationContextAware {
    private static final Logger log = LoggerFactory.getLogger(AutoScanRequestMappingsServlet.class);

    public AutoScanRequestMappingsServlet() {
        log.info("tenant-security.AutoScanRequestMappingsServlet initialized");
    }

    private ApplicationContext applicationContext;

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        // Serializes the shared static body as it stands at request time; nothing here builds or
        // refreshes it.
        String json = JsonUtils.toJson(RequestMappingsHolder.AUTO_SCAN_BODY);
        response.setContentType("application/json;charset=UTF-8");
        // The writer is obtained after the content type is set, so it encodes the JSON as UTF-8;
        // setting the charset after getWriter would not change the writer's encoding.
        PrintWriter out = response.getWriter();
        out.write(json);
        out.flush();
    }
}
