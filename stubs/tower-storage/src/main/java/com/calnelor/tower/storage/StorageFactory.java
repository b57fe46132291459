// Stand-in for the tower file storage client (com.calnelor.tower): keeps files under a local folder,
// one folder per tenant and file id (tower.storage.root), and builds public URLs from tower.storage.url.
package com.calnelor.tower.storage;

import com.calnelor.tower.storage.model.UploadFileRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;

public class StorageFactory {

    private final Path root;
    private final String url;
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());

    public StorageFactory(@Value("${tower.storage.root:${java.io.tmpdir}/tower-storage}") String root,
                          @Value("${tower.storage.url:http://127.0.0.1/tower}") String url) {
        this.root = Paths.get(root);
        this.url = url;
    }

    /** Stores the stream as {root}/{tenantId}/{fileId}/{filePath}/{fileName}; returns the file id. */
    public Long uploadByInputStream(UploadFileRequest request) {
        long fileId = ids.incrementAndGet();
        String path = request.getFilePath() == null ? "" : request.getFilePath();
        Path target = root.resolve(String.valueOf(request.getTenantId())).resolve(String.valueOf(fileId))
                .resolve(path).resolve(request.getFileName());
        try (InputStream in = request.getInputStream()) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return fileId;
    }

    /** Null when no such file is stored. */
    public InputStream downloadInputStream(Long userId, Long tenantId, Long fileId, String style) {
        Path file = find(tenantId, fileId);
        try {
            return file == null ? null : Files.newInputStream(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Null when no such file is stored. */
    public String getPublicFileUrl(Long userId, Long tenantId, Long fileId) {
        Path file = find(tenantId, fileId);
        return file == null ? null : url + "/" + root.relativize(file).toString().replace('\\', '/');
    }

    public void deleteFile(Long tenantId, Long fileId) {
        Path dir = dir(tenantId, fileId);
        if (!Files.exists(dir)) {
            return;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** A file id is unique across tenants: the folder of a file another tenant's id stored is found too, as the file platform's readers ask. */
    private Path dir(Long tenantId, Long fileId) {
        Path dir = root.resolve(String.valueOf(tenantId)).resolve(String.valueOf(fileId));
        if (Files.isDirectory(dir) || !Files.isDirectory(root)) {
            return dir;
        }
        try (Stream<Path> tenants = Files.list(root)) {
            return tenants.map(tenant -> tenant.resolve(String.valueOf(fileId))).filter(Files::isDirectory).findFirst().orElse(dir);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Path find(Long tenantId, Long fileId) {
        Path dir = dir(tenantId, fileId);
        if (!Files.isDirectory(dir)) {
            return null;
        }
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).findFirst().orElse(null);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
