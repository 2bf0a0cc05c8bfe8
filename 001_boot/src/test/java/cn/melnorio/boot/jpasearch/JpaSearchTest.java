package cn.melnorio.boot.jpasearch;

import static org.assertj.core.api.Assertions.assertThat;

import cn.melnorio.boot.autoconfigure.annotation.EnableWJeeBoot;
import cn.melnorio.boot.cache.LocalHazelcastMember;
import cn.melnorio.boot.autoconfigure.jpa.Operations;
import cn.melnorio.boot.autoconfigure.jpa.SpecBuilder;
import cn.melnorio.boot.autoconfigure.jpa.filters.IntegerSearchFilter;
import cn.melnorio.boot.autoconfigure.jpa.filters.StringSearchFilter;
import cn.melnorio.boot.support.BaseJpaEntity;
import cn.melnorio.boot.support.BaseJpaRepository;
import cn.melnorio.boot.support.BaseJpaService;
import cn.melnorio.commons.domain.Pagination;
import cn.melnorio.commons.domain.Paging;

import java.math.BigDecimal;
import java.util.List;
import java.util.stream.Collectors;

import javax.persistence.Entity;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.data.domain.ExampleMatcher;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/**
 * A user's entity, repository and service on the library's JPA base classes search MariaDB with
 * SpecBuilder filters, paged into Pagination.
 */
@SpringBootTest(classes = JpaSearchTest.App.class, properties = {
        "spring.datasource.url=jdbc:mysql://127.0.0.1:3306/wjee_001_jpa?createDatabaseIfNotExist=true",
        "spring.datasource.username=wjee", "spring.datasource.password=wjee",
        "spring.jpa.hibernate.ddl-auto=create-drop"})
class JpaSearchTest {

    // considerNestedRepositories lets Spring Data pick up GoodsRepository, which is declared
    // inside this test class; GoodsService carries no stereotype annotation and is registered
    // through @Import.
    @SpringBootApplication
    @EnableWJeeBoot
    @EnableJpaRepositories(considerNestedRepositories = true)
    @Import({GoodsService.class, LocalHazelcastMember.class})
    static class App {
    }

    @Entity
    public static class Goods extends BaseJpaEntity {
        private String name;
        private Integer stock;
        private Long weight;
        private BigDecimal price;
        private Boolean onSale;
        private String note;

        /**
         * No-argument constructor for JPA; the example probe also starts from it, with every field
         * null.
         */
        public Goods() {
        }

        /**
         * Price arrives as a string so that BigDecimal keeps the written scale, e.g. '1.50'.
         */
        Goods(String name, int stock, long weight, String price, boolean onSale, String note) {
            this.name = name;
            this.stock = stock;
            this.weight = weight;
            this.price = new BigDecimal(price);
            this.onSale = onSale;
            this.note = note;
        }

        public String getName() {
            return name;
        }
    }

    interface GoodsRepository extends BaseJpaRepository<Goods, Long> {
    }

    static class GoodsService extends BaseJpaService<Goods, Long> {
        @Autowired
        GoodsRepository repository;

        /**
         * Turns the builder into a Specification for Goods and the paging into a page request
         * sorted by id ascending, then wraps the resulting page in Pagination.
         */
        Pagination<Goods> search(SpecBuilder builder, Paging paging) {
            return convertPagination(repository.findAll(convertSpec(builder, Goods.class),
                    convertPageRequest(paging, Sort.Direction.ASC, "id")));
        }

        List<Goods> like(Goods probe) {
            // CONTAINING matches string properties as substrings. ExampleMatcher ignores null
            // properties by default, and the audit paths are ignored explicitly, so a probe with
            // only name set filters on name alone.
            return repository.findAll(convertExample(probe, m -> m.withStringMatcher(ExampleMatcher.StringMatcher.CONTAINING)
                    .withIgnorePaths("createdBy", "createdTime", "updatedBy", "updatedTime")));
        }
    }

    @Autowired
    private GoodsService service;

    private List<String> names(SpecBuilder builder) {
        // new Paging() here returns all four rows, so the lists below hold every match.
        return service.search(builder, new Paging()).getList().stream().map(Goods::getName).collect(Collectors.toList());
    }

    private static SpecBuilder spec() {
        return SpecBuilder.newinstance();
    }

    @Test
    void eachOperationSelectsItsRows() {
        // Emptying the table first makes the four saved rows the only ones the assertions see.
        service.repository.deleteAll();
        service.repository.saveAll(List.of(new Goods("apple", 10, 100, "1.50", true, "red"),
                new Goods("banana", 20, 200, "2.50", false, null), new Goods("cherry", 30, 300, "3.50", true, "dark"),
                new Goods("date", 40, 400, "4.50", false, null)));

        assertThat(names(spec())).containsExactly("apple", "banana", "cherry", "date");
        assertThat(names(spec().addEQ("name", "banana"))).containsExactly("banana");
        // Stock 20 is banana's, so NE drops only banana.
        assertThat(names(spec().addFilter("stock", Operations.NE, 20))).containsExactly("apple", "cherry", "date");
        assertThat(names(spec().addEQ("onSale", true))).containsExactly("apple", "cherry");
        // IS_NULL takes no value; banana and date were saved with a null note.
        assertThat(names(spec().addFilter(new StringSearchFilter("note", Operations.IS_NULL)))).containsExactly("banana", "date");
        assertThat(names(spec().addFilter("note", Operations.NOT_NULL, ""))).containsExactly("apple", "cherry");
        // 'an' matches inside banana, so LIKE here is a substring match, not a prefix match.
        assertThat(names(spec().addLIKE("name", "an"))).containsExactly("banana");
        assertThat(names(spec().addGT("stock", 20))).containsExactly("cherry", "date");
        // The value is a Long to match weight's type; only apple's 100 is under 200.
        assertThat(names(spec().addFilter("weight", Operations.LT, 200L))).containsExactly("apple");
        // GTE includes the bound: cherry's 3.50 equals it and date's 4.50 exceeds it.
        assertThat(names(spec().addFilter("price", Operations.GTE, new BigDecimal("3.50")))).containsExactly("cherry", "date");
        assertThat(names(spec().addLE("stock", 20))).containsExactly("apple", "banana");
        assertThat(names(spec().addFilter(new StringSearchFilter("name", Operations.IN, "apple", "date")))).containsExactly("apple", "date");
        // Excluding stocks 10 and 40 leaves banana (20) and cherry (30).
        assertThat(names(spec().addFilter(new IntegerSearchFilter("stock", Operations.NOT_IN, 10, 40)))).containsExactly("banana", "cherry");
        assertThat(names(spec().addFilter(new StringSearchFilter("name", Operations.MUILTI_OR, "banana", "cherry")))).containsExactly("banana", "cherry");
        assertThat(names(spec().addFilter("name", Operations.OR, "apple"))).containsExactly("apple");
        // Filters combine with AND: 'a' occurs in apple, banana and date, and stock over 10
        // removes apple (10).
        assertThat(names(spec().addLIKE("name", "a").addGT("stock", 10))).containsExactly("banana", "date");

        Goods probe = new Goods();
        probe.name = "an";
        assertThat(service.like(probe)).extracting(Goods::getName).containsExactly("banana");

        // Page 2 of size 3 starts at the fourth row, leaving only date, while the total still
        // counts all four rows.
        Pagination<Goods> second = service.search(spec(), new Paging(2, 3));
        assertThat(second.getTotal()).isEqualTo(4);
        assertThat(second.getList()).extracting(Goods::getName).containsExactly("date");
    }
}
