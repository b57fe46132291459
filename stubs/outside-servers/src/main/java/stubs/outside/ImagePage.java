// Stand-in for the image page program the services fetch a bill's image page from (openapi.imagepage.queryUrl
// followed by the key): a plain HTML page naming the key it is asked for, its link relative (./) as such
// pages have them.
package stubs.outside;

import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.util.HtmlUtils;
import org.springframework.web.util.UriUtils;

import java.nio.charset.StandardCharsets;

@RestController
public class ImagePage {

    @GetMapping("/image-page/{key}")
    public ResponseEntity<String> page(@PathVariable String key) {
        String name = HtmlUtils.htmlEscape(key);
        return ResponseEntity.ok().contentType(new MediaType("text", "html", StandardCharsets.UTF_8))
                .body("<html><head><meta charset=\"utf-8\"><title>影像 " + name + "</title></head><body><h1>影像 " + name
                        + "</h1><a href=\"./" + UriUtils.encodePathSegment(key, StandardCharsets.UTF_8) + "\">" + name + "</a></body></html>");
    }
}
