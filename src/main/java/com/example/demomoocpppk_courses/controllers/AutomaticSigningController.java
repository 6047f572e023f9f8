/*
 * Exposes two POST endpoints under one base path: one validates a bearer-token request and hands
 * an automatic signing run to AutomaticSigningService, the other reports liveness. The execute
 * path takes the token from the Authorization header via BearerTokenService, checks status, nik
 * and passphrase, and picks the limited or unlimited service overload. It then blocks on the
 * returned future and maps the result's "success" flag to 200 or 500. Validation failures return
 * 400 and thrown exceptions return 500, both as a map with "success" false and an "error" message.
 */
package com.example.demomoocpppk_courses.controllers;

import com.example.demomoocpppk_courses.services.auth.BearerTokenService;
import com.example.demomoocpppk_courses.services.signer.AutomaticSigningService;

import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/OAugBgiqr/auto-sign")
public class AutomaticSigningController {

    private static final Logger logger = LoggerFactory.getLogger(AutomaticSigningController.class);

    @Autowired
    private AutomaticSigningService automaticSigningService;

    @Autowired
    private BearerTokenService bearerTokenService;

    /**
     * Falls back to a built-in default when app.signing.api.url is unset; the value is passed
     * unchanged to the service on every execute call.
     */
    @Value("${app.signing.api.url:http://10.67.0.152:8503}")
    private String signingApiUrl;

    /**
     * Execute automatic signing process with Bearer Token authentication
     */
    @PostMapping("/execute")
    public ResponseEntity<Map<String, Object>> executeAutoSigning(
            @RequestHeader(value = "Authorization", required = true) String authorizationHeader,
            @RequestParam(value = "status", required = true) int status,
            @RequestParam(value = "nik", required = true) String nik,
            @RequestParam(value = "passphrase", required = true) String passphrase,
            @RequestParam(value = "limit", required = false) Integer limit) {

        // Shared by every early-return and catch branch, so each error response has the same
        // "success"/"error" shape; successful runs return the service's own map instead.
        Map<String, Object> response = new HashMap<>();

        logger.info("Auto Signing Request Received");
        logger.info("Status: {}", status);
        logger.info("NIK: {}", nik);
        logger.info("Limit: {}", limit != null ? limit : "unlimited");

        try {
            // A null return is treated as a malformed header and rejected before any parameter
            // checks run.
            String bearerToken = bearerTokenService.extractBearerToken(authorizationHeader);

            if (bearerToken == null) {
                logger.error("Invalid Authorization header format");
                response.put("success", false);
                response.put("error", "Invalid Authorization header. Expected format: Bearer <token>");
                return ResponseEntity.badRequest().body(response);
            }

            // Only strictly positive status codes are accepted, so status=0 or status=-1 returns
            // 400.
            if (status <= 0) {
                logger.error("Invalid status: {}", status);
                response.put("success", false);
                response.put("error", "Status must be greater than 0");
                return ResponseEntity.badRequest().body(response);
            }

            // Spring already rejects an absent required parameter, so these checks catch values
            // that are present but blank, such as nik="   ", which trims to empty.
            if (nik == null || nik.trim().isEmpty()) {
                logger.error("NIK is required");
                response.put("success", false);
                response.put("error", "NIK is required");
                return ResponseEntity.badRequest().body(response);
            }

            if (passphrase == null || passphrase.trim().isEmpty()) {
                logger.error("Passphrase is required");
                response.put("success", false);
                response.put("error", "Passphrase is required");
                return ResponseEntity.badRequest().body(response);
            }

            CompletableFuture<Map<String, Object>> signingResult;

            // Only a positive limit selects the limited overload; limit=null, 0 or -5 all fall
            // through to the unlimited call.
            if (limit != null && limit > 0) {
                logger.info("Auto signing with limit: {}", limit);
                signingResult = automaticSigningService.autoSignWithBearerToken(
                        bearerToken, status, nik, passphrase, signingApiUrl, limit);
            } else {
                logger.info("Auto signing without limit");
                signingResult = automaticSigningService.autoSignWithBearerToken(
                        bearerToken, status, nik, passphrase, signingApiUrl);
            }

            // Blocks the request thread with no timeout until the asynchronous signing finishes,
            // so a slow signing API holds the HTTP request open.
            Map<String, Object> result = signingResult.get();

            // A missing "success" key counts as failure; a non-Boolean value throws on the cast
            // and is answered by the general catch as a 500.
            if ((Boolean) result.getOrDefault("success", false)) {
                return ResponseEntity.ok(result);
            } else {
                return ResponseEntity.status(500).body(result);
            }

        } catch (InterruptedException e) {
            logger.error("Auto signing process interrupted: {}", e.getMessage());
            response.put("success", false);
            response.put("error", "Process interrupted: " + e.getMessage());
            // Restores the interrupt flag cleared by catching InterruptedException, so code
            // further up the thread can still see the interruption.
            Thread.currentThread().interrupt();
            return ResponseEntity.status(500).body(response);

        } catch (ExecutionException e) {
            // Wraps whatever the signing future threw; its message usually carries the underlying
            // cause's class and text.
            logger.error("Error during auto signing execution: {}", e.getMessage());
            response.put("success", false);
            response.put("error", "Execution error: " + e.getMessage());
            return ResponseEntity.status(500).body(response);

        } catch (Exception e) {
            logger.error("Unexpected error during auto signing: {}", e.getMessage());
            response.put("success", false);
            response.put("error", "Unexpected error: " + e.getMessage());
            return ResponseEntity.status(500).body(response);
        }
    }

    /**
     * Endpoint untuk health check API (tanpa Bearer Token)
     */
    @PostMapping("/health")
    public ResponseEntity<Map<String, Object>> healthCheck(
            @RequestHeader(value = "Authorization", required = false) String authorizationHeader) {

        Map<String, Object> response = new HashMap<>();

        try {
            // With no header or a blank one the check succeeds at once and skips token parsing.
            if (authorizationHeader == null || authorizationHeader.trim().isEmpty()) {
                response.put("status", "healthy");
                response.put("message", "API is running. Authorization header not required for health check.");
                // A new formatter is built per call because SimpleDateFormat is not thread-safe
                // and must not be shared across concurrent requests.
                response.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
                return ResponseEntity.ok(response);
            }

            String bearerToken = bearerTokenService.extractBearerToken(authorizationHeader);
            // A malformed header still yields "healthy" with HTTP 200; only "token_format"
            // distinguishes valid from invalid.
            if (bearerToken != null) {
                response.put("status", "healthy");
                response.put("message", "API is running with valid Bearer Token format");
                response.put("token_format", "valid");
            } else {
                response.put("status", "healthy");
                response.put("message", "API is running but Authorization header format is invalid");
                response.put("token_format", "invalid");
            }

            response.put("timestamp", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
            return ResponseEntity.ok(response);

        } catch (Exception e) {
            logger.error("Error in health check: {}", e.getMessage());
            // Reached only if token parsing or timestamp formatting throws, the one path where
            // this endpoint reports "unhealthy".
            response.put("status", "unhealthy");
            response.put("error", e.getMessage());
            return ResponseEntity.status(500).body(response);
        }
    }
}
