package nl.brivilio.fleetselect

import com.joanzapata.iconify.Iconify
import com.joanzapata.iconify.fonts.FontAwesomeModule
import x4.c0_2

class App : BaseApplication(), g0.f_2 {

    override fun a(): g0.e_2 {
        return g0.e_2.a_2(applicationContext)
            .e(false)
            .g(HttpClientFactory)
            .f(q0.a_2.ENABLED)
            .b()
    }

    override fun onCreate() {
        super.onCreate()

        // Sets the JVM-wide default agent to the same string the interceptor sends as User-Agent.
        System.setProperty("http.agent", FleetApi.getUserAgent())

        v2.g_2.e(this).a()
        // Font Awesome
        Iconify.with(FontAwesomeModule())

        val settings = getSharedPreferences("settings", MODE_PRIVATE)
        // Runs until updateTextCheckedAppVersion exists. An install with the old notice key gets
        // "3.0". One without deviceID gets "4.9". Any other install writes nothing and is checked
        // again on every launch.
        if (!settings.contains("updateTextCheckedAppVersion")) {
            if (settings.contains("updatedNoticeShownVersion")) {
                // Reset updated notice
                val editor = settings.edit()
                editor.remove("updatedNoticeShownVersion")
                editor.putString("updateTextCheckedAppVersion", "3.0")
                // commit() writes synchronously, unlike apply().
                editor.commit()
            } else if (!settings.contains("deviceID")) {
                // New install
                val editor = settings.edit()
                editor.putString("updateTextCheckedAppVersion", "4.9")
                editor.commit()
            }
        }
    }


    /**
     * Every client built here sends the same Accept and User-Agent headers on each request.
     */
    private object HttpClientFactory : Function0<x4.y_2> {
        override fun invoke(): x4.y_2 {
            return x4.y_2.a_2()
                .a(HeaderInterceptor(
                    mapOf(
                        "Accept" to "*/*",
                        "User-Agent" to FleetApi.getUserAgent()
                    )
                ))
                .b()
        }
    }

    /**
     * Applies the same fixed header map to every request passing through. mapOf keeps entry order.
     */
    class HeaderInterceptor(private val headers: Map<String, String>) : x4.w_2 {
        override fun a(chain: x4.w_2.a_2): c0_2 {
            val request = chain.b()
            val builder = request.h()

            // add header
            headers.forEach { (name, value) -> builder.f(name, value) }

            return chain.a(builder.b())
        }
    }
}
