/*
 * Mapped superclass giving entities a database-generated Long id, where a null id marks an unsaved
 * entity, as isCreate reports.
 */
package cn.melnorio.boot.support;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class JpaEntity implements Serializable {

    private static final long serialVersionUID = 8884655340971161058L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id", nullable = false, columnDefinition = "bigint unsigned comment '自增主键'")
    protected Long id;

    /**
     * 处理id<=0,置为null
     */
    public void treatBlankId() {
        // Maps a zero or negative id, such as 0 sent from a form, to null, so the entity counts as
        // new and the identity column generates its key.
        if (id != null && id <= 0) {
            setId(null);
        }
    }

    @JsonIgnore
    public boolean isCreate() {
        return id == null;
    }

    public Long getId() {
        return id;
    }

    public JpaEntity setId(final Long id) {
        this.id = id;
        return this;
    }
}
