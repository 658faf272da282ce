/*
 * Records every error result of NetworkHandler.safeFetch as one entry of the application's log
 * (java.util.logging, shown on standard error by default).
 */
package core.network

import core.error.AppError
import java.util.logging.Logger

object ActionLogRepository {
    private val logger = Logger.getLogger(ActionLogRepository::class.java.name)

    fun log(error: AppError) {
        logger.warning(
            "code=${error.code} status=${error.statusCode ?: "none"} " +
                "user_message=${error.userMessage} technical_message=${error.technicalMessage ?: "none"}",
        )
    }
}
