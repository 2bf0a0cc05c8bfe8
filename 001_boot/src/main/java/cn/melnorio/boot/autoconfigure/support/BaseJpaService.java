package cn.melnorio.boot.autoconfigure.support;

import cn.melnorio.boot.autoconfigure.jpa.SpecBuilder;
import cn.melnorio.boot.autoconfigure.jpa.Specifications;
import cn.melnorio.boot.exception.BusinessException;

import java.io.Serializable;
import java.util.function.Function;

import javax.persistence.EntityManagerFactory;
import javax.persistence.criteria.CriteriaBuilder;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Example;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.domain.Specification;

/**
 * Service base for JPA. It adds spec, example and paging helpers.
 */
public abstract class BaseJpaService<T, ID extends Serializable> extends BaseService<T, ID> {

  @Autowired
  protected EntityManagerFactory entityManagerFactory;

  protected CriteriaBuilder getCriteriaBuilder() {
    // Comes from the factory, not from a transaction-bound EntityManager.
    return entityManagerFactory.getCriteriaBuilder();
  }

  /**
   * 条件构造转Spec
   *
   * @param builder
   * @param cls
   * @return
   */
  protected Specification<T> convertSpec(SpecBuilder builder, Class<T> cls) {
    return new Specifications<T>(builder.build(), cls);
  }

  /**
   * 创建Example实例对象
   *
   * @param t
   * @param execute
   * @return
   * @throws BusinessException
   */
  protected Example<T> convertExample(T t, Function<ExampleMatcher, ExampleMatcher> execute)
      throws BusinessException {
    ExampleMatcher matcher = ExampleMatcher.matching();
    // ExampleMatcher is immutable: the matcher the callback returns is the one used.
    matcher = execute.apply(matcher);
    return Example.of(t, matcher);
  }

  /**
   * 创建分页Request
   *
   * @param page
   * @param direction
   * @param property
   * @return
   */
  protected PageRequest convertPageRequest(Paging page, Sort.Direction direction, String... property) {
    // Paging is 1-based and PageRequest is 0-based, so page 1 becomes index 0. A pageNo below 1
    // gives a negative index, which PageRequest.of rejects.
    Integer pageNo = Integer.valueOf(page.getPageNo()) - 1;
    Integer pageSize = page.getPageSize();
    // All given properties sort in the same direction; none given leaves the page unsorted.
    return PageRequest.of(pageNo, pageSize, property.length == 0 ? Sort.unsorted() : new Sort(direction, property));
  }

  /**
   * 将Jpa分页转换为Pagination
   *
   * @param pagination
   * @return
   */
  protected Pagination<T> convertPagination(Page<T> pagination) {
    Pagination<T> result = new Pagination<T>();
    result.setTotalCount(0);
    // A null page or zero total gives an empty result with totalCount 0.
    if (pagination == null || pagination.getTotalElements() == 0) {
      return result;
    }
    result.fill(pagination.getTotalElements(), pagination.getContent());
    return result;
  }

  /**
   * 拷贝更新属性
   *
   * @param src
   * @param dest
   */
  protected <SRC, DEST> void copyUpdateFields(SRC src, DEST dest) {
    // Id and creation audit fields are never overwritten, so stored identity and creator survive
    // an update. All other properties are copied, nulls included.
    BeanUtils.copyProperties(src, dest, "id", "createdTime", "createdBy");
  }
}
