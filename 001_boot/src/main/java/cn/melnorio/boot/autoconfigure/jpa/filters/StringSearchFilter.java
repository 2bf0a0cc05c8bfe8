/*
 * Represents a named String search condition. The varargs constructor sets the name and Operations
 * and appends the values when at least one is given. getType answers String.class.
 */
package cn.melnorio.boot.autoconfigure.jpa.filters;

import cn.melnorio.boot.autoconfigure.jpa.Operations;

import java.util.Arrays;

/**
 * StringSearchFilter
 *
 */
public class StringSearchFilter extends SearchFilter<String> {

    public StringSearchFilter() {
    }

    public StringSearchFilter(String name, Operations operations, String... values) {
        this.setName(name);
        this.setOperations(operations);
        if (values != null && values.length > 0) {
            this.getValue().addAll(Arrays.asList(values));
        }
    }

    @Override
    public Class<String> getType() {
        return String.class;
    }

}
