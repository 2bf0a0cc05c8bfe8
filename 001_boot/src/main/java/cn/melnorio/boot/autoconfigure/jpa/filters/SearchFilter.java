/*
 * Abstract holder of one query condition: a property name, an operation and its values. Subclasses
 * fix the value type through getType, so callers can branch on it with isClass.
 */
package cn.melnorio.boot.autoconfigure.jpa.filters;

import cn.melnorio.boot.autoconfigure.jpa.Operations;

import java.util.ArrayList;
import java.util.List;

/**
 * 查询条件：属性名（可用 "." 访问关联属性）、操作符与取值列表
 */
public abstract class SearchFilter<T> {

    private String name;

    private Operations operations;

    /**
     * Starts empty rather than null and may hold several values, whose meaning depends on the
     * chosen operation.
     */
    private List<T> value = new ArrayList<>();

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Operations getOperations() {
        return operations;
    }

    public void setOperations(Operations operations) {
        this.operations = operations;
    }

    public List<T> getValue() {
        return value;
    }

    public void setValue(List<T> value) {
        this.value = value;
    }

    /**
     * 取值的运行时类型
     */
    public abstract Class<T> getType();

    public boolean isClass(Class<?> clz) {
        // Compares exact classes with equals. Subtypes and boxed-versus-primitive pairs do not
        // match, so isClass(Number.class) is false when getType() returns Integer.class.
        return clz.equals(getType());
    }
}
