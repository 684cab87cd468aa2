-- 增量同步游标表，列与 IncrCursorItemServiceImpl 写入的列一致
CREATE TABLE IF NOT EXISTS incr_cursor (
    id                           INT AUTO_INCREMENT PRIMARY KEY COMMENT '主键',
    name                         VARCHAR(64)   NOT NULL COMMENT '唯一标识',
    ds                           VARCHAR(64)   NULL COMMENT '数据源',
    db_name                      VARCHAR(64)   NOT NULL COMMENT '同步表的库名',
    table_name                   VARCHAR(64)   NOT NULL COMMENT '同步表的表名',
    column_names                 VARCHAR(4096) NULL COMMENT '同步哪些列，逗号分隔',
    column_last_id_name          VARCHAR(64)   NULL COMMENT '递增id字段名',
    column_last_modify_time_name VARCHAR(64)   NULL COMMENT '递增时间字段名',
    max_limit                    INT           NULL COMMENT '分页大小',
    last_id                      BIGINT        NULL COMMENT '上一次更新成功记录最大id值',
    last_modify_time             DATETIME      NULL COMMENT '上一次更新成功的记录的时间',
    status                       TINYINT(1)    NULL COMMENT '是否启用',
    create_time                  DATETIME      NULL COMMENT '创建时间',
    update_time                  DATETIME      NULL COMMENT '更新时间',
    UNIQUE KEY uk_name_db_table (name, db_name, table_name)
) DEFAULT CHARSET = utf8mb4 COMMENT '增量同步游标';
