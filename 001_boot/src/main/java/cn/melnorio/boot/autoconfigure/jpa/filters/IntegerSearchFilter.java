/*
 * Builds a named Integer search condition from a name, an Operations value and optional values;
 * getType reports Integer.class.
 */
package cn.melnorio.boot.autoconfigure.jpa.filters;

import cn.melnorio.boot.autoconfigure.jpa.Operations;

import java.util.Arrays;

/**
 * IntegerSearchFilter
 *
 */
public class IntegerSearchFilter extends SearchFilter<Integer> {

    public IntegerSearchFilter() {
    }

    public IntegerSearchFilter(String name, Operations operations, Integer... values) {
        this.setName(name);
        this.setOperations(operations);
        // A null or empty varargs array leaves the value collection as it was.
        if (values != null && values.length > 0) {
            this.getValue().addAll(Arrays.asList(values));
        }
    }

    @Override
    public Class<Integer> getType() {
        return Integer.class;
    }

}
