/*
 * Collects SearchFilter objects through chained calls into a list of the kind the Specifications
 * constructor accepts. A value given with a field name and operation is wrapped in the filter
 * class matching its runtime type. build returns the builder's own list, so later calls on the
 * builder, reset included, change that same list.
 */
package cn.melnorio.boot.autoconfigure.jpa;

import cn.melnorio.boot.autoconfigure.jpa.filters.BigDecimalSearchFilter;
import cn.melnorio.boot.autoconfigure.jpa.filters.BooleanSearchFilter;
import cn.melnorio.boot.autoconfigure.jpa.filters.IntegerSearchFilter;
import cn.melnorio.boot.autoconfigure.jpa.filters.LongSearchFilter;
import cn.melnorio.boot.autoconfigure.jpa.filters.SearchFilter;
import cn.melnorio.boot.autoconfigure.jpa.filters.StringSearchFilter;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.List;

public class SpecBuilder {

    private List<SearchFilter<?>> searchList = Lists.newArrayList();

    private SpecBuilder() {

    }

    /**
     * Instances come only from this factory, since the constructor is private.
     */
    public static SpecBuilder newinstance() {
        return new SpecBuilder();
    }

    /**
     * Values that are not String, Integer, Long, BigDecimal or Boolean, null included, add
     * nothing, and the call still returns this builder.
     */
    public SpecBuilder addFilter(final String name, final Operations op, final Object val) {
        if (val instanceof String) {
            searchList.add(new StringSearchFilter(name, op, (String) val));
        } else if (val instanceof Integer) {
            searchList.add(new IntegerSearchFilter(name, op, (Integer) val));
        } else if (val instanceof Long) {
            searchList.add(new LongSearchFilter(name, op, (Long) val));
        } else if (val instanceof BigDecimal) {
            searchList.add(new BigDecimalSearchFilter(name, op, (BigDecimal) val));
        } else if (val instanceof Boolean) {
            searchList.add(new BooleanSearchFilter(name, op, (Boolean) val));
        }
        return this;
    }

    public SpecBuilder addEQ(final String name, final Object val) {
        this.addFilter(name, Operations.EQ, val);
        return this;
    }

    public SpecBuilder addLIKE(final String name, final Object val) {
        this.addFilter(name, Operations.LIKE, val);
        return this;
    }

    public SpecBuilder addGT(final String name, final Object val) {
        this.addFilter(name, Operations.GT, val);
        return this;
    }

    /**
     * Maps to LTE, so the field must be less than or equal to the value.
     */
    public SpecBuilder addLE(final String name, final Object val) {
        this.addFilter(name, Operations.LTE, val);
        return this;
    }

    public SpecBuilder addFilter(final SearchFilter<?> filter) {
        searchList.add(filter);
        return this;
    }

    public List<SearchFilter<?>> build() {
        return searchList;
    }

    //移除所有条件
    public void reset() {
        searchList.clear();
    }
}
