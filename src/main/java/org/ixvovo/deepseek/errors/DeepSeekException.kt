package org.ixvovo.deepseek.errors

import io.ktor.http.Headers
import io.ktor.http.HttpStatusCode

/**
 * An API call answered with a non-2xx status.
 *
 * @property statusCode The HTTP status code.
 * @property headers The response headers.
 * @property description The status description.
 * @property deepSeekError The decoded error body; null where it was not read.
 */
public class DeepSeekException(
    public val statusCode: Int,
    public val headers: Headers,
    public val description: String,
    public val deepSeekError: DeepSeekError?,
) : Exception(
    listOfNotNull("$statusCode $description", deepSeekError?.error?.message).joinToString(": "),
) {
    /**
     * from(400, headers, error with message "Bad input") gives the message "400 Bad Request: Bad
     * input". Without an error it gives "400 Bad Request".
     */
    public companion object {
        /**
         * Makes the exception for a response; [description] defaults to the status's own description.
         */
        public fun from(
            statusCode: Int,
            headers: Headers,
            deepSeekError: DeepSeekError? = null,
            description: String = HttpStatusCode.fromValue(statusCode).description,
        ): DeepSeekException = DeepSeekException(statusCode, headers, description, deepSeekError)
    }
}
