package org.ixvovo.deepseek.api

import org.ixvovo.deepseek.client.DeepSeekClient
import org.ixvovo.deepseek.client.DeepSeekClientConfig
import org.ixvovo.deepseek.models.DeepSeekParams

/**
 * Configures the DeepSeek client with the provided parameters.
 *
 * @param block A lambda function to modify the default [DeepSeekParams].
 * @return A new [DeepSeekClient] instance with the modified parameters.
 */
fun DeepSeekClient.configure(block: DeepSeekParams.() -> DeepSeekParams): DeepSeekClient =
    configure(block(DeepSeekParams()))

/**
 * Configures the DeepSeek client with the provided parameters.
 *
 * @param params The [DeepSeekParams] to configure the client with.
 * @return A new [DeepSeekClient] instance with the modified parameters.
 */
fun DeepSeekClient.configure(params: DeepSeekParams): DeepSeekClient {
    // Only the params are replaced. The JSON config and both timeouts are carried over from the
    // current client.
    val newClientConfig =
        DeepSeekClientConfig(
            params = params,
            jsonConfig = config.jsonConfig,
            chatCompletionTimeout = config.chatCompletionTimeout,
            fimCompletionTimeout = config.fimCompletionTimeout,
        )
    // The underlying HTTP client is shared rather than copied. Closing either client may therefore
    // affect the other.
    return DeepSeekClient(client, newClientConfig)
}
