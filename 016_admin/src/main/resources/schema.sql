-- Tables of the template admin service, run at every start (spring.sql.init.mode: always).
CREATE TABLE IF NOT EXISTS style_template (
    id      BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    code    VARCHAR(64)  NOT NULL,
    name    VARCHAR(128) NOT NULL,
    version INT          NULL,
    type    VARCHAR(16)  NULL,
    UNIQUE KEY uk_style_template_code (code)
) DEFAULT CHARSET = utf8mb4;

-- The current version of each template's file (deflate-compressed), one row per template.
CREATE TABLE IF NOT EXISTS style_template_version (
    template_id   BIGINT      NOT NULL PRIMARY KEY,
    template_code VARCHAR(64) NULL,
    version       INT         NOT NULL DEFAULT 1,
    template_bin  LONGBLOB    NULL
) DEFAULT CHARSET = utf8mb4;
