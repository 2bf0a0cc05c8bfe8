/*
 * Runs a task on the wjeeTaskExecutor bean and checks by its thread-name prefix that it ran on the
 * library's pool.
 */
package cn.melnorio.boot.jobs;

import static org.assertj.core.api.Assertions.assertThat;

import cn.melnorio.boot.autoconfigure.test.CustomSpringBootTestContextBootstrapper;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.test.context.BootstrapWith;

@BootstrapWith(CustomSpringBootTestContextBootstrapper.class)
class AsyncJobTest extends JobsTestBase {

    @Autowired
    @Qualifier("wjeeTaskExecutor")
    private Executor executor;

    @Test
    void workRunsOnTheWJeePool() throws Exception {
        // get() blocks until the task ends, so the name is read only after the pool thread
        // produced it.
        String thread = CompletableFuture.supplyAsync(() -> Thread.currentThread().getName(), executor).get();
        assertThat(thread).startsWith("wjee-pool-");
    }
}
