package org.ixvovo.deepseek.models

import kotlinx.serialization.SerialName

/**
 * Identifiers for available DeepSeek chat models.
 */
public enum class ChatModel {
    /**
     * Wire value is this string, not the constant name; keep it exact.
     */
    @SerialName("deepseek-chat")
    DEEPSEEK_CHAT,

    @SerialName("deepseek-reasoner")
    DEEPSEEK_REASONER,
}
