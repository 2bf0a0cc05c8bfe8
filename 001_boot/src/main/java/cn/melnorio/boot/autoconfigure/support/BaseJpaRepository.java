/*
 * Joins JpaRepository CRUD and paging with Specification queries for one entity type;
 * @NoRepositoryBean stops Spring Data from creating a bean for this generic interface.
 */
package cn.melnorio.boot.autoconfigure.support;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface BaseJpaRepository<T, ID extends Serializable> extends
    JpaSpecificationExecutor<T>, JpaRepository<T, ID> {

}
