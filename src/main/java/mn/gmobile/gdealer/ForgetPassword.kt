/*
 * Runs a three-stage password reset screen over one multipart endpoint: ask the server to send a
 * code, submit the four-character code, then submit the new password twice. Every stage calls
 * resetPassword, which posts the same seven form fields, and one shared callback reacts to the
 * reply status. The flags isConfirmSend and isChangePassword record which stage the last request
 * belongs to, so the callback knows whether to reveal the password fields, finish the screen or
 * stay. A CountDownTimer starts when the server answers auth and keeps the resend button disabled,
 * showing a seconds countdown, until it runs out.
 */
package mn.gmobile.gdealer

import android.app.Dialog
import android.os.Bundle
import android.os.CountDownTimer
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.concurrent.TimeUnit

import kotlinx.android.synthetic.main.activity_forget_password.*

import mn.gmobile.gdealer.models.HomeResponse

import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.RequestBody
import okhttp3.logging.HttpLoggingInterceptor

import org.jetbrains.anko.alert

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class ForgetPassword : AppCompatActivity() {

    private lateinit var service: ApiInterface
    lateinit var deviceId: String
    var mDialog: Dialog? = null
    var username: String = ""
    /**
     * Holds the code typed into auth; it is kept after the code stage so the password submission
     * can send it again.
     */
    private var confirmCode: String = ""
    /**
     * Whole seconds left on the countdown, rewritten on each tick.
     */
    private var secondsRemaining: Long = 0
    /**
     * Set when the code is submitted; a successful reply then moves the screen to the password
     * stage instead of finishing it.
     */
    private var isConfirmSend: Boolean = false
    /**
     * True once the password fields are shown; from then on the button submits passwords, and
     * requests no longer disable it.
     */
    private var isChangePassword: Boolean = false
    /**
     * Assigned only when a countdown starts, so every reader checks isInitialized first.
     */
    private lateinit var timer: CountDownTimer

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_forget_password)

        // Full-screen translucent loading dialog that outside touches do not dismiss; the callback
        // hides it when a reply or a failure arrives.
        mDialog = Dialog(this, android.R.style.Theme_Translucent_NoTitleBar)
        mDialog!!.setContentView(R.layout.d_loading)
        mDialog!!.setCanceledOnTouchOutside(false)


        val interceptor = HttpLoggingInterceptor()
        // Request bodies carry passwords and confirmation codes, so only the request line is logged
        interceptor.level = HttpLoggingInterceptor.Level.BASIC


        // OkHttp's call timeout spans the whole call, so 20 seconds caps each request before the
        // longer connect and write limits can be reached.
        val client = OkHttpClient().newBuilder()
                .addInterceptor(interceptor)
                .callTimeout(20, TimeUnit.SECONDS)
                .connectTimeout(1, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES)
                .build()

        val retrofit = Retrofit.Builder()
                .baseUrl(getString(R.string.url))
                .client(client)
                .addConverterFactory(GsonConverterFactory.create())
                .build()


        service = retrofit.create(ApiInterface::class.java)
        // This ANDROID_ID goes out with every request, prefixed inside resetPassword.
        deviceId = Settings.Secure.getString(getApplicationContext().getContentResolver(),
                Settings.Secure.ANDROID_ID)


        // One button serves two roles: in the password stage it validates and submits the new
        // password, otherwise it asks for a new code.
        btn_resend.setOnClickListener {
            try {

                if (isChangePassword) {
                    val password1 = pass1.text.toString()
                    val password2 = pass2.text.toString()

                    when {
                        password1.isEmpty() -> {
                            pass1.error = "Оруулна уу"
                            pass1.requestFocus()
                        }
                        password2.isEmpty() -> {
                            pass2.error = "Оруулна уу"
                            pass2.requestFocus()
                        }
                        // Both fields are filled but differ, so only an alert is shown and no
                        // request goes out.
                        password1 != password2 -> {
                            alert(getString(R.string.confirm_password_error)) {
                                positiveButton(android.R.string.ok) {
                                    it.dismiss()
                                }
                            }.show()
                        }
                        else -> {
                            mDialog!!.show()
                            // confirm_check 1 together with the stored code marks this as the
                            // password submission.
                            resetPassword(username, confirmCode, "1", password1, password2)
                        }
                    }
                } else {

                    mDialog!!.show()
                    // Requests a new code and locks the button until the reply starts a countdown
                    // or a failure unlocks it.
                    resetPassword(username, "-1", "0", "", "")
                    btn_resend.isEnabled = false
                    btn_resend.setBackgroundColor(resources.getColor(R.color.colorGrayDark))
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        auth.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                try {
                    // Fires only when the text becomes exactly four characters; a fifth character
                    // sends nothing, but deleting back down to four sends again.
                    if (s != null && s.toString().length == 4) {

                        mDialog!!.show()

                        confirmCode = s.toString()
                        isConfirmSend = true
                        // confirm_check 0 with the typed code asks the server to verify it, and
                        // isConfirmSend tells the callback this reply belongs to the code stage.
                        resetPassword(username, confirmCode, "0", "", "")
                        btn_resend.isEnabled = false
                        btn_resend.setBackgroundColor(resources.getColor(R.color.colorGrayDark))
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        // If the extra is missing, the template turns the null into the string "null" rather than
        // an empty string.
        username = "${intent.getStringExtra("username")}"

        // The first code request goes out as soon as the screen opens, and the button stays locked
        // until its reply arrives.
        resetPassword(username, "-1", "0", "", "")
        btn_resend.isEnabled = false
        btn_resend.setBackgroundColor(resources.getColor(R.color.colorGrayDark))
    }

    override fun onDestroy() {
        // The timer exists only if a countdown was ever started.
        if (::timer.isInitialized) {
            timer.cancel()
        }
        mDialog?.dismiss()
        super.onDestroy()
    }


    fun createPartFromString(descriptionString: String): RequestBody {
        // Each field is sent as a plain text part with the multipart/form-data media type.
        return RequestBody.create(MultipartBody.FORM, descriptionString)
    }

    private fun startTimer() {
        try {
            btn_resend?.visibility = View.VISIBLE

            // Counts down from just under 60 seconds with one tick per second; a first tick at
            // about 59998 ms gives 59998 / 1000 = 59 seconds left.
            timer = object : CountDownTimer(59998, 1000) {

                override fun onTick(millisUntilFinished: Long) {
                    try {
                        Log.i("asd", millisUntilFinished.toString())
                        secondsRemaining = millisUntilFinished / 1000
                        Log.i("asd", secondsRemaining.toString())
                        // Minutes are split off so only the seconds within the current minute are
                        // shown; under a minute minutesUntilFinished is 0, so 59 stays 59.
                        val minutesUntilFinished = secondsRemaining / 60
                        val secondsInMinuteUntilFinished = secondsRemaining - minutesUntilFinished * 60
                        val secondsStr = secondsInMinuteUntilFinished.toString()

                        btn_resend.text = "$secondsStr ${getString(R.string.after_resend)}"
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }

                override fun onFinish() {
                    onTimerFinished()
                }
            }.start()


        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Re-enables the resend button and restores its label; success and failure paths also call it
     * to unlock the button without waiting for a countdown.
     */
    private fun onTimerFinished() {
        try {
            btn_resend.isEnabled = true
            btn_resend.setBackgroundColor(resources.getColor(R.color.colorAccent))
            btn_resend.text = getString(R.string.resend)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    fun resetPassword(username: String, confirm: String, confirmCheck: String, newPassword: String, confirmPassword: String) {

        val usernameBody = createPartFromString(username)
        // The device id is sent as android_mobile_ followed by the ANDROID_ID.
        val deviceIdBody = createPartFromString("android_mobile_$deviceId")
        val dateBody = createPartFromString(getNowDate())
        val confirmBody = createPartFromString(confirm)
        val confirmCheckBody = createPartFromString(confirmCheck)
        val newPasswordBody = createPartFromString(newPassword)
        val confirmPasswordBody = createPartFromString(confirmPassword)

        // All seven parts are sent at every stage, and the ones a stage does not use carry empty
        // strings.
        val mapParams = HashMap<String, RequestBody>()
        mapParams["username"] = usernameBody
        mapParams["deviceid"] = deviceIdBody
        mapParams["date"] = dateBody
        mapParams["confirm"] = confirmBody
        mapParams["confirm_check"] = confirmCheckBody
        mapParams["new_password"] = newPasswordBody
        mapParams["confirm_password"] = confirmPasswordBody




        // Only a successful HTTP response changes the screen. A failure or an HTTP error hides the
        // loading dialog and frees the button for another try.
        service.forgetPassword(mapParams).enqueue(object : Callback<HomeResponse> {
            override fun onFailure(call: Call<HomeResponse>, t: Throwable) {
                t.printStackTrace()
                mDialog!!.hide()
                // The password stage never disables the button, so only the earlier stages need
                // unlocking here.
                if (!isChangePassword) onTimerFinished()
                Toast.makeText(applicationContext, "Алдаа гарлаа дахин оролдоно уу.", Toast.LENGTH_SHORT).show()
            }

            override fun onResponse(
                    call: Call<HomeResponse>,
                    response: retrofit2.Response<HomeResponse>
            ) {

                // A reply outside the 2xx range is wrapped in an HttpException and handled by
                // onFailure.
                if (response.isSuccessful) {

                    mDialog!!.hide()
                    val res = response.body()

                    try {
                        // The match is case-sensitive; a null body or status compares as not equal
                        // and falls through to the next checks.
                        if (res?.status.equals("successfull", false)) {
                            if (isConfirmSend) {
                                // The code was accepted, so this stops the countdown, unlocks the
                                // button and swaps the code field for the two password fields.
                                if (::timer.isInitialized) timer.cancel()
                                onTimerFinished()
                                isConfirmSend = false
                                auth.visibility = View.GONE
                                pass1.visibility = View.VISIBLE
                                pass2.visibility = View.VISIBLE
                                btn_resend.text = "Нууц үг солих"
                                isChangePassword = true
                            } else {
                                // A success reply while isConfirmSend is false, in either the
                                // code-request or the password stage, shows the server's info and
                                // closes the screen.
                                Toast.makeText(applicationContext, "${res?.info}", Toast.LENGTH_SHORT).show()
                                finish()
                            }
                        } else if (res?.status == "auth") {
                            // An auth reply starts the resend countdown on the button.
                            startTimer()
                        } else {
                            // Any other status closes the screen only in the code-request stage;
                            // during code or password entry the user stays on the screen to try
                            // again.
                            if (!isConfirmSend && !isChangePassword) {
                                finish()
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                } else onFailure(call, retrofit2.HttpException(response))

            }

        })

    }

    fun getNowDate(): String {
        // Hyphens separate the time fields as well as the date fields, and formatting uses the
        // device's default time zone and locale.
        val pattern = "yyyy-MM-dd HH-mm-ss"
        val simpleDateFormat = SimpleDateFormat(pattern)
        return simpleDateFormat.format(Date())
    }
}
