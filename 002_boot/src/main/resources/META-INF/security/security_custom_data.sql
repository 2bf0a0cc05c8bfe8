-- First user "admin" (password wjee123, BCrypt) with role 1 and its permissions; change the password after the first login
INSERT INTO t_rbac_user (id, username, password, real_name) VALUES (1, 'admin', '$2a$10$io5g1iou7gyu41aeDbOBrOrtJef11URjvVOX5K2sYMWyufw/9Krve', 'admin');
INSERT INTO t_rbac_permission (id, name, perms, type) VALUES (1, 'user list', 'rbac:user:list', 2), (2, 'user edit', 'rbac:user:edit', 2);
INSERT INTO t_rbac_user_role (id, user_id, role_id) VALUES (1, 1, 1);
INSERT INTO t_rbac_role_permission (id, role_id, permission_id) VALUES (1, 1, 1), (2, 1, 2);
