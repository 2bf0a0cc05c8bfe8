/*
 * Holds a named BigDecimal filter condition. The varargs constructor stores the name and
 * Operations, then appends any given values to the collection returned by getValue(). getType
 * reports BigDecimal.class to code that consumes SearchFilter.
 */
package cn.melnorio.boot.autoconfigure.jpa.filters;

import cn.melnorio.boot.autoconfigure.jpa.Operations;

import java.math.BigDecimal;
import java.util.Arrays;

/**
 * BigDecimalSearchFilter
 *
 */
public class BigDecimalSearchFilter extends SearchFilter<BigDecimal> {

    public BigDecimalSearchFilter() {
    }

    public BigDecimalSearchFilter(String name, Operations operations, BigDecimal... values) {
        this.setName(name);
        this.setOperations(operations);
        if (values != null && values.length > 0) {
            this.getValue().addAll(Arrays.asList(values));
        }
    }

    @Override
    public Class<BigDecimal> getType() {
        return BigDecimal.class;
    }

}
