/*
 * Base repository that adds Specification queries to JpaRepository; NoRepositoryBean keeps Spring
 * from instantiating this generic interface as a bean.
 */
package cn.melnorio.boot.support;

import java.io.Serializable;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.repository.NoRepositoryBean;

@NoRepositoryBean
public interface BaseJpaRepository<T, ID extends Serializable> extends JpaSpecificationExecutor<T>, JpaRepository<T, ID> {

}
