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
