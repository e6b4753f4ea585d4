/*
 * Throws a DeepSeekException built from the decoded error body, status code and headers when the
 * response is not a success; successful responses return without effect.
 */
package org.ixvovo.deepseek.utils

import io.ktor.client.call.body
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import org.ixvovo.deepseek.errors.DeepSeekError
import org.ixvovo.deepseek.errors.DeepSeekException

suspend fun validateResponse(response: HttpResponse) {
    if (!response.status.isSuccess()) {
        // The error body is only decoded on non-success statuses.
        val error = response.body<DeepSeekError>()
        val description = response.status.description

        // The description argument is passed only when the status text is non-empty.
        throw if (description.isEmpty()) {
            DeepSeekException.from(
                statusCode = response.status.value,
                headers = response.headers,
                deepSeekError = error,
            )
        } else {
            DeepSeekException.from(
                statusCode = response.status.value,
                headers = response.headers,
                deepSeekError = error,
                description = description,
            )
        }
    }
}
