/*
 * Decodes a token balance reply; if the token_balance key is absent, the balance defaults to zero.
 */
package activation

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class TokenBalanceResponse(
    @SerialName("token_balance") val tokenBalance: Int = 0
)
