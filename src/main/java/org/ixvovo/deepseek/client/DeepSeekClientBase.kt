package org.ixvovo.deepseek.client

import io.ktor.client.HttpClient
import io.ktor.client.engine.cio.CIO
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.sse.SSE
import io.ktor.client.request.bearerAuth
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json

/** The DeepSeek API's base URL; relative paths such as "chat/completions" resolve against it. */
public const val DEFAULT_BASE_URL: String = "https://api.deepseek.com/"

/**
 * Common part of [DeepSeekClient] and [DeepSeekClientStream]: the HTTP client and the settings.
 * [close] closes the HTTP client, which clients made by `configure` share.
 */
public abstract class DeepSeekClientBase(
    public val client: HttpClient,
    public val config: DeepSeekClientConfig,
) : AutoCloseable {
    override fun close() {
        // Every client that shares this HTTP client stops working as well, not just this one.
        client.close()
    }
}

/**
 * Builds the HTTP client: CIO engine, JSON through [DeepSeekClientConfig.jsonConfig], server-sent
 * events, request timeouts, and a default request carrying [baseUrl], the Bearer [apiKey] and the
 * JSON content type.
 */
internal fun createHttpClient(apiKey: String, baseUrl: String, config: DeepSeekClientConfig): HttpClient =
    HttpClient(CIO) {
        install(ContentNegotiation) {
            json(config.jsonConfig)
        }
        // Needed for client.sse in chatCompletionStream.
        install(SSE)
        // The per-request timeout blocks in Chat and ChatStream need this plugin installed.
        install(HttpTimeout)
        defaultRequest {
            url(baseUrl)
            bearerAuth(apiKey)
            contentType(ContentType.Application.Json)
        }
    }
