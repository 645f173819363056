/*
 * Declares the Retrofit HTTP endpoints for sign-in, vehicles, each vehicle's energy logs and
 * transactions, statistics and CSV export, each as a suspend function whose JSON is decoded into
 * the data classes. New logs and transactions are posted under their vehicle's path, while updates
 * and deletes address the record by its own id. List calls page through limit and offset query
 * parameters. AppContainer.api provides the implementation, and its client attaches the bearer
 * token.
 */
package com.elletra.energy.data

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface ApiService {

    @POST("api/auth/login")
    suspend fun login(@Body request: LoginRequest): LoginResponse

    @GET("api/auth/me")
    suspend fun me(): UserDto

    @POST("api/auth/change-password")
    suspend fun changePassword(@Body request: ChangePasswordRequest): MessageResponse

    @GET("api/vehicles")
    suspend fun vehicles(): List<VehicleDto>

    @POST("api/vehicles")
    suspend fun createVehicle(@Body request: VehicleUpsert): VehicleDto

    @PUT("api/vehicles/{id}")
    suspend fun updateVehicle(@Path("id") id: Int, @Body request: VehicleUpsert): VehicleDto

    @DELETE("api/vehicles/{id}")
    suspend fun deleteVehicle(@Path("id") id: Int): MessageResponse

    /**
     * With the defaults one call returns at most 1000 logs starting at offset 0; to read further a
     * caller must raise offset by limit, e.g. 0, 1000, 2000.
     */
    @GET("api/vehicles/{id}/energy-logs")
    suspend fun energyLogs(
        @Path("id") vehicleId: Int,
        @Query("limit") limit: Int = 1000,
        @Query("offset") offset: Int = 0
    ): PagedResult<EnergyLogDto>

    @POST("api/vehicles/{id}/energy-logs")
    suspend fun createEnergyLog(@Path("id") vehicleId: Int, @Body request: EnergyLogUpsert): EnergyLogDto

    @PUT("api/energy-logs/{id}")
    suspend fun updateEnergyLog(@Path("id") id: Int, @Body request: EnergyLogUpsert): EnergyLogDto

    @DELETE("api/energy-logs/{id}")
    suspend fun deleteEnergyLog(@Path("id") id: Int): MessageResponse

    @GET("api/vehicles/{id}/transactions")
    suspend fun transactions(
        @Path("id") vehicleId: Int,
        @Query("limit") limit: Int = 1000,
        @Query("offset") offset: Int = 0
    ): PagedResult<TransactionDto>

    @POST("api/vehicles/{id}/transactions")
    suspend fun createTransaction(@Path("id") vehicleId: Int, @Body request: TransactionUpsert): TransactionDto

    @PUT("api/transactions/{id}")
    suspend fun updateTransaction(@Path("id") id: Int, @Body request: TransactionUpsert): TransactionDto

    @DELETE("api/transactions/{id}")
    suspend fun deleteTransaction(@Path("id") id: Int): MessageResponse

    @GET("api/vehicles/{id}/stats")
    suspend fun stats(
        @Path("id") vehicleId: Int,
        @Query("range") range: String,
        @Query("from") from: String? = null,
        @Query("to") to: String? = null
    ): StatsDto

    @Streaming
    @GET("api/vehicles/{id}/export.csv")
    suspend fun exportCsv(@Path("id") vehicleId: Int): Response<ResponseBody>
}
