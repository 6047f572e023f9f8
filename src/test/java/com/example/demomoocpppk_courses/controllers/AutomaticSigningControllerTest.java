/*
 * Tests the auto-sign endpoints through MockMvc in the full Spring context. A
 * MockRestServiceServer bound to the application's RestTemplate bean takes the place of the
 * signing API. The helpers build execute requests and prime the mock with the document list. The
 * tests cover health token checks, the signing limit, rejected input, and signing API failures. A
 * server built this way expects its requests in the order they are declared, once each, so the
 * list call must be declared before any sign calls.
 */
package com.example.demomoocpppk_courses.controllers;

import static org.springframework.test.web.client.match.MockRestRequestMatchers.*;
import static org.springframework.test.web.client.response.MockRestResponseCreators.*;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.jsonPath;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.test.web.client.MockRestServiceServer;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.web.client.RestTemplate;

@SpringBootTest
@AutoConfigureMockMvc
class AutomaticSigningControllerTest {

    /**
     * requestTo compares full URLs, so these expectations match only if the application's signing
     * API URL resolves to this host and port.
     */
    private static final String API = "http://localhost:8503/api/documents";
    /**
     * The mock checks that the outgoing Authorization header equals this exact value, so the test
     * expects the token to be forwarded unchanged.
     */
    private static final String TOKEN = "Bearer secret";

    @Autowired
    private MockMvc mockMvc;

    @Autowired
    private RestTemplate restTemplate;

    /**
     * Status, NIK and passphrase go as request parameters. Callers add "limit" themselves when
     * they need it.
     */
    private MockHttpServletRequestBuilder execute(String authorization, String status, String nik, String passphrase) {
        return post("/OAugBgiqr/auto-sign/execute").header("Authorization", authorization)
                .param("status", status).param("nik", nik).param("passphrase", passphrase);
    }

    /**
     * Each call rebinds the shared RestTemplate to a fresh mock server. The ids become a JSON
     * array; for example, A and B join into [{"id":"A"},{"id":"B"}].
     */
    private MockRestServiceServer signingApi(String... ids) {
        MockRestServiceServer server = MockRestServiceServer.bindTo(restTemplate).build();
        server.expect(requestTo(API + "?status=1")).andExpect(header("Authorization", TOKEN)).andRespond(
                withSuccess("[{\"id\":\"" + String.join("\"},{\"id\":\"", ids) + "\"}]", MediaType.APPLICATION_JSON));
        return server;
    }

    /**
     * Without a header only health and timestamp are checked. A Bearer header yields token_format
     * valid and a Basic one yields invalid, both still with 200.
     */
    @Test
    void healthReportsTokenFormat() throws Exception {
        String health = "/OAugBgiqr/auto-sign/health";
        mockMvc.perform(post(health)).andExpect(status().isOk())
                .andExpect(jsonPath("$.status").value("healthy")).andExpect(jsonPath("$.timestamp").exists());
        mockMvc.perform(post(health).header("Authorization", "Bearer abc"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.token_format").value("valid"));
        mockMvc.perform(post(health).header("Authorization", "Basic x"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.token_format").value("invalid"));
    }

    /**
     * Three documents are listed but only A and B get sign expectations, so a request for C would
     * fail the mock. The expected total of 3 still counts all listed documents.
     */
    @Test
    void executeSignsUpToTheLimit() throws Exception {
        MockRestServiceServer server = signingApi("A", "B", "C");
        for (String id : new String[] {"A", "B"}) {
            server.expect(requestTo(API + "/" + id + "/sign")).andExpect(header("Authorization", TOKEN))
                    .andExpect(content().formDataContains(Map.of("nik", "123", "passphrase", "pass")))
                    .andRespond(withSuccess("{\"signature\":\"sig-" + id + "\"}", MediaType.APPLICATION_JSON));
        }
        mockMvc.perform(execute(TOKEN, "1", "123", "pass").param("limit", "2"))
                .andExpect(status().isOk()).andExpect(jsonPath("$.success").value(true))
                .andExpect(jsonPath("$.total").value(3)).andExpect(jsonPath("$.signed").value(2))
                .andExpect(jsonPath("$.results[1].signature").value("sig-B"));
        // verify fails the test if any declared request, such as the sign call for B, never
        // arrived.
        server.verify();
    }

    /**
     * Each row differs from a good request in one field: Basic scheme, status 0, blank NIK, blank
     * passphrase. Each row must get 400.
     */
    @Test
    void executeRejectsBadRequests() throws Exception {
        String[][] requests = {{"Basic x", "1", "123", "pass"}, {TOKEN, "0", "123", "pass"}, {TOKEN, "1", " ", "pass"}, {TOKEN, "1", "123", " "}};
        for (String[] request : requests) {
            mockMvc.perform(execute(request[0], request[1], request[2], request[3])).andExpect(status().isBadRequest());
        }
    }

    /**
     * First case: a 401 on the list call must become a 500 with success false and an error. Second
     * case: A is refused with 403 while B still signs. That gives failed 1 and an error at
     * results[0], and it is still a 500 because not every document was signed.
     */
    @Test
    void executeReportsSigningApiFailures() throws Exception {
        MockRestServiceServer.bindTo(restTemplate).build().expect(requestTo(API + "?status=1"))
                .andRespond(withStatus(HttpStatus.UNAUTHORIZED));
        mockMvc.perform(execute(TOKEN, "1", "123", "pass")).andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.success").value(false)).andExpect(jsonPath("$.error").exists());

        MockRestServiceServer server = signingApi("A", "B");
        server.expect(requestTo(API + "/A/sign")).andRespond(withStatus(HttpStatus.FORBIDDEN));
        server.expect(requestTo(API + "/B/sign")).andRespond(withSuccess("{\"signature\":\"s\"}", MediaType.APPLICATION_JSON));
        mockMvc.perform(execute(TOKEN, "1", "123", "pass")).andExpect(status().isInternalServerError())
                .andExpect(jsonPath("$.failed").value(1))
                .andExpect(jsonPath("$.results[0].error").exists());
        // This verifies only the second server, which is the one bound last.
        server.verify();
    }
}
