/*
 * Builds the app's network stack: a Session, an OkHttp client that adds the session token to each
 * request, and a Retrofit ApiService using Gson. The interceptor reads session.token on every
 * call, so a token stored or cleared in Session applies to the next request without rebuilding the
 * client. errorMessage turns failures from these calls into UI text. Its network branches are
 * tested before the general IOException branch because UnknownHostException, ConnectException and
 * SocketTimeoutException are all IOException subclasses.
 */
package com.elletra.energy.data

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import org.json.JSONObject
import retrofit2.HttpException
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class AppContainer(context: Context) {

    val session = Session(context)

    private val gson: Gson = GsonBuilder().create()

    private val logging = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.NONE
    }

    /**
     * Interceptors run in the order added, so the logging interceptor sees the request with
     * Authorization already set.
     */
    val okHttp: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(30, TimeUnit.SECONDS)
        .addInterceptor { chain ->
            val builder = chain.request().newBuilder()
            // With a null token no header is added, so sign-in goes out unauthenticated; header()
            // replaces any existing Authorization value.
            session.token?.let { builder.header("Authorization", "Bearer $it") }
            chain.proceed(builder.build())
        }
        .addInterceptor(logging)
        .build()

    val api: ApiService = Retrofit.Builder()
        // The system property energy.baseUrl points runs and tests at a server on this machine.
        .baseUrl(System.getProperty("energy.baseUrl") ?: "https://service.example/")
        .client(okHttp)
        .addConverterFactory(GsonConverterFactory.create(gson))
        .build()
        .create(ApiService::class.java)

    /** Turn any exception into a human-readable Chinese message for the UI. */
    fun errorMessage(t: Throwable): String = when (t) {
        is HttpException -> {
            // Prefer the server's "message" field; fall back to a text
            // based on the status code when it is missing or unreadable.
            var msg: String = try {
                // The error body can be read only once and reading it may throw, hence the outer
                // try.
                val body = t.response()?.errorBody()?.string()
                try {
                    // optString gives an empty string when message is missing, and non-JSON bodies
                    // throw, so both fall through to the status-code text.
                    if (!body.isNullOrBlank()) JSONObject(body).optString("message") else ""
                } catch (_: Exception) {
                    ""
                }
            } catch (_: Exception) {
                ""
            }
            if (msg.isBlank()) {
                // For example, a 500 with an empty body gives the generic text with 500 in the
                // parentheses.
                msg = when (t.code()) {
                    401 -> "登录已失效，请重新登录"
                    403 -> "没有权限执行此操作"
                    404 -> "数据不存在"
                    else -> "请求失败（${t.code()}）"
                }
            }
            msg
        }
        is java.net.UnknownHostException, is java.net.ConnectException -> "无法连接服务器，请检查网络"
        is java.net.SocketTimeoutException -> "请求超时，请稍后重试"
        is java.io.IOException -> "网络异常，请检查网络后重试"
        else -> t.message ?: "操作失败"
    }
}
