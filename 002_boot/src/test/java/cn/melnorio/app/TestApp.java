package cn.melnorio.app;

import cn.melnorio.boot.WJeeBoot;
import cn.melnorio.boot.annotation.EnableWJee;

import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * A user application of the library, for the tests (settings in src/test/resources/application.properties).
 */
@SpringBootApplication
@EnableWJee
public class TestApp {

    public static void main(String[] args) {
        WJeeBoot.boot(TestApp.class, args);
    }
}
