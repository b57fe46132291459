/*
 * Stand-in for Pentaho reporting (org.pentaho.reporting, not served): only what 015_template calls.
 * The report definition format it reads is described in MasterReport.
 */
package org.pentaho.reporting.libraries.repository;

/**
 * Names an item after the hint, else the default name, with the default suffix; a name already
 * taken in the location gets a counter (index.html, index0.html, index1.html ...).
 */
public class DefaultNameGenerator implements NameGenerator {

    private final ContentLocation location;
    private final String defaultName;
    private final String defaultSuffix;

    public DefaultNameGenerator(ContentLocation location, String defaultName, String defaultSuffix) {
        this.location = location;
        this.defaultName = defaultName;
        this.defaultSuffix = defaultSuffix;
    }

    @Override
    public String generateName(String nameHint, String mimeType) {
        String base = nameHint == null ? defaultName : nameHint;
        String name = base + "." + defaultSuffix;
        for (int i = 0; location.exists(name); i++) {
            name = base + i + "." + defaultSuffix;
        }
        return name;
    }
}
