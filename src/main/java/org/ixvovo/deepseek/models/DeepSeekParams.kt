package org.ixvovo.deepseek.models

/**
 * Base type of the parameters a client is configured with; see [ChatCompletionParams].
 */
public open class DeepSeekParams
