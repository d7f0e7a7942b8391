package pl.fenmevan.gateway.api

import pl.fenmevan.gateway.model.CommandAckRequest
import pl.fenmevan.gateway.model.DeviceCommand
import pl.fenmevan.gateway.model.HeartbeatRequest
import pl.fenmevan.gateway.model.HeartbeatResponse
import pl.fenmevan.gateway.model.HistorySyncRequest
import pl.fenmevan.gateway.model.HistorySyncResponse
import pl.fenmevan.gateway.model.InboundMessageRequest
import pl.fenmevan.gateway.model.SendStatusReport
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * Paths have no leading slash so they resolve under the base URL's path: base ".../api/" gives
 * ".../api/device/heartbeat".
 */
interface GatewayApi {
    @POST("device/heartbeat")
    suspend fun heartbeat(
        @Header("Authorization") authorization: String,
        @Body request: HeartbeatRequest,
    ): HeartbeatResponse

    @GET("device/commands")
    suspend fun getCommands(
        @Header("Authorization") authorization: String,
    ): List<DeviceCommand>

    @POST("device/commands/{commandId}/ack")
    suspend fun acknowledgeCommand(
        @Path("commandId") commandId: Int,
        @Header("Authorization") authorization: String,
        @Body request: CommandAckRequest,
    )

    @POST("device/messages/status")
    suspend fun reportStatus(
        @Header("Authorization") authorization: String,
        @Body request: SendStatusReport,
    )

    @POST("device/messages/inbound")
    suspend fun reportInbound(
        @Header("Authorization") authorization: String,
        @Body request: InboundMessageRequest,
    )

    @POST("device/messages/history")
    suspend fun importHistory(
        @Header("Authorization") authorization: String,
        @Body request: HistorySyncRequest,
    ): HistorySyncResponse
}
