package jp.co.nulab.account.client.core;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;

/**
 * Stand-in (not served) of the account server's API client on Apache HttpClient: each call is one
 * request with a client from the given builder (which holds the API credentials), under the API
 * URL: GET spaces/{key}, GET accounts/{nulabId}, DELETE oauth/clients/{clientId} and DELETE
 * oauth/clients/{clientId}/accounts/{nulabId}. A status other than 2xx, an unreadable answer or a
 * failed connection throws NulabAccountException.
 */
public class HttpClientNulabAccountClient implements NulabAccountClient {

    private HttpClientBuilder httpClientBuilder;
    private JacksonJsonSerializer jsonSerializer;
    private String statusURL;
    private String apiURL;

    public void setHttpClientBuilder(HttpClientBuilder httpClientBuilder) { this.httpClientBuilder = httpClientBuilder; }
    public void setJsonSerializer(JacksonJsonSerializer jsonSerializer) { this.jsonSerializer = jsonSerializer; }
    public void setStatusURL(String statusURL) { this.statusURL = statusURL; }
    public void setApiURL(String apiURL) { this.apiURL = apiURL; }

    @Override
    public boolean isOk() {
        try {
            call(new HttpGet(statusURL), null);
            return true;
        } catch (NulabAccountException e) {
            return false;
        }
    }

    @Override
    public AppsSpace getSpace(String nulabAppsSpaceKey) {
        return call(new HttpGet(api("spaces", nulabAppsSpaceKey)), AppsSpace.class);
    }

    @Override
    public Account getAccount(String nulabId) {
        return call(new HttpGet(api("accounts", nulabId)), Account.class);
    }

    @Override
    public void unregisterOauthClient(String clientId) {
        call(new HttpDelete(api("oauth", "clients", clientId)), null);
    }

    @Override
    public void disconnectAccountFromOauthClient(String nulabId, String clientId) {
        call(new HttpDelete(api("oauth", "clients", clientId, "accounts", nulabId)), null);
    }

    private String api(String... segments) {
        StringBuilder url = new StringBuilder(apiURL);
        for (String s : segments) {
            url.append('/').append(URLEncoder.encode(s, StandardCharsets.UTF_8).replace("+", "%20"));
        }
        return url.toString();
    }

    private <T> T call(HttpUriRequest request, Class<T> type) {
        try (CloseableHttpClient client = httpClientBuilder.build();
             CloseableHttpResponse response = client.execute(request)) {
            int status = response.getStatusLine().getStatusCode();
            String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
            if (status / 100 != 2) {
                throw new NulabAccountException(request.getMethod() + " " + request.getURI() + ": " + status + " " + body, null);
            }
            return type == null ? null : jsonSerializer.deserialize(body, type);
        } catch (IOException e) {
            throw new NulabAccountException(request.getMethod() + " " + request.getURI() + ": " + e, e);
        }
    }
}
