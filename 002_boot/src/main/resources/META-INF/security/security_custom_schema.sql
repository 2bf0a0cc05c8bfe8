-- RBAC tables of WJeeAuthenticationProvider / WJeeUserDetailService (MySQL, MariaDB)
CREATE TABLE IF NOT EXISTS t_rbac_user (
    id              BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    tenant_id       BIGINT       NOT NULL DEFAULT 0,
    username        VARCHAR(64)  NOT NULL,
    password        VARCHAR(128) NOT NULL,
    real_name       VARCHAR(64),
    mobile          VARCHAR(32),
    email           VARCHAR(128),
    fail_count      INT          NOT NULL DEFAULT 0,
    last_login_time DATETIME,
    with_expire     INT          NOT NULL DEFAULT 0,
    expire_time     DATETIME,
    status          INT          NOT NULL DEFAULT 1,
    is_delete       INT          NOT NULL DEFAULT 0,
    updated_time    DATETIME     DEFAULT CURRENT_TIMESTAMP,
    UNIQUE KEY uk_rbac_user_username (username)
);
CREATE TABLE IF NOT EXISTS t_rbac_permission (
    id        BIGINT       NOT NULL AUTO_INCREMENT PRIMARY KEY,
    name      VARCHAR(64),
    perms     VARCHAR(128) NOT NULL,
    type      INT          NOT NULL DEFAULT 2,
    status    INT          NOT NULL DEFAULT 1,
    is_delete INT          NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_rbac_user_role (
    id        BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    user_id   BIGINT NOT NULL,
    role_id   BIGINT NOT NULL,
    is_delete INT    NOT NULL DEFAULT 0
);
CREATE TABLE IF NOT EXISTS t_rbac_role_permission (
    id            BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    role_id       BIGINT NOT NULL,
    permission_id BIGINT NOT NULL,
    is_delete     INT    NOT NULL DEFAULT 0
);
