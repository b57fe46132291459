package com.calnelor.elephant.base.template.engine.prpt.export.html.processor;

import org.pentaho.reporting.libraries.repository.ContentLocation;

/**
 * Keeps a data item's name as the bundle entry's name, the same name PrptEngine.initPrpt unpacks it
 * to in the template's resource folder, so a link to /extional/{reportId}/{name} stays stable
 * between runs; an item of a later run replaces the earlier one.
 */
public class NameGenerator implements org.pentaho.reporting.libraries.repository.NameGenerator {

    public NameGenerator(ContentLocation location) {
    }

    @Override
    public String generateName(String nameHint, String mimeType) {
        return nameHint;
    }
}
