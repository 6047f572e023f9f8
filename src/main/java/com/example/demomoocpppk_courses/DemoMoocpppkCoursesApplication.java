/*
 * Starts the Spring Boot application with @Async methods enabled and registers one RestTemplate
 * bean, which the signing service uses for its HTTP calls and which the tests bind a mock server
 * to.
 */
package com.example.demomoocpppk_courses;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.web.client.RestTemplate;

@SpringBootApplication
@EnableAsync
public class DemoMoocpppkCoursesApplication {

    public static void main(String[] args) {
        SpringApplication.run(DemoMoocpppkCoursesApplication.class, args);
    }

    @Bean
    public RestTemplate restTemplate() {
        return new RestTemplate();
    }
}
