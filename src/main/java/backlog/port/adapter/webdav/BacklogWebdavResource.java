/*
 * Extends the Jakarta Slide WebdavResource so its commons-httpclient session can connect to the
 * URL's host while naming a different virtual host. getSessionInstance builds or reuses the
 * client, choosing host, proxy and credentials from the URL and inherited fields.
 */
package backlog.port.adapter.webdav;

import java.io.IOException;

import org.apache.commons.httpclient.HostConfiguration;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpURL;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.webdav.lib.WebdavResource;
import org.apache.webdav.lib.WebdavState;

public class BacklogWebdavResource extends WebdavResource {

    /**
     * When null, the host is taken from the URL alone.
     */
    private String virtualHost;

    public BacklogWebdavResource(HttpURL httpURL, boolean followRedirects, String virtualHost) throws IOException {
        // The virtual host is set before setHttpURL, so any session built after this point already
        // sees it.
        this.setFollowRedirects(followRedirects);
        setVirtualHost(virtualHost);
        setHttpURL(httpURL);
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }

    public HttpClient getSessionInstance(HttpURL httpURL, boolean forceInit) throws IOException {
        // The existing client is reused unless forceInit is true.
        if (forceInit || client == null) {
            client = new HttpClient();
            client.setState(new WebdavState());
            HostConfiguration config = client.getHostConfiguration();
            if (virtualHost != null) {
                // Connects to the URL's host, port and scheme but passes virtualHost as the host
                // name for requests.
                config.setHost(httpURL.getHost(), virtualHost, httpURL.getPort(), Protocol.getProtocol(httpURL.getScheme()));
            } else {
                config.setHost(httpURL);
            }
            // A proxy is used only when its host is set and its port is positive.
            if (proxyHost != null && proxyPort > 0) {
                config.setProxy(proxyHost, proxyPort);
            }
            // Credentials come from the URL's user info only if none were set beforehand and the
            // user name is non-empty.
            if (hostCredentials == null) {
                String username = httpURL.getUser();
                if (username != null && username.length() > 0) {
                    hostCredentials = new UsernamePasswordCredentials(username,
                            httpURL.getPassword());
                }
            }
            if (hostCredentials != null) {
                HttpState state = client.getState();
                // use a preemptive scheme always sending authentication info
                state.setCredentials(null, httpURL.getHost(), hostCredentials);
                state.setAuthenticationPreemptive(true);
            }
            // Proxy credentials are registered for the proxy host with no realm.
            if (proxyCredentials != null) {
                client.getState().setProxyCredentials(null, proxyHost, proxyCredentials);
            }
        }
        return client;
    }

}
