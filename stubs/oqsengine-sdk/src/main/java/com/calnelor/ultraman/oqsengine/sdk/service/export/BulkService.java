/* Stand-in for the entity engine SDK (not served). */
package com.calnelor.ultraman.oqsengine.sdk.service.export;

import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityClass;
import com.calnelor.ultraman.oqsengine.pojo.dto.entity.IEntityField;
import com.calnelor.ultraman.oqsengine.pojo.reader.record.Record;
import com.calnelor.ultraman.oqsengine.sdk.command.ConditionExportCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.GetImportTemplateCmd;
import com.calnelor.ultraman.oqsengine.sdk.command.ImportCmd;
import com.calnelor.ultraman.oqsengine.sdk.facade.EntityFacade;
import com.calnelor.ultraman.oqsengine.sdk.query.export.ExportCmdQuery;
import com.calnelor.ultraman.oqsengine.sdk.store.MemoryStore;
import com.calnelor.ultraman.oqsengine.sdk.vo.DataCollection;
import com.calnelor.ultraman.oqsengine.sdk.vo.dto.NameMapping;
import com.calnelor.xplat.galaxy.framework.dispatcher.messaging.GenericQueryMessage;

import io.vavr.Tuple;
import io.vavr.Tuple2;
import io.vavr.control.Either;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Imports and exports entities as sheets: the first row holds the column titles (a field's display
 * name or code), each further row one entity. Files are Excel (xls, xlsx) or csv.
 */
public class BulkService {

    private final EntityFacade entityFacade;
    private final MemoryStore store;

    public BulkService(EntityFacade entityFacade, MemoryStore store) {
        this.entityFacade = entityFacade;
        this.store = store;
    }

    private static String title(IEntityField field) {
        return field.cnName() == null || field.cnName().isEmpty() ? field.name() : field.cnName();
    }

    private static List<IEntityField> fields(IEntityClass entityClass) {
        List<IEntityField> fields = new ArrayList<>();
        for (IEntityClass c = entityClass; c != null; c = c.extendEntityClass()) {
            fields.addAll(c.fields());
        }
        return fields;
    }

    private static List<List<String>> read(InputStream in, String extension) throws IOException {
        List<List<String>> rows = new ArrayList<>();
        if ("csv".equalsIgnoreCase(extension)) {
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            reader.lines().filter(l -> !l.isEmpty()).forEach(l -> rows.add(java.util.Arrays.asList(l.split(",", -1))));
            return rows;
        }
        try (Workbook workbook = WorkbookFactory.create(in)) {
            DataFormatter formatter = new DataFormatter();
            for (Row row : workbook.getSheetAt(0)) {
                List<String> cells = new ArrayList<>();
                for (int i = 0; i < row.getLastCellNum(); i++) {
                    cells.add(row.getCell(i) == null ? "" : formatter.formatCellValue(row.getCell(i)));
                }
                rows.add(cells);
            }
        }
        return rows;
    }

