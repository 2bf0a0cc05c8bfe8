package cn.melnorio.boot.autoconfigure.jpa;

public enum Operations {
    /**
     * 相等
     */
    EQ,
    /**
     * Only string values handle LIKE, as a substring match.
     */
    LIKE,
    /**
     * 大于
     */
    GT,
    /**
     * 小于
     */
    LT,
    /**
     * 大于等于
     */
    GTE,
    /**
     * 小于等于
     */
    LTE,
    /**
     * 不相等
     */
    NE,
    /**
     * 非空
     */
    NOT_NULL,
    /**
     * 空
     */
    IS_NULL,
    IN,
    /**
     * 不包含
     */
    NOT_IN,
    /**
     * 多个条件||进行OR处理
     */
    MUILTI_OR,
    /**
     * 单独一个条件
     */
    OR
}
