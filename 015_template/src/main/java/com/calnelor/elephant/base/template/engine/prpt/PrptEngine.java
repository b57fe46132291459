/*
 * Loads Pentaho report templates from disk and renders them to HTML or PDF, either into a file or
 * onto a caller's stream. start boots the shared Pentaho engine once per JVM and fills a
 * MIME-type-to-suffix map, which initPrpt then uses to unpack each template's bundled resources
 * into a per-template folder under resourceFolder. The file-based queryPrpt hands that same folder
 * to the HTML exporter, so setResourceFolder must be called before initPrpt and queryPrpt for both
 * to agree. Request values travel in a PrptQueryParam, whose parameters are copied onto each
 * freshly loaded report before export.
 */
package com.calnelor.elephant.base.template.engine.prpt;

import com.calnelor.elephant.base.template.engine.prpt.export.html.PrptHtmlExport;
import com.calnelor.elephant.base.template.engine.prpt.export.pdf.PrptPdfExport;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.pentaho.reporting.engine.classic.core.ClassicEngineBoot;
import org.pentaho.reporting.engine.classic.core.MasterReport;
import org.pentaho.reporting.engine.classic.core.event.ReportProgressListener;
import org.pentaho.reporting.engine.classic.core.modules.output.table.html.HtmlReportUtil;
import org.pentaho.reporting.engine.classic.core.parameters.ParameterDefinitionEntry;
import org.pentaho.reporting.engine.classic.core.parameters.ReportParameterDefinition;
import org.pentaho.reporting.libraries.base.config.Configuration;
import org.pentaho.reporting.libraries.base.config.ModifiableConfiguration;
import org.pentaho.reporting.libraries.repository.LibRepositoryBoot;
import org.pentaho.reporting.libraries.resourceloader.Resource;
import org.pentaho.reporting.libraries.resourceloader.ResourceException;
import org.pentaho.reporting.libraries.resourceloader.ResourceManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PrptEngine {

	private static final Logger logger = LoggerFactory.getLogger(PrptEngine.class);

	/**
	 * Built by init and handed to the engine as its user configuration only during the first boot.
	 */
	private org.pentaho.reporting.libraries.base.config.Configuration configuration;

	/**
	 * Maps a MIME type to a file suffix without a dot, such as "image/png" to "png"; read by
	 * initPrpt to name extracted entries.
	 */
	private Map<String, String> suffixCache = new HashMap<>();

	/**
	 * Root under which each template gets its own subfolder named by its id; defaults to the
	 * system temp directory.
	 */
	private File resourceFolder = FileUtils.getTempDirectory();

	/**
	 * Sets HTML table output to inline its styles, neither copy external images nor write a
	 * separate stylesheet, and buffer its writing.
	 */
	private void init(){
		PrptConfigration engineConfigration = new PrptConfigration();

		engineConfigration.putConfig("org.pentaho.reporting.engine.classic.core.modules.output.table.html.InlineStyles", "true");

		engineConfigration.putConfig("org.pentaho.reporting.engine.classic.core.modules.output.table.html.CopyExternalImages","false");
		engineConfigration.putConfig("org.pentaho.reporting.engine.classic.core.modules.output.table.html.ExternalStyle", "false");
		engineConfigration.putConfig("org.pentaho.reporting.engine.classic.core.modules.output.table.html.ForceBufferedWriting", "true");

		configuration = engineConfigration;
	}

	/**
	 * Edits the engine's global configuration after boot, so it affects every report rendered
	 * afterwards, and turns strict error handling off.
	 */
	private void initialize() {
		ModifiableConfiguration edConf = ClassicEngineBoot.getInstance().getEditableConfig();
		edConf.setConfigProperty(
				"org.pentaho.reporting.platform.plugin.output.CachePageableHtmlContent", "true"); //$NON-NLS-1$ //$NON-NLS-2$
		edConf.setConfigProperty(
				"org.pentaho.reporting.platform.plugin.output.FirstPageMode", "true"); //$NON-NLS-1$ //$NON-NLS-2$

		// non-strict error handling
		edConf.setConfigProperty("org.pentaho.reporting.engine.classic.core.StrictErrorHandling", "false");
	}

	/**
	 * Reads every global repository key with the mime-registry suffix prefix and stores its value
	 * as the map key and the key's tail as the suffix; for a key ending ".png" whose value is
	 * "image/png", the map gets "image/png" to "png". If two suffixes map to one MIME type, the
	 * one iterated last wins.
	 */
	public void initSuffix(){
		org.pentaho.reporting.libraries.base.config.Configuration configuration = LibRepositoryBoot.getInstance().getGlobalConfig();
		Iterator propertyKeys = configuration.findPropertyKeys("org.pentaho.report.libraries.repository.mime-registry.suffix.");
		while (propertyKeys.hasNext()) {

			String key = (String) propertyKeys.next();

			String keyMimeType = configuration.getConfigProperty(key);

			String suffix = key.substring("org.pentaho.report.libraries.repository.mime-registry.suffix.".length());

			suffixCache.put(keyMimeType, suffix);

		}
	}

	/**
	 * init runs on every call, but the boot block runs only while the engine is not yet booted, so
	 * the suffix map is filled only in the instance that performs the boot.
	 */
	public void start(){
		logger.debug("start init prpt engine");
		init();
		try {
			// initialise enginge
			synchronized( ClassicEngineBoot.class ) {
				if ( !ClassicEngineBoot.getInstance().isBootDone() ) {
					ClassicEngineBoot.setUserConfig(configuration);
					ClassicEngineBoot.getInstance().start();
					// A failed boot is only logged; the settings and suffix map are still applied
					// after it.
					if (ClassicEngineBoot.getInstance().isBootFailed()) {
						logger.warn("初始化异常", ClassicEngineBoot.getInstance().getBootFailureReason());
					}

					initialize();

					initSuffix();
				}
			}
		}catch (Exception ex){
			// Any exception from booting is rethrown unchecked, so callers of start need no throws
			// clause.
			throw new RuntimeException(ex);
		}finally {
			logger.debug("end init prpt engine");
		}
	}

	private ResourceManager resourceManager(){
		return new ResourceManager();
	}

	/**
	 * Loads the template file as a MasterReport through a new resource manager on each call, so
	 * each report object is fresh and its parameters do not carry over.
	 */
	private MasterReport initReport(String filePath) throws MalformedURLException, ResourceException {
		File file = new File(filePath);
		URL url1 = file.toURL();
		Resource res = resourceManager().createDirectly(url1, MasterReport.class);
		return (MasterReport) res.getResource();
	}

	/**
	 * Copies each named entry of the template's bundle into the template's resource folder,
	 * creating that folder if needed.
	 */
	public void initPrpt(String prptPath, String prpdId) throws MalformedURLException, ResourceException {
		MasterReport report = initReport(prptPath);
		File file = getResourceCachePath(prpdId);
		for (String manifestEntryName : report.getBundle().getMetaData().getManifestEntryNames()) {

			// The root entry and empty names are directories rather than files and are skipped.
			if("/".equalsIgnoreCase(manifestEntryName) || StringUtils.isEmpty(manifestEntryName)){
				continue;
			}

			String entryMimeType = report.getBundle().getEntryMimeType(manifestEntryName);
			String suffix = suffixCache.get(entryMimeType);

			String fileName = manifestEntryName;
			// The suffix is appended only when the name does not already end with it; an entry
			// "images/logo" of a type mapped to "png" is written as "images/logo.png". Unmapped
			// types keep their name.
			if(!StringUtils.isEmpty(suffix) && !manifestEntryName.endsWith(suffix)){
				fileName = manifestEntryName + "." + suffix;
			}

			File fileDest = new File(file, fileName);
			try {
				// Entries whose resolved path would land outside the template folder, for example
				// through "..", are logged and skipped.
				if (!isInsideFolder(file, fileDest)) {
					logger.error("save file faile:{}", fileName);
					continue;
				}
				InputStream inputStream = report.getBundle().getEntryAsStream(manifestEntryName);

				FileUtils.copyInputStreamToFile(inputStream, fileDest);

			} catch (IOException e) {
				// A failed entry is logged and the loop moves on, so one bad entry does not stop
				// the rest.
				logger.error("save file faile:{}", fileName);
			}

		}

	}
	/**
	 * Compares canonical paths with a trailing separator added to the base, so for folder "/tmp/a"
	 * a target "/tmp/ab/x" is rejected while "/tmp/a/x" is accepted.
	 */
	private boolean isInsideFolder(File folder, File target) throws IOException {
		String base = folder.getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base = base + File.separator;
		}
		return target.getCanonicalPath().startsWith(base);
	}

	//初始化目标基准路径
	public void setResourceFolder(File resourceFolder) {
		this.resourceFolder = resourceFolder;
	}

	/**
	 * Resolves a resource file inside a template's folder, creating the folder as a side effect.
	 */
	public File getResourcePath(String prptId, String name){
		File resourceFolder = getResourceCachePath(prptId);
		return new File(resourceFolder, name);
	}

	/**
	 * Indexes parameter definitions by name in declaration order; a repeated name keeps its first
	 * position but the later definition.
	 */
	private LinkedHashMap<String, ParameterDefinitionEntry> collectParameterEntries( ReportParameterDefinition reportParameterDefinition ) {
		ParameterDefinitionEntry[] parameterDefinitions = reportParameterDefinition.getParameterDefinitions();
		LinkedHashMap<String, ParameterDefinitionEntry> reportParameters = new LinkedHashMap<String, ParameterDefinitionEntry>();
		for ( ParameterDefinitionEntry parameter : parameterDefinitions ) {
			reportParameters.put( parameter.getName(), parameter );
		}
		return reportParameters;
	}


	/**
	 * 动态查询
	 * @param prdQueryParam
	 */
	public void  queryPrpt(PrptQueryParam prdQueryParam, ReportProgressListener reportProgressListener) throws Exception{
		// The PDF branch applies only the row limit, and the HTML branch applies only page number
		// and page size; the resource folder is created in both cases.
		MasterReport report = initReport(prdQueryParam.getPrptPath());
		initParam(report, prdQueryParam.getParams());
		File file = initFolder(prdQueryParam.getDesPath());
		File resourceFolder = getResourceCachePath(prdQueryParam.getPrptId());
		switch (prdQueryParam.getPrptType()){

			case PDF:
				report.setQueryLimit(prdQueryParam.getQueryLimit());
				PrptPdfExport.createPDF(report, file, reportProgressListener);
				break;
			default:
				report.setQueryPage(prdQueryParam.getQueryPage());
				report.setQueryPageSize(prdQueryParam.getQueryPageSize());
				PrptHtmlExport.process(report, prdQueryParam.getPrptId(), file, resourceFolder, reportProgressListener);
				return;
		}
	}

	/**
	 * 动态查询
	 * @param prdQueryParam
	 */
	public void  queryPrpt(PrptQueryParam prdQueryParam, OutputStream outputStream, ReportProgressListener reportProgressListener){
			// Unlike the file variant, any non-PDF type streams HTML via HtmlReportUtil without
			// applying page number or page size.
			try {
				MasterReport report = initReport(prdQueryParam.getPrptPath());
				initParam(report, prdQueryParam.getParams());
				switch (prdQueryParam.getPrptType()) {

					case PDF:
						report.setQueryLimit(prdQueryParam.getQueryLimit());
						PrptPdfExport.createPDF(report, outputStream, reportProgressListener);
						break;
					default:
						HtmlReportUtil.createStreamHTML(report, outputStream);
						break;
				}
			}catch (Exception e){
				logger.error("模板动态绘制异常", e);
				// The original exception is logged here; the thrown RuntimeException carries only
				// the message, not the cause.
				throw new RuntimeException("模板动态绘制异常");
			}
	}

	/**
	 * Creates the folder on first use, so later writes into it need no further checks.
	 */
	private File getResourceCachePath(String prptId){
		File file = new File(resourceFolder, prptId);
		if(!file.exists()){
			file.mkdirs();
		}
		return file;
	}

	/**
	 * 重置参数
	 * @param report
	 * @param reportParameters
	 */
	private void initParam(MasterReport report, Map<String, Object> reportParameters){
		// A null parameter map or report leaves the report's defaults unchanged.
		if(null != reportParameters && report != null){
			for(String key : reportParameters.keySet()){
				report.getParameterValues().put(key, convert(reportParameters.get(key)));
			}
		}
	}

	/**
	 * Turns a List into an Object array so list values reach the report as arrays; for example, a
	 * list [1, 2] becomes Object[]{1, 2}, and any other value passes through unchanged.
	 */
	private Object convert(Object data){
		if(data instanceof List){
			List list = (List) data;
			return list.toArray();
		}
		return data;
	}

	private File initFolder(String desPath){

		// A blank destination yields null, which is then passed on to the exporter as the target
		// file.
		if(StringUtils.isBlank(desPath)){
			return null;
		}
		File file = new File(desPath);
		if(file.isDirectory() && !file.exists()){
			file.mkdirs();
		}

		// Creates the missing parent directories so the exporter can create the file; for
		// "/out/r/a.pdf" this creates "/out/r".
		File parentFile = file.getParentFile();
		if(parentFile != null && !parentFile.exists()){
			parentFile.mkdirs();
		}

		return file;
	}

}
