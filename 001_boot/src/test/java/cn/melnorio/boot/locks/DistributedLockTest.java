/*
 * Exercises the lock annotation through MVC and through direct service calls, plus the
 * DistributedLock bean itself, against Redis on 127.0.0.1. In the first test a background request
 * for mobile-1 enters Booking.book, signals ENTERED and blocks on RELEASE while its lock is held.
 * While it waits, the main thread tries the same key and another key. The other tests check that
 * the method's own exception is not reported as a refusal, and that a holder whose hold lapsed
 * cannot free the next holder's lock.
 */
package cn.melnorio.boot.locks;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;

import cn.melnorio.boot.autoconfigure.annotation.EnableWJeeBoot;
import cn.melnorio.boot.autoconfigure.annotation.StartDistributedLock;
import cn.melnorio.boot.autoconfigure.locks.DistributedLock;
import cn.melnorio.boot.cache.LocalHazelcastMember;
import cn.melnorio.commons.exception.BusinessException;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.stereotype.Service;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/** {@code @StartDistributedLock} on Redis, keyed by the default "#mobile" parameter. */
@SpringBootTest(classes = DistributedLockTest.App.class, properties = "spring.redis.host=127.0.0.1")
@AutoConfigureMockMvc(addFilters = false)
class DistributedLockTest {

    /**
     * Both latches start at 1 and are never reset, so only the first mobile-1 call blocks; later
     * ones, like the final request in the first test, run straight through.
     */
    static final CountDownLatch ENTERED = new CountDownLatch(1);
    static final CountDownLatch RELEASE = new CountDownLatch(1);

    @SpringBootApplication
    @EnableWJeeBoot
    @Import({LocalHazelcastMember.class, Booking.class, BookingController.class})
    static class App {
    }

    @Service
    static class Booking {
        /**
         * One attempt with a 50 ms interval, so a held key is refused at once rather than waited
         * for.
         */
        @StartDistributedLock(tryLockTimes = 1, tryLockIntervalMills = 50)
        public String book(String mobile) throws InterruptedException {
            if ("mobile-1".equals(mobile)) {
                ENTERED.countDown();
                RELEASE.await();
            }
            if ("mobile-bad".equals(mobile)) {
                throw new IllegalArgumentException(mobile);
            }
            return mobile;
        }
    }

    @RestController
    static class BookingController {
        @Autowired
        Booking booking;

        @GetMapping("/book")
        @StartDistributedLock(tryLockTimes = 1, tryLockIntervalMills = 50)
        public Map<String, Object> book(String mobile) throws InterruptedException {
            return Collections.singletonMap("data", booking.book(mobile));
        }
    }

    @Autowired
    MockMvc mvc;
    @Autowired
    Booking booking;
    @Autowired
    DistributedLock lock;

    @Test
    void sameKeyIsRefusedWhileHeldOtherKeyRunsAndTheLockIsReleased() throws Exception {
        // Runs on a pool thread because this request blocks until RELEASE opens; a failed
        // expectation is rethrown there and surfaces through get.
        CompletableFuture<Void> holder = CompletableFuture.runAsync(() -> {
            try {
                mvc.perform(get("/book").param("mobile", "mobile-1")).andExpect(jsonPath("$.data").value("mobile-1"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Waits until the holder is inside book, so its lock is certainly held.
        ENTERED.await();
        // The refused request comes back as a JSON body whose status field is '429'.
        mvc.perform(get("/book").param("mobile", "mobile-1")).andExpect(jsonPath("$.status").value("429"));
        // Called directly on the bean, bypassing MVC, the same refusal surfaces as a
        // BusinessException.
        assertThatThrownBy(() -> booking.book("mobile-1")).isInstanceOf(BusinessException.class);
        mvc.perform(get("/book").param("mobile", "mobile-2")).andExpect(jsonPath("$.data").value("mobile-2"));
        RELEASE.countDown();
        // Waits for the holder to finish, so its lock is released before the key is tried again.
        holder.get();
        mvc.perform(get("/book").param("mobile", "mobile-1")).andExpect(jsonPath("$.data").value("mobile-1"));
    }

    @Test
    void theMethodsOwnFailureIsNotA429() throws Exception {
        // An IllegalArgumentException thrown inside the locked method yields status '400'; only a
        // refused lock yields '429'.
        mvc.perform(get("/book").param("mobile", "mobile-bad")).andExpect(jsonPath("$.status").value("400"));
    }

    @Test
    void aHolderWhoseLockExpiredDoesNotReleaseTheNextHolders() throws Exception {
        assertThat(lock.lock("lock:lease", 200, 0, 0)).isTrue();
        Thread.sleep(300);
        // supplyAsync runs on another thread, a different holder, which gets the key after the 300
        // ms sleep, so the first hold had lapsed.
        assertThat(CompletableFuture.supplyAsync(() -> lock.lock("lock:lease", 2000, 0, 0)).get()).isTrue();
        // Released from the test thread, whose hold lapsed, the lock stays with the other thread,
        // so the new attempt below fails.
        lock.releaseLock("lock:lease");
        assertThat(lock.lock("lock:lease", 200, 0, 0)).isFalse();
    }
}
