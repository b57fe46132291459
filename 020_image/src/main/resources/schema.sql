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
CREATE TABLE IF NOT EXISTS pub_sub_log (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    number VARCHAR(128),
    play_load_id VARCHAR(128),
    request_name VARCHAR(255),
    description VARCHAR(1024),
    sender VARCHAR(64),
    reciver VARCHAR(64),
    message TEXT,
    type INT,
    is_successful INT,
    error TEXT,
    create_time DATETIME,
    KEY idx_pub_sub_log_tenant (tenant_id)
);
CREATE TABLE IF NOT EXISTS data_operate_log (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    description VARCHAR(1024),
    operate_type INT,
    operate_user_name VARCHAR(128),
    original_value TEXT,
    operate_time DATETIME,
    code VARCHAR(128),
    change_value TEXT,
    KEY idx_data_operate_log_tenant (tenant_id)
);
CREATE TABLE IF NOT EXISTS image_return (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    bill_code VARCHAR(128),
    image_id BIGINT,
    return_type VARCHAR(64),
    return_reason VARCHAR(255),
    return_remark VARCHAR(1024),
    create_time DATETIME,
    create_user BIGINT,
    create_user_name VARCHAR(128),
    tenant_id BIGINT,
    operate_type INT,
    invoice_no VARCHAR(64),
    invoice_code VARCHAR(64),
    invoice_sheet VARCHAR(32),
    before_status VARCHAR(32),
    KEY idx_image_return_bill (tenant_id, bill_code)
);
CREATE TABLE IF NOT EXISTS log_bill (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tenant_id BIGINT,
    bill_code VARCHAR(255),
    orig_bill_status INT,
    new_bill_status INT,
    remark TEXT,
    create_user_id BIGINT,
    create_user_name VARCHAR(255),
    create_time DATETIME,
    content TEXT
);
