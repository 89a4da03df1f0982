/*
 * Sends an OAuth client request over a java.net connection and turns the reply into a typed OAuth
 * response. execute opens a connection to the request's location URI. Headers, method and body are
 * applied and the reply is read only when that connection is an HttpURLConnection. Otherwise the
 * response is built from a null body and a code of -1. Any IOException is wrapped as an
 * OAuthSystemException.
 */
package backlog.port.adapter.account;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

import net.smartam.leeloo.client.HttpClient;
import net.smartam.leeloo.client.request.OAuthClientRequest;
import net.smartam.leeloo.client.response.OAuthClientResponse;
import net.smartam.leeloo.client.response.OAuthClientResponseFactory;
import net.smartam.leeloo.common.exception.OAuthProblemException;
import net.smartam.leeloo.common.exception.OAuthSystemException;
import net.smartam.leeloo.common.utils.OAuthUtils;

import org.apache.commons.io.IOUtils;

/**
 * HttpClient implement for NulabAccount.<br>
 * 
 * <p>
 * Try to create HttpURLConnection, though if connection is not HttpURLConnection,
 * do nothing.
 * </p>
 * 
 *
 */
public class NulabAccountConnectionClient implements HttpClient {
    
    @SuppressWarnings("unchecked")
    @Override
    public <T extends OAuthClientResponse> T execute(OAuthClientRequest request,
            Map<String, String> headers, String requestMethod,
            Class<T> responseClass) throws OAuthSystemException,
            OAuthProblemException {
        String responseBody = null;
        URLConnection c = null;
        int responseCode = 0;
        try {
            c = new URL(request.getLocationUri()).openConnection();
            // -1 marks that no HTTP status was read, and it reaches the factory unchanged when the
            // connection is not HTTP.
            responseCode = -1; // don't have response code
            if (c instanceof HttpURLConnection) {
                HttpURLConnection connection = (HttpURLConnection) c;
                if (headers != null && !headers.isEmpty()) {
                    for (Map.Entry<String,String> headerEntry : headers.entrySet()) {
                        connection.addRequestProperty(headerEntry.getKey(), headerEntry.getValue());
                    }
                }
                if (!OAuthUtils.isEmpty(requestMethod)) {
                    connection.setRequestMethod(requestMethod);
                    // --- Send Body ---
                    if(requestMethod.equals("POST")){
                        connection.setDoOutput(true);
                        OutputStream ost = connection.getOutputStream();
                        PrintWriter pw = new PrintWriter(ost);
                        pw.print(request.getBody());
                        pw.flush();
                        pw.close();
                    }
                }else{
                    // A null or empty method falls back to GET, which also skips the body.
                    connection.setRequestMethod("GET");
                }
                
                connection.connect();
                responseCode = connection.getResponseCode();
                InputStream inputStream;
                // A 400 reply is read from the error stream, because getInputStream throws
                // IOException for error statuses. Other error codes still go to getInputStream and
                // end as an OAuthSystemException.
                if(responseCode == HttpURLConnection.HTTP_BAD_REQUEST){
                    inputStream = connection.getErrorStream();
                }else {
                    inputStream = connection.getInputStream();
                }
                try {
                    responseBody = IOUtils.toString(inputStream, "UTF-8");
                } finally {
                    IOUtils.closeQuietly(inputStream);
                }
            }
        } catch (IOException e) {
            throw new OAuthSystemException(e);
        }
        // The body, content type and code are passed on as gathered; for a non-HTTP connection the
        // body is null and the code is -1.
        return (T)OAuthClientResponseFactory.createCustomResponse(
                responseBody, c.getContentType(), responseCode, responseClass);
    }

}
