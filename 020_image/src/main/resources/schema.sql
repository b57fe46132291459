-- Tables of the image service's MyBatis mappers, created when missing.
CREATE TABLE IF NOT EXISTS task_queue (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    task_type VARCHAR(64),
    task_id VARCHAR(128),
    target_id BIGINT,
    create_user_id BIGINT,
    create_user_name VARCHAR(128),
    create_time DATETIME,
    update_time DATETIME,
    KEY idx_task_queue_task (task_type, task_id),
    KEY idx_task_queue_target (target_id)
);
CREATE TABLE IF NOT EXISTS sequence (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    seq_name VARCHAR(128) NOT NULL,
    current_val BIGINT,
    UNIQUE KEY uk_sequence_name (seq_name)
);
CREATE TABLE IF NOT EXISTS bill_data (
    bill_data_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    image_id BIGINT,
    batch_no VARCHAR(64),
    bill_code VARCHAR(128),
    bill_amount DECIMAL(18, 2),
    seller_tax_no VARCHAR(64),
    seller_name VARCHAR(256),
    purchaser_tax_no VARCHAR(64),
    purchaser_name VARCHAR(256),
    bill_create_user VARCHAR(128),
    bill_create_time DATETIME,
    scan_user_id BIGINT,
    scan_user_name VARCHAR(128),
    package_code VARCHAR(128),
    logistics_status INT,
    logistics_time DATETIME,
    sign_status INT,
    sign_time DATETIME,
    is_secret INT,
    back_type INT,
    back_reason VARCHAR(256),
    bill_data_status INT,
    bill_data_time DATETIME,
    verify_status INT,
    verify_time DATETIME,
    ticket_count INT,
    image_count INT,
    exception_count INT,
    warning_count INT
);
CREATE TABLE IF NOT EXISTS ticket_data (
    ticket_data_id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    image_id BIGINT,
    bill_create_user VARCHAR(128),
    bill_create_time DATETIME,
    scan_user_id BIGINT,
    scan_user_name VARCHAR(128),
    is_secret INT,
    warning_info VARCHAR(1024),
    exception_info VARCHAR(1024),
    check_status INT,
    check_time DATETIME
);
