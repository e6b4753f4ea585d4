package org.ixvovo.deepseek.client

import io.ktor.client.HttpClient

/**
 * Client for *regular* chat completions: each call returns one whole answer.
 */
public class DeepSeekClient(client: HttpClient, config: DeepSeekClientConfig) : DeepSeekClientBase(client, config) {
    /**
     * Starts a client that sends [apiKey] to the API at [baseUrl] (it should end with "/").
     */
    public constructor(
        apiKey: String,
        baseUrl: String = DEFAULT_BASE_URL,
        config: DeepSeekClientConfig = DeepSeekClientConfig(),
    ) : this(createHttpClient(apiKey, baseUrl, config), config)
}
