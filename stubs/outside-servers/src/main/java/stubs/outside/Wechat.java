// Stand-in for the WeChat server the image service's mobile upload takes pictures from: its access token,
// asked through the tenant gateway (/api/global/v2/wechat/info), is issued like this program's other tokens
// to the gateway's caller; a media id names a file of the files folder this program serves under /files/,
// and /cgi-bin/media/get hands it out for an access token issued here, or answers WeChat's error.
package stubs.outside;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import javax.servlet.http.HttpServletRequest;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import static stubs.outside.OutsideServersApplication.answer;

@RestController
public class Wechat {

    private static final Logger log = LoggerFactory.getLogger(Wechat.class);

    private final Tokens tokens;

    @Value("${outside.files-dir}")
    private File filesDir;

    public Wechat(Tokens tokens) {
        this.tokens = tokens;
    }

    @GetMapping("/api/global/v2/wechat/info")
    public Map<String, Object> info(HttpServletRequest request) {
        return answer("1", "success", Map.of("accessToken", tokens.issue("wechat-" + tokens.holder(request))));
    }

    @GetMapping("/cgi-bin/media/get")
    public ResponseEntity<?> media(@RequestParam("access_token") String accessToken, @RequestParam("media_id") String mediaId) throws IOException {
        // Only the last part of the media id's path is kept. WeChat issues its media ids on upload
        // instead of taking file names.
        File file = new File(filesDir, new File(mediaId).getName());
        if (tokens.holder(accessToken) == null) {
            return ResponseEntity.ok(Map.of("errcode", 40001, "errmsg", "invalid credential, access_token is invalid or not latest"));
        }
        if (!file.isFile()) {
            return ResponseEntity.ok(Map.of("errcode", 40007, "errmsg", "invalid media_id"));
        }
        log.info("media {} handed to {}", mediaId, tokens.holder(accessToken));
        return ResponseEntity.ok().contentType(MediaTypeFactory.getMediaType(file.getName()).orElse(MediaType.APPLICATION_OCTET_STREAM))
                .body(Files.readAllBytes(file.toPath()));
    }
}
