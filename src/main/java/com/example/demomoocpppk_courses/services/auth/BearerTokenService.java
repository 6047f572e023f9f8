package com.example.demomoocpppk_courses.services.auth;

import org.springframework.stereotype.Service;

@Service
public class BearerTokenService {

    private static final String BEARER_PREFIX = "Bearer ";

    /**
     * The token after "Bearer ", trimmed; null for no header, another scheme or a blank token.
     */
    public String extractBearerToken(String authorizationHeader) {
        if (authorizationHeader == null || !authorizationHeader.startsWith(BEARER_PREFIX)) {
            return null;
        }
        String token = authorizationHeader.substring(BEARER_PREFIX.length()).trim();
        return token.isEmpty() ? null : token;
    }
}
