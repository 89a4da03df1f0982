package jp.co.nulab.account.client.core;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

/** Stand-in (not served): reads the account server's JSON answers with a Jackson ObjectMapper. */
public class JacksonJsonSerializer {

    private ObjectMapper objectMapper;

    public void setObjectMapper(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    public <T> T deserialize(String json, Class<T> type) throws IOException {
        return objectMapper.readValue(json, type);
    }
}