    private static void write(List<String> titles, List<List<String>> rows, String fileType, OutputStream out) throws IOException {
        if ("csv".equalsIgnoreCase(fileType)) {
            StringBuilder text = new StringBuilder(String.join(",", titles)).append('\n');
            rows.forEach(r -> text.append(String.join(",", r)).append('\n'));
            out.write(text.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (Workbook workbook = "xls".equalsIgnoreCase(fileType) ? new HSSFWorkbook() : new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet();
            List<List<String>> all = new ArrayList<>();
            all.add(titles);
            all.addAll(rows);
            for (int i = 0; i < all.size(); i++) {
                Row row = sheet.createRow(i);
                for (int j = 0; j < all.get(i).size(); j++) {
                    row.createCell(j).setCellValue(all.get(i).get(j));
                }
            }
            workbook.write(out);
        }
    }

    /** Creates one entity per data row; with useTrans all of them or, on a failure, none. */
    public Either<String, String> batchImport(ImportCmd cmd) {
        IEntityClass entityClass = entityFacade.load(cmd.getBoId()).orElse(null);
        if (entityClass == null) {
            return Either.left("entity class " + cmd.getBoId() + " not found");
        }
        List<List<String>> rows;
        try {
            rows = read(cmd.getInputStream(), cmd.getExtension());
        } catch (IOException | RuntimeException e) {
            return Either.left("unreadable file: " + e.getMessage());
        }
        if (rows.isEmpty()) {
            return Either.right("0");
        }
        Map<String, String> codeByTitle = new LinkedHashMap<>();
        fields(entityClass).forEach(f -> {
            codeByTitle.put(f.name(), f.name());
            codeByTitle.put(title(f), f.name());
        });
        List<String> header = rows.get(0);
        List<Map<String, Object>> bodies = rows.subList(1 + Math.max(cmd.getSkipRows(), 0), rows.size()).stream().map(r -> {
            Map<String, Object> body = new LinkedHashMap<>();
            for (int i = 0; i < header.size() && i < r.size(); i++) {
                if (!r.get(i).isEmpty()) {
                    body.put(codeByTitle.getOrDefault(header.get(i), header.get(i)), r.get(i));
                }
            }
            return body;
        }).collect(Collectors.toList());
        if (cmd.isUseTrans()) {
            return store.transactional(() -> bodies.stream().map(b -> store.create(entityClass, b)).count()).map(String::valueOf);
        }
        return Either.right(String.valueOf(bodies.stream().map(b -> store.create(entityClass, b)).count()));
    }

    /** A sheet with the titles of the entity class's fields; its name is the class's name. */
    public Either<String, Tuple2<String, InputStream>> importTemplate(GetImportTemplateCmd cmd) {
        return entityFacade.load(cmd.getBoId()).<Either<String, Tuple2<String, InputStream>>>map(c -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try {
                write(fields(c).stream().map(BulkService::title).collect(Collectors.toList()), new ArrayList<>(), "xlsx", out);
            } catch (IOException e) {
                return Either.left(e.getMessage());
            }
            return Either.right(Tuple.of(c.name() + ".xlsx", new ByteArrayInputStream(out.toByteArray())));
        }).orElseGet(() -> Either.left("entity class " + cmd.getBoId() + " not found"));
    }

    /**
     * Writes the rows of the main query to a file in the temporary folder, the mapping's titles
     * over the mapping's columns (all columns without a mapping); answers the file's path.
     */
    public CompletableFuture<Either<String, String>> conditionExport(GenericQueryMessage<?, ?> message) {
        ConditionExportCmd cmd = (ConditionExportCmd) message.getPayload();
        IEntityClass entityClass = entityFacade.load(cmd.getBoId()).orElse(null);
        ExportCmdQuery query = cmd.getQueries().get(cmd.getBoId());
        if (entityClass == null || query == null) {
            return CompletableFuture.completedFuture(Either.left("entity class " + cmd.getBoId() + " not found"));
        }
        return entityFacade.query(entityClass, query.getMainQuery(), java.util.Collections.emptyMap(), false)
                .toCompletableFuture().thenApply(found -> found.flatMap(data -> export(message, cmd, entityClass, query, data)));
    }

    private Either<String, String> export(GenericQueryMessage<?, ?> message, ConditionExportCmd cmd, IEntityClass entityClass,
                                          ExportCmdQuery query, DataCollection<Record> data) {
        List<NameMapping> mapping = query.getMainMapping();
        List<Map<String, Object>> maps = data.getRows().stream().map(r -> r.toMap(null)).collect(Collectors.toList());
        List<String> codes = mapping == null || mapping.isEmpty()
                ? maps.stream().flatMap(m -> m.keySet().stream()).distinct().collect(Collectors.toList())
                : mapping.stream().map(NameMapping::getCode).collect(Collectors.toList());
        List<String> titles = mapping == null || mapping.isEmpty() ? codes
                : mapping.stream().map(NameMapping::getText).collect(Collectors.toList());
        List<List<String>> rows = maps.stream().map(m -> codes.stream()
                .map(c -> m.get(c) == null ? "" : m.get(c).toString()).collect(Collectors.toList())).collect(Collectors.toList());
        Object name = message.getMetaData().get("name");
        String type = cmd.getExportFileType() == null ? "xlsx" : cmd.getExportFileType();
        try {
            File file = File.createTempFile((name == null ? entityClass.code() : name.toString()) + "-", "." + type);
            try (OutputStream out = new FileOutputStream(file)) {
                write(titles, rows, type, out);
            }
            return Either.right(file.getAbsolutePath());
        } catch (IOException e) {
            return Either.left(e.getMessage());
        }
    }
}
