/*
 * Implements the mapper operations by running MyBatis statements named after the runtime subclass.
 * Each id is the subclass's fully qualified class name, a dot, and the operation name, so the
 * mapped statements must use that class name as their namespace. The SqlSessionTemplate is
 * injected through the overridden setter. findOne and findAll wrap the plain results so callers do
 * not get null.
 */
package cn.melnorio.boot.autoconfigure.support;

import java.io.Serializable;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.mybatis.spring.SqlSessionTemplate;
import org.mybatis.spring.support.SqlSessionDaoSupport;
import org.springframework.beans.factory.annotation.Autowired;

public abstract class BaseMyBatisRepository<T, Key extends Serializable> extends SqlSessionDaoSupport
        implements BaseMyBatisMapper<T, Key> {

    @Override
    public void initDao() throws Exception {
    }

    @Override
    @Autowired
    public void setSqlSessionTemplate(SqlSessionTemplate sqlSessionTemplate) {
        super.setSqlSessionTemplate(sqlSessionTemplate);
    }

    protected String format(String pattern) {
        // getClass() returns the concrete subclass; for a class a.b.UserRepo and "filter" this
        // gives "a.b.UserRepo.filter". Because pattern becomes part of the MessageFormat pattern,
        // an apostrophe or brace in it is read as format syntax.
        return MessageFormat.format("{0}." + pattern, this.getClass().getName());
    }

    protected String getSQL(String pattern) {
        return format(pattern);
    }

    @Override
    public Integer insert(T t) {
        return this.getSqlSession().insert(format("insert"), t);
    }

    @Override
    public Integer delete(Key key) {
        return this.getSqlSession().delete(format("delete"), key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public T select(Key key) {
        // MyBatis selectOne returns null when no row matches and throws when more than one row
        // matches.
        return (T) this.getSqlSession().selectOne(format("select"), key);
    }

    @Override
    public Integer update(T t) {
        return this.getSqlSession().update(format("update"), t);
    }

    @Override
    public List<T> filter(T t) {
        return this.getSqlSession().selectList(format("filter"), t);
    }

    public Optional<T> findOne(Key key) {
        // A null from select becomes Optional.empty().
        return Optional.ofNullable(select(key));
    }

    public List<T> findAll(T t) {
        List<T> filterList = filter(t);
        // A null list from filter is replaced with a new, empty, modifiable ArrayList.
        return filterList == null ? new ArrayList<T>() : filterList;
    }

}
