/*
 * Serializable payload whose JSON keys are the property names unchanged; both fields are required.
 */
package activation

import kotlinx.serialization.Serializable

@Serializable
data class TokenUseRequest(
    val token_amount: Int,
    val description: String
)
