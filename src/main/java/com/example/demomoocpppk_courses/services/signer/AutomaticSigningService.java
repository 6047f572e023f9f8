/*
 * Fetches the documents with a given status from a signing API, then posts a NIK and passphrase to
 * sign each one up to a limit, and returns a summary map. Every call goes through the shared
 * RestTemplate and sends the same bearer header. If the fetch fails, the method returns early with
 * success false. If one document fails to sign, the failure is recorded and the loop moves on to
 * the next document. The five-argument overload calls the six-argument one directly, so that inner
 * call bypasses the async proxy and runs on the thread already serving the outer call.
 */
package com.example.demomoocpppk_courses.services.signer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

@Service
public class AutomaticSigningService {

    private static final Logger logger = LoggerFactory.getLogger(AutomaticSigningService.class);

    /**
     * This is the application's single RestTemplate bean, so a MockRestServiceServer bound to that
     * bean intercepts these calls.
     */
    @Autowired
    private RestTemplate restTemplate;

    @Async
    public CompletableFuture<Map<String, Object>> autoSignWithBearerToken(
            String bearerToken, int status, String nik, String passphrase, String signingApiUrl) {
        // Integer.MAX_VALUE means Math.min always picks the list size, so every fetched document
        // is attempted.
        return autoSignWithBearerToken(bearerToken, status, nik, passphrase, signingApiUrl, Integer.MAX_VALUE);
    }

    @Async
    public CompletableFuture<Map<String, Object>> autoSignWithBearerToken(
            String bearerToken, int status, String nik, String passphrase, String signingApiUrl, int limit) {

        // Every returned map carries "status" and "success". Only the path that reaches the
        // signing loop adds the counts and per-document results.
        Map<String, Object> result = new HashMap<>();
        result.put("status", status);

        HttpHeaders headers = new HttpHeaders();
        // setBearerAuth writes "Authorization: Bearer <token>". The same headers object is reused
        // for every sign post below.
        headers.setBearerAuth(bearerToken);

        List<Map<String, Object>> documents;
        try {
            // {status} is filled from the last argument, so status 1 requests
            // ".../api/documents?status=1". The anonymous ParameterizedTypeReference keeps the
            // List<Map> type so the JSON array is read into maps.
            documents = restTemplate.exchange(signingApiUrl + "/api/documents?status={status}", HttpMethod.GET,
                    new HttpEntity<>(headers), new ParameterizedTypeReference<List<Map<String, Object>>>() {}, status)
                    .getBody();
        } catch (RestClientException e) {
            // RestClientException covers both error HTTP statuses raised by the default error
            // handler (such as 401) and connection failures. This return leaves out total, signed
            // and failed.
            logger.error("Failed to fetch documents with status {}: {}", status, e.getMessage());
            result.put("success", false);
            result.put("error", "Failed to fetch documents: " + e.getMessage());
            return CompletableFuture.completedFuture(result);
        }
        logger.info("Documents found with status {}: {}", status, documents.size());

        // The form holds only String values, so RestTemplate sends it as
        // application/x-www-form-urlencoded. The same NIK and passphrase go with every document.
        MultiValueMap<String, String> form = new LinkedMultiValueMap<>();
        form.add("nik", nik);
        form.add("passphrase", passphrase);

        List<Map<String, Object>> results = new ArrayList<>();
        int signed = 0;
        // Documents are taken in list order. For example, 3 fetched with limit 2 attempts the
        // first two, and limit 0 attempts none.
        for (Map<String, Object> document : documents.subList(0, Math.min(limit, documents.size()))) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", document.get("id"));
            try {
                // {id} is expanded from the document's "id" value, so id A posts to
                // ".../api/documents/A/sign".
                Map<?, ?> answer = restTemplate.postForObject(signingApiUrl + "/api/documents/{id}/sign",
                        new HttpEntity<>(form, headers), Map.class, document.get("id"));
                item.put("success", true);
                item.put("signature", answer.get("signature"));
                signed++;
            } catch (RestClientException e) {
                // No rethrow here, so one failure does not stop the remaining documents.
                logger.error("Failed to sign document {}: {}", document.get("id"), e.getMessage());
                item.put("success", false);
                item.put("error", e.getMessage());
            }
            results.add(item);
        }

        // Success is true only when every attempted document was signed, which includes attempting
        // none. Total counts all fetched documents, not just the attempted ones. For example, 3
        // fetched with limit 2 and both signed gives total 3, signed 2, failed 0, success true.
        result.put("success", signed == results.size());
        result.put("total", documents.size());
        result.put("signed", signed);
        result.put("failed", results.size() - signed);
        result.put("results", results);
        // All the work is already done at this point, so the future is returned completed.
        return CompletableFuture.completedFuture(result);
    }
}
