/*
 * Describes a named Boolean search condition. The constructor sets the name and Operations and
 * appends any varargs values to the getValue() collection. getType returns Boolean.class.
 */
package cn.melnorio.boot.autoconfigure.jpa.filters;

import cn.melnorio.boot.autoconfigure.jpa.Operations;

import java.util.Arrays;

/**
 * BooleanSearchFilter
 *
 */
public class BooleanSearchFilter extends SearchFilter<Boolean> {

    public BooleanSearchFilter() {
    }

    public BooleanSearchFilter(String name, Operations operations, Boolean... values) {
        this.setName(name);
        this.setOperations(operations);
        if (values != null && values.length > 0) {
            this.getValue().addAll(Arrays.asList(values));
        }
    }

    @Override
    public Class<Boolean> getType() {
        return Boolean.class;
    }

}
