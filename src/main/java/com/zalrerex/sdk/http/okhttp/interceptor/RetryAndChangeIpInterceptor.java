/*
 * OkHttp interceptor that retries a failed request on alternative hosts. intercept finds the host
 * group for the request's host and caches it per host. proceedWithRetry then rewrites the URL to
 * each other host of that group in turn until one returns a success code or the group runs out.
 * Because chain.proceed can run several times, this must be added as an application interceptor;
 * OkHttp lets a network interceptor proceed only once.
 */
package com.zalrerex.sdk.http.okhttp.interceptor;

import android.text.TextUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class RetryAndChangeIpInterceptor implements Interceptor {

    /**
     * 缓存主机组别, 以请求主机为键
     */
    private Map<String, List<String>> hostGroupCache = new HashMap<>();

    /**
     * Groups of interchangeable hosts; when this is null, intercept passes a null group.
     */
    private List<List<String>> hostGroups;


    public RetryAndChangeIpInterceptor(List<List<String>> hostGroups) {
        this.hostGroups = hostGroups;
    }

    // 请求失败时依次切换到同组的其他主机重试
    private static Response proceedWithRetry(Chain chain, List<String> hostGroup) throws IOException {
        // Worked case: with group [A, B, C] and a failing request to A, the scan skips A and tries
        // B (retryCount 2), then C (retryCount 3). It then stops and returns C's result, so each
        // other host is tried once.
        Request request = chain.request();
        int retryCount = 0;
        Response response = null;
        IOException error = null;

        try {
            while (true) {
                // An unreachable host is switched like a failed answer.
                try {
                    response = chain.proceed(request);
                    error = null;
                } catch (IOException e) {
                    response = null;
                    error = e;
                }

                if (response != null && response.isSuccessful()) {
                    return response;
                }

                URL url = request.url().url();

                boolean isDefaultUrl = "open.sdk-host.example".equals(url.getHost());

                // Any host other than the default needs a group of two or more with untried
                // entries. The default host goes on with a null group, but an empty configured
                // group stops it, since 0 >= 0. So the single open-1 fallback happens only with a
                // null group or a one-host group.
                if (!isDefaultUrl) {
                    if (hostGroup == null || (hostGroup.size() < 2 || retryCount >= hostGroup.size())) {
                        break;
                    }
                } else if (hostGroup != null && retryCount >= hostGroup.size()) {
                    break;
                }

                String requestUrl = "";

                if ((hostGroup == null || hostGroup.size() < 2) && url.getHost().equals("open.sdk-host.example")) {
                    requestUrl = url.toString().replace("open.sdk-host.example", "open-1.sdk-host.example");
                } else if (hostGroup != null) {
                    while (retryCount < hostGroup.size()) {
                        String host = hostGroup.get(retryCount);
                        retryCount++;
                        String targetHost = url.getHost();
                        // retryCount advances past each scanned entry, and entries equal to the
                        // current host are skipped, so no entry is offered twice.
                        if (host != null && !host.equals(targetHost)) {
                            // String.replace swaps every occurrence of the old host text in the
                            // full URL, not only in the host part.
                            requestUrl = url.toString().replace(targetHost, host);
                            break;
                        }
                    }
                }

                // Nothing left to try, so the last failed response or error goes back.
                if (TextUtils.isEmpty(requestUrl)) {
                    break;
                }

                if (response != null) {
                    // The failed response is closed before the next attempt so its body and
                    // connection are released.
                    response.close();
                }
                request = request.newBuilder()
                        .url(requestUrl)
                        .build();
            }
            if (error != null) {
                throw error;
            }
            return response;
        } catch (IOException e) {
            // The last host's error goes on to the caller.
            throw e;
        }
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        List<String> targetGroup = null;

        URL url = request.url().url();

        if (hostGroups != null) {
            String host = url.getHost();
            // The cache is filled on the first request for a host and never refreshed; a host
            // found in no group caches an empty list.
            List<String> group = hostGroupCache.get(host);

            if (group == null) {
                group = new ArrayList<>();
                // Every group containing the host is appended whole, so a host listed in two
                // groups gets both groups concatenated.
                for (List<String> hostGroup : hostGroups) {
                    for (String groupHost : hostGroup) {
                        if (TextUtils.equals(host, groupHost)) {
                            group.addAll(hostGroup);
                            break;
                        }
                    }
                }
                hostGroupCache.put(host, group);
            }

            targetGroup = group;
        }

        return proceedWithRetry(chain, targetGroup);
    }
}
