/*
 * Carries a named Long search condition. The constructor stores the name and Operations and adds
 * any supplied values to the getValue() collection. getType returns Long.class.
 */
package cn.melnorio.boot.autoconfigure.jpa.filters;

import cn.melnorio.boot.autoconfigure.jpa.Operations;

import java.util.Arrays;

/**
 * LongSearchFilter
 *
 */
public class LongSearchFilter extends SearchFilter<Long> {

    public LongSearchFilter() {
    }

    public LongSearchFilter(String name, Operations operations, Long... values) {
        this.setName(name);
        this.setOperations(operations);
        if (values != null && values.length > 0) {
            this.getValue().addAll(Arrays.asList(values));
        }
    }

    @Override
    public Class<Long> getType() {
        return Long.class;
    }

}
