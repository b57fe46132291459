/*
 * Serves SVG files bundled on the classpath under static/, open to any origin and without
 * authorization.
 */
package com.calnelor.elephant.wilmar.image.controller;

import com.calnelor.tenant.security.autoscan.annotation.AuthorizedDefinition;

import org.apache.commons.compress.utils.IOUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class StaticController extends BaseController {


    @AuthorizedDefinition(authorization = false)
    @RequestMapping("/{svg}.svg")
    @CrossOrigin("*")
    public ResponseEntity<byte[]> svg(@PathVariable("svg") String svg) throws Exception {
        // The path variable is the name without its extension; for example /logo.svg reads
        // static/logo.svg, whose bytes are returned whole with status 200, and a missing file
        // makes getInputStream throw.
        ClassPathResource resource = new ClassPathResource("static/" + svg + ".svg");

        byte[] bytes = IOUtils.toByteArray(resource.getInputStream());
        return ResponseEntity.ok(bytes);
    }


}
