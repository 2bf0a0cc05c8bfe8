package cn.melnorio.boot.support;

import cn.melnorio.boot.autoconfigure.jpa.SpecBuilder;
import cn.melnorio.boot.autoconfigure.jpa.Specifications;
import cn.melnorio.boot.commons.math.NumberUtils;
import cn.melnorio.commons.domain.Pagination;
import cn.melnorio.commons.domain.Paging;
import cn.melnorio.commons.exception.BusinessException;

import java.io.Serializable;
import java.util.function.Function;

import javax.persistence.EntityManagerFactory;
import javax.persistence.criteria.CriteriaBuilder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

/**
 * BaseService
 */
public abstract class BaseJpaService<T, ID extends Serializable> extends AbstractService {

    /**
     * 实体工厂
     */
    @Autowired
    protected EntityManagerFactory entityManagerFactory;

    /**
     * 获取CriteriaBuilder
     *
     * @return CriteriaBuilder
     */
    protected CriteriaBuilder getCriteriaBuilder() {
        return entityManagerFactory.getCriteriaBuilder();
    }

    /**
     * 转换SpecBuilder成Specification
     *
     * @param builder specBuilder
     * @param cls     entity class
     * @return Specification
     */
    protected Specification<T> convertSpec(SpecBuilder builder, Class<T> cls) {
        return new Specifications<>(builder.build(), cls);
    }

    /**
     * 转换Example
     *
     * @param t       t
     * @param execute ExampleMatcher配置 (ExampleMatcher is immutable: the matcher it returns is used)
     * @throws BusinessException BusinessException
     */
    protected Example<T> convertExample(T t, Function<ExampleMatcher, ExampleMatcher> execute) throws BusinessException {
        ExampleMatcher matcher = ExampleMatcher.matching();
        //执行行动
        matcher = execute.apply(matcher);
        return Example.of(t, matcher);
    }

    /**
     * 转换PageRequest
     *
     * @param page      page
     * @param direction direction
     * @param property  property
     * @return PageRequest
     */
    protected PageRequest convertPageRequest(Paging page, Sort.Direction direction, String... property) {
        // Paging is 1-based and PageRequest is 0-based, so pageNo 1 becomes page 0. PageRequest
        // rejects a negative page or a size below 1, so pageNo must be at least 1. A null pageSize
        // fails on unboxing.
        int pageNo = page.getPageNo() - 1;
        Integer pageSize = page.getPageSize();
        // Every property given is sorted in the same direction; none given leaves the page unsorted.
        return PageRequest.of(pageNo, pageSize, property.length == 0 ? Sort.unsorted() : Sort.by(direction, property));
    }

    /**
     * 转换Pagination
     *
     * @param page page
     * @return Pagination
     */
    protected Pagination<T> convertPagination(Page<T> page) {
        // On null input or a zero total, only total is set, to 0. The list is left as Pagination's
        // default.
        Pagination<T> result = new Pagination<>();
        result.setTotal(0);
        if (null == page || page.getTotalElements() == 0) {
            return result;
        }
        // Total is narrowed from long to int through NumberUtils.longToInt. The list holds only
        // the current page's content.
        result.setTotal(NumberUtils.longToInt(page.getTotalElements())).setList(page.getContent());
        return result;
    }
}
