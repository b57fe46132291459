// Stand-in program for the outside servers that the services call and that are not here (PaaS token and
// org service, OCR and file transform tasks, verification, rule engine, tenant user centre and gateway,
// message centre, partner systems, BI report server, WeChat media, image page). Start class: serves every endpoint on one port.
package stubs.outside;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.client.RestTemplateBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.servlet.config.annotation.ResourceHandlerRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

@SpringBootApplication
public class OutsideServersApplication implements WebMvcConfigurer {

    /** Where page images and other files made here are written; served under /files/. */
    @Value("${outside.files-dir}")
    private File filesDir;

    public static void main(String[] args) {
        SpringApplication.run(OutsideServersApplication.class, args);
    }

    @Override
    public void addResourceHandlers(ResourceHandlerRegistry registry) {
        filesDir.mkdirs();
        registry.addResourceHandler("/files/**").addResourceLocations(filesDir.toURI().toString());
    }

    @Bean
    public RestTemplate restTemplate(RestTemplateBuilder builder) {
        return builder.build();
    }

    /** The answer most of the servers give: code, message and result. */
    static Map<String, Object> answer(Object code, String message, Object result) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("code", code);
        answer.put("message", message);
        answer.put("result", result);
        return answer;
    }
}
