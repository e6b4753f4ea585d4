package org.ixvovo.deepseek.client

import io.ktor.client.HttpClient

/**
 * Client for *streaming* chat completions: each call returns a flow of chunks.
 */
public class DeepSeekClientStream(client: HttpClient, config: DeepSeekClientConfig) : DeepSeekClientBase(client, config) {
    /**
     * Starts a client that sends [apiKey] to the API at [baseUrl] (it should end with "/").
     */
    public constructor(
        apiKey: String,
        baseUrl: String = DEFAULT_BASE_URL,
        config: DeepSeekClientConfig = DeepSeekClientConfig(),
    ) : this(createHttpClient(apiKey, baseUrl, config), config)
}
