/*
 * Boots MyBatis-Plus on a routing data source over two MySQL-protocol databases, a master and a
 * slave, each with a freshly created book table; only the slave is seeded, with slave-a and
 * slave-b. BookMapper is bound to product 'book' with read/write separation, and
 * BookRouting.lookup passes each statement's product and master flag to DataSourceTypeManager.
 * Because the two databases hold different rows, each assertion shows which one served a call.
 * Counts on the master go through a plain JdbcTemplate, and reads through the mapper see only
 * slave rows.
 */
package cn.melnorio.boot.mybatis;

import static org.assertj.core.api.Assertions.assertThat;

import cn.melnorio.boot.autoconfigure.annotation.EnableWJeeBoot;
import cn.melnorio.boot.autoconfigure.annotation.MyBatisRepository;
import cn.melnorio.boot.autoconfigure.mybatis.Mbps;
import cn.melnorio.boot.autoconfigure.mybatis.datasource.DsLookupStrategy;
import cn.melnorio.boot.cache.LocalHazelcastMember;
import cn.melnorio.boot.support.MyBatisModel;
import cn.melnorio.commons.domain.Pagination;
import cn.melnorio.commons.domain.Paging;

import com.baomidou.mybatisplus.annotation.DbType;
import com.baomidou.mybatisplus.annotation.TableName;
import com.baomidou.mybatisplus.core.mapper.BaseMapper;
import com.baomidou.mybatisplus.extension.plugins.MybatisPlusInterceptor;
import com.baomidou.mybatisplus.extension.plugins.inner.PaginationInnerInterceptor;
import com.baomidou.mybatisplus.extension.plugins.pagination.Page;

import java.util.Collections;
import java.util.List;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.type.JdbcType;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.transaction.support.TransactionTemplate;

/** MyBatis-Plus defaults, filled times, Mbps paging, reads routed to the slave. */
@SpringBootTest(classes = MyBatisPlusTest.App.class)
class MyBatisPlusTest {

    @SpringBootApplication
    @EnableWJeeBoot
    @Import(LocalHazelcastMember.class)
    static class App {
        @Bean
        BookRouting dataSource() {
            return new BookRouting();
        }

        /**
         * The MariaDB pagination interceptor makes selectPage run a count query alongside the
         * limited row query.
         */
        @Bean
        MybatisPlusInterceptor paging() {
            MybatisPlusInterceptor interceptor = new MybatisPlusInterceptor();
            interceptor.addInnerInterceptor(new PaginationInnerInterceptor(DbType.MARIADB));
            return interceptor;
        }
    }

    /** The user's strategy: product "book" has a master and one slave. */
    static class BookRouting extends DsLookupStrategy {
        /**
         * Both databases are created and their book tables recreated as this bean is built, so
         * every context starts from empty tables.
         */
        final DriverManagerDataSource master = database("wjee_001_mybatis");
        final DriverManagerDataSource slave = database("wjee_001_mybatis_slave");

        @Override
        protected void fillDataSourceMapping() {
            // Only the slave gets rows, so any read returning slave-a or slave-b was served by the
            // slave.
            new JdbcTemplate(slave).update("insert into book(name) values (?), (?)", "slave-a", "slave-b");
            // 'book' is the name that BookMapper's @MyBatisRepository refers to.
            addDataSource("book", master, Collections.singletonList(slave));
        }

        @Override
        public void lookup(boolean isMaster, String product, String sql) {
            // Records the product and the master flag in DataSourceTypeManager rather than picking
            // a data source here.
            DataSourceTypeManager.set(product, isMaster);
        }

        static DriverManagerDataSource database(String name) {
            // Connects to the server with no database selected, so the named database can be
            // created before it is used.
            new JdbcTemplate(new DriverManagerDataSource("jdbc:mysql://127.0.0.1:3306/", "wjee", "wjee"))
                    .execute("create database if not exists " + name);
            DriverManagerDataSource ds = new DriverManagerDataSource("jdbc:mysql://127.0.0.1:3306/" + name, "wjee", "wjee");
            JdbcTemplate jdbc = new JdbcTemplate(ds);
            jdbc.execute("drop table if exists book");
            // The created_* and updated_* columns receive the audit values filled on insert.
            jdbc.execute("create table book (id bigint auto_increment primary key, name varchar(64),"
                    + " created_by varchar(32), created_time datetime, updated_by varchar(32), updated_time datetime)");
            return ds;
        }
    }

    @TableName("book")
    public static class Book extends MyBatisModel<Long> {
        public String name;
    }

    @MyBatisRepository(datasource = "book", readWriteSep = true)
    public interface BookMapper extends BaseMapper<Book> {
        List<String> namesLike(String prefix);
    }

    @Autowired
    SqlSessionFactory sqlSessionFactory;
    @Autowired
    BookMapper books;
    @Autowired
    BookRouting routing;
    @Autowired
    TransactionTemplate transactions;

    @Test
    void customizerSettingsAndMapperLocationApply() {
        Configuration configuration = sqlSessionFactory.getConfiguration();
        assertThat(configuration.getLogPrefix()).isEqualTo("wjee.mybatis.");
        // Settings the library applies to the MyBatis configuration: 200 rows per fetch, a 15 s
        // statement timeout, and NULL as the JDBC type for null parameters.
        assertThat(configuration.getDefaultFetchSize()).isEqualTo(200);
        assertThat(configuration.getDefaultStatementTimeout()).isEqualTo(15);
        assertThat(configuration.getJdbcTypeForNull()).isEqualTo(JdbcType.NULL);
        // The read goes to the slave, so master-a from the other test never appears and 'slave%'
        // matches exactly the two seeded rows.
        assertThat(books.namesLike("slave%")).containsExactly("slave-a", "slave-b");
    }

    @Test
    void writesGoToMasterWithFilledTimesReadsToSlavePagedIntoPagination() {
        Book book = new Book();
        book.name = "master-a";
        books.insert(book);
        // Checked on the master with a plain JdbcTemplate, outside the routing; both time columns
        // must be non-null.
        assertThat(new JdbcTemplate(routing.master).queryForObject(
                "select count(*) from book where name = ? and created_time is not null and updated_time is not null",
                Integer.class, "master-a")).isEqualTo(1);

        // Paging(2, 1) asks for page 2 of size 1, that is the second row; toPagination then maps
        // each Book to its name.
        Page<Book> page = books.selectPage(Mbps.ofPaging(new Paging(2, 1)), null);
        Pagination<String> pagination = Mbps.toPagination(page, b -> b.name);
        // A total of 2 matches the slave's two rows, so the paged read was served by the slave and
        // not by the master.
        assertThat(pagination.getTotal()).isEqualTo(2);
        assertThat(pagination.getPageNo()).isEqualTo(2);
        assertThat(pagination.getPageSize()).isEqualTo(1);
        assertThat(pagination.getList()).containsExactly("slave-b");

        // The same thread last read from the slave: a transaction begun now still writes to the master.
        Book later = new Book();
        later.name = "in-transaction";
        transactions.executeWithoutResult(status -> books.insert(later));
        // The row is counted on the master, so the transactional write was not routed to the
        // slave.
        assertThat(new JdbcTemplate(routing.master).queryForObject(
                "select count(*) from book where name = 'in-transaction'", Integer.class)).isEqualTo(1);
    }
}
