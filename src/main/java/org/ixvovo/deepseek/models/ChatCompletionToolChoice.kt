package org.ixvovo.deepseek.models

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Controls how the model selects tools for function calling.
 *
 * - [NONE]: The model will not call any tool and instead generates a message.
 * - [AUTO]: The model can pick between generating a message or calling one or more tools.
 * - [REQUIRED]: The model must call one or more tools.
 */
@Serializable
public enum class ChatCompletionToolChoice : ToolChoice {
    /** No tool is called; the model generates a message instead. */
    @SerialName("none")
    NONE,

    /** The model decides whether to call tools. */
    @SerialName("auto")
    AUTO,

    /** The model must call one or more tools. */
    @SerialName("required")
    REQUIRED,
}
