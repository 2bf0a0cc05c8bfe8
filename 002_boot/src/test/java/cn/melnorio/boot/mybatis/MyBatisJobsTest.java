/*
 * Builds an item table in a master and a slave MySQL database, seeds one row only on the slave,
 * and checks through the mapper that an insert lands on the master with its tenant and time
 * columns filled, that reads and the custom count see only the slave's row, and that a transaction
 * begun after a read still writes to the master. A second test reads the session factory's
 * Configuration and checks four house settings. Db supplies the mapper scan, the imported config
 * and a DsLookupStrategy with one master and one slave, while the static templates query each
 * database directly, around that routing.
 */
package cn.melnorio.boot.mybatis;

import cn.melnorio.app.TestApp;
import cn.melnorio.boot.mybatis.datasource.DsLookupStrategy;
import cn.melnorio.boot.mybatis.mbp.MyBatisPlusConfigSample;
import cn.melnorio.boot.test.WJeeSpringBootTestContextBootstrapper;

import com.baomidou.mybatisplus.core.mapper.BaseMapper;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.sql.DataSource;

import lombok.Getter;
import lombok.Setter;

import org.apache.ibatis.session.Configuration;
import org.apache.ibatis.session.SqlSessionFactory;
import org.apache.ibatis.type.JdbcType;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.mybatis.spring.annotation.MapperScan;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.test.context.BootstrapWith;
import org.springframework.test.context.TestPropertySource;
import org.springframework.transaction.support.TransactionTemplate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/**
 * A user's MyBatis-Plus application: the house settings, base entities, and reads routed to a
 * slave and writes to the master through its DsLookupStrategy (databases wjee_mybatis, wjee_mybatis_slave).
 */
@SpringBootTest(classes = {TestApp.class, MyBatisJobsTest.Db.class})
@BootstrapWith(WJeeSpringBootTestContextBootstrapper.class)
@TestPropertySource(properties = "logging.file.path=target/logs")
class MyBatisJobsTest {

    // Built at class load, before the Spring context starts, so the static @BeforeAll method can
    // use them; Db calls dataSource again, so these templates and the routed mapper use separate
    // DataSource objects on the same databases.
    static final JdbcTemplate MASTER = new JdbcTemplate(dataSource("wjee_mybatis"));
    static final JdbcTemplate SLAVE = new JdbcTemplate(dataSource("wjee_mybatis_slave"));

    @Autowired
    ItemMapper mapper;
    @Autowired
    TransactionTemplate transactions;

    // Runs once before both tests; dropping first gives each run empty tables, so the counts below
    // do not depend on earlier runs.
    @BeforeAll
    static void tables() {
        for (JdbcTemplate db : new JdbcTemplate[]{MASTER, SLAVE}) {
            db.execute("drop table if exists item");
            db.execute("create table item (id bigint auto_increment primary key, name varchar(32), tenant_id bigint,"
                    + " created_by bigint, created_time datetime, updated_by bigint, updated_time datetime, is_delete tinyint default 0)");
        }
        // Only the slave gets this row, so a read answering "replica" and not "written" shows
        // which database served it.
        SLAVE.update("insert into item (name) values (?)", "replica");
    }

    @Test
    void writesToTheMasterReadsFromTheSlave() {
        Item item = new Item();
        item.setName("written");
        item.setTenantId(8L);
        // The test relies on the insert setting the generated id on item, which the master query
        // below then uses.
        mapper.insert(item);

        Map<String, Object> row = MASTER.queryForMap("select name, tenant_id, created_time, updated_time from item where id = ?", item.getId());
        assertEquals("written", row.get("name"));
        // Compared as 8L because the MySQL driver returns a BIGINT column as Long, and an Integer
        // 8 would not be equal.
        assertEquals(8L, row.get("tenant_id"));
        assertNotNull(row.get("created_time"));
        assertNotNull(row.get("updated_time"));
        // selectList(null) applies no conditions; at this point the master holds "written" and the
        // slave holds only "replica", so exactly ["replica"] is expected.
        assertEquals(Collections.singletonList("replica"), mapper.selectList(null).stream().map(Item::getName).collect(Collectors.toList()));
        // Also expected to read the slave, whose single "replica" row gives 1.
        assertEquals(1L, mapper.countByName("replica"));

        // The same thread last read from the slave: a transaction begun now still writes to the master.
        Item later = new Item();
        later.setName("in-transaction");
        transactions.executeWithoutResult(status -> mapper.insert(later));
        // Checked on the master directly, bypassing the routing, so only a write that reached the
        // master counts.
        assertEquals(1, MASTER.queryForObject("select count(*) from item where name = 'in-transaction'", Integer.class));
    }

    @Test
    void houseSettings(@Autowired SqlSessionFactory factory) {
        Configuration configuration = factory.getConfiguration();
        assertEquals("wjee.mybatis.", configuration.getLogPrefix());
        assertEquals(200, configuration.getDefaultFetchSize());
        // MyBatis counts this timeout in seconds.
        assertEquals(15, configuration.getDefaultStatementTimeout());
        // MyBatis binds null parameters as JdbcType.OTHER unless told otherwise; NULL is the value
        // this setup is expected to use.
        assertEquals(JdbcType.NULL, configuration.getJdbcTypeForNull());
    }

    static DataSource dataSource(String database) {
        // createDatabaseIfNotExist lets the first connection create wjee_mybatis or
        // wjee_mybatis_slave, so the test needs only a running server and the wjee account.
        return DataSourceBuilder.create().url("jdbc:mysql://127.0.0.1:3306/" + database
                + "?createDatabaseIfNotExist=true&useSSL=false&allowPublicKeyRetrieval=true").username("wjee").password("wjee").build();
    }

    @Getter
    @Setter
    public static class Item extends MyBatisTenantModel<Long> {
        private String name;
    }

    public interface ItemMapper extends BaseMapper<Item> {
        long countByName(String name);
    }

    // Only interfaces extending BaseMapper in this package and below become mappers, which picks
    // up ItemMapper.
    @MapperScan(basePackageClasses = MyBatisJobsTest.class, markerInterface = BaseMapper.class)
    @Import(MyBatisPlusConfigSample.class)
    static class Db {
        @Bean
        public DsLookupStrategy readWriteDataSource() {
            return new DsLookupStrategy() {
                @Override
                protected void fillDataSourceMapping() {
                    // Key "0" pairs the master with a one-element slave list.
                    addDataSource("0", dataSource("wjee_mybatis"), Collections.singletonList(dataSource("wjee_mybatis_slave")));
                }

                @Override
                public void lookup(boolean isMaster, String product, String key) {
                    // The key argument is not used here; only product and the master flag are
                    // passed on.
                    DataSourceTypeManager.set(product, isMaster);
                }
            };
        }
    }
}
