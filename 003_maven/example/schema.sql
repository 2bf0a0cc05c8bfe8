CREATE DATABASE IF NOT EXISTS wjee_codegen;
USE wjee_codegen;
DROP TABLE IF EXISTS user_info, user_tag;
CREATE TABLE user_info (
    id BIGINT UNSIGNED AUTO_INCREMENT PRIMARY KEY,
    user_name VARCHAR(64) NOT NULL COMMENT '登录名',
    age INT,
    birthday DATE,
    created_by VARCHAR(50),
    created_time DATETIME,
    updated_by VARCHAR(50),
    updated_time DATETIME
) COMMENT = 'users';
CREATE TABLE user_tag (
    tag CHAR(16) NOT NULL,
    weight DECIMAL(10, 2) DEFAULT 1.00,
    id BIGINT AUTO_INCREMENT PRIMARY KEY
);
