package org.ixvovo.deepseek.client

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNamingStrategy
import org.ixvovo.deepseek.models.DeepSeekParams

/**
 * Settings shared by every request of a client.
 *
 * @property params The parameters that `chat(messages)` and `chat(message)` use; when null, defaults are used.
 * @property jsonConfig The JSON format of request and response bodies: snake_case names, unknown keys
 * ignored and null values left out.
 * @property chatCompletionTimeout The whole-request timeout of a chat completion, in milliseconds.
 * @property fimCompletionTimeout The whole-request timeout of a FIM completion, in milliseconds.
 */
public data class DeepSeekClientConfig(
    val params: DeepSeekParams? = null,
    val jsonConfig: Json = defaultJson,
    val chatCompletionTimeout: Long = 60_000,
    val fimCompletionTimeout: Long = 60_000,
)

@OptIn(ExperimentalSerializationApi::class)
private val defaultJson = Json {
    /**
     * Kotlin names map to snake_case, so maxTokens is sent as max_tokens.
     */
    namingStrategy = JsonNamingStrategy.SnakeCase
    /**
     * Response fields with no matching property are skipped instead of failing the decode.
     */
    ignoreUnknownKeys = true
    /**
     * Null properties are left out of bodies rather than written as null.
     */
    explicitNulls = false
    /**
     * Non-null defaults are still written, so Tool.type always goes out as "function".
     */
    encodeDefaults = true
}
