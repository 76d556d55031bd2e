/*
 * Declares the Retrofit endpoint that posts the password reset form as multipart parts and parses
 * the reply into a HomeResponse.
 */
package mn.gmobile.gdealer

import java.util.HashMap

import mn.gmobile.gdealer.models.HomeResponse

import okhttp3.RequestBody

import retrofit2.Call
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PartMap

interface ApiInterface {
    @Multipart
    @POST("user/resetPassword/response")
    fun forgetPassword(@PartMap params: HashMap<String, RequestBody>): Call<HomeResponse>

}
