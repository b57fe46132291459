-- Tables of the MyBatis mappers (repository.dao); the entity-engine objects live in the entity engine.

CREATE TABLE IF NOT EXISTS `bi_scan` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `bill_code` varchar(255),
    `batch_no` varchar(255),
    `bill_type_code` varchar(255),
    `purchaser_code` varchar(255),
    `scan_user_name` varchar(255),
    `scan_create_time` datetime,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `bill_serial_number` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `tenant_id` bigint,
    `serial_type` varchar(255),
    `serial_number` varchar(255),
    `create_time` datetime,
    `update_time` datetime,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `data_delete_log` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `tenant_id` bigint,
    `data_id` bigint,
    `entity_code` varchar(255),
    `params` text,
    `operate_time` datetime,
    `user_id` bigint,
    `user_name` varchar(255),
    `is_success` int,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `data_operate_log` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `tenant_id` bigint,
    `description` text,
    `operate_type` int,
    `operate_user_name` varchar(255),
    `original_value` text,
    `operate_time` datetime,
    `code` varchar(255),
    `change_value` text,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `image_return` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `bill_code` varchar(255),
    `image_id` bigint,
    `return_type` varchar(255),
    `return_reason` varchar(255),
    `return_remark` varchar(255),
    `create_time` datetime,
    `create_user` bigint,
    `create_user_name` varchar(255),
    `tenant_id` bigint,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `log_api` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `tenant_id` bigint,
    `number` varchar(255),
    `bill_code` varchar(255),
    `invoice_no` varchar(255),
    `invoice_code` varchar(255),
    `method_name` varchar(255),
    `method_description` varchar(255),
    `method_url` varchar(255),
    `method_type` varchar(255),
    `result` text,
    `exception_detail` text,
    `execution_time` varchar(255),
    `sender` varchar(255),
    `receiver` varchar(255),
    `system_type` varchar(255),
    `is_retry` int,
    `is_success` int,
    `is_successful` int,
    `create_user` varchar(255),
    `create_time` datetime,
    `method_code` varchar(255),
    `params` text,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `log_bill` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `tenant_id` bigint,
    `bill_code` varchar(255),
    `orig_bill_status` int,
    `new_bill_status` int,
    `remark` text,
    `create_user_id` bigint,
    `create_user_name` varchar(255),
    `create_time` datetime,
    `content` text,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `log_mq` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `bill_code` varchar(255),
    `ticket_code` varchar(255),
    `queue_name` varchar(255),
    `queue_desc` varchar(255),
    `sender` varchar(255),
    `listener` varchar(255),
    `properties` text,
    `message` text,
    `status` int,
    `error` text,
    `receive_time` datetime,
    `finish_time` datetime,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `pub_sub_log` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `tenant_id` bigint,
    `number` varchar(255),
    `play_load_id` varchar(255),
    `request_name` varchar(255),
    `description` text,
    `sender` varchar(255),
    `reciver` varchar(255),
    `message` text,
    `type` int,
    `is_successful` int,
    `error` text,
    `create_time` datetime,
    PRIMARY KEY (`id`)
);

CREATE TABLE IF NOT EXISTS `push_log` (
    `id` bigint NOT NULL AUTO_INCREMENT,
    `bill_code` varchar(255),
    `is_push_sharepoint` int,
    `is_push_mk` int,
    `is_push_sap` int,
    `is_push_epm` int,
    `is_push_in` int,
    `push_sharpoint_size` int,
    `push_mk_size` int,
    `push_sap_size` int,
    `push_emp_size` int,
    `push_in_size` int,
    `create_time` datetime,
    PRIMARY KEY (`id`)
);
