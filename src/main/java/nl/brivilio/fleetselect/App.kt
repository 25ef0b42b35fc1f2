/*
 * Sets up the application: on start it sets the default HTTP user agent, initialises Hawk and the
 * Font Awesome icons, and updates a version marker in the "settings" preferences. As Coil's
 * ImageLoaderFactory it also supplies the app-wide image loader. That loader's OkHttp client adds
 * fixed Accept and User-Agent headers to every image request through HeaderInterceptor.
 */
package nl.brivilio.fleetselect

import coil.ImageLoader
import coil.ImageLoaderFactory
import coil.request.CachePolicy
import com.joanzapata.iconify.Iconify
import com.joanzapata.iconify.fonts.FontAwesomeModule
import com.orhanobut.hawk.Hawk
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

class App : BaseApplication(), ImageLoaderFactory {

    override fun newImageLoader(): ImageLoader {
        return ImageLoader.Builder(applicationContext)
            .crossfade(false)
            .okHttpClient(HttpClientFactory)
            .diskCachePolicy(CachePolicy.ENABLED)
            .build()
    }

    override fun onCreate() {
        super.onCreate()

        // The http.agent system property is the default User-Agent for Java URL connections, so
        // those connections send the same value as the image client's header.
        System.setProperty("http.agent", FleetApi.getUserAgent())

        Hawk.init(this).build()
        // Font Awesome
        Iconify.with(FontAwesomeModule())

        val settings = getSharedPreferences("settings", MODE_PRIVATE)
        // Runs only while no checked version is stored. A device with the older notice key gets
        // "3.0" and one without a deviceID gets "4.9". Any other device is left unchanged.
        if (!settings.contains("updateTextCheckedAppVersion")) {
            if (settings.contains("updatedNoticeShownVersion")) {
                // Reset updated notice
                val editor = settings.edit()
                editor.remove("updatedNoticeShownVersion")
                editor.putString("updateTextCheckedAppVersion", "3.0")
                editor.commit()
            } else if (!settings.contains("deviceID")) {
                // New install
                val editor = settings.edit()
                editor.putString("updateTextCheckedAppVersion", "4.9")
                editor.commit()
            }
        }
    }


    private object HttpClientFactory : Function0<OkHttpClient> {
        override fun invoke(): OkHttpClient {
            return OkHttpClient.Builder()
                .addInterceptor(HeaderInterceptor(
                    mapOf(
                        "Accept" to "*/*",
                        "User-Agent" to FleetApi.getUserAgent()
                    )
                ))
                .build()
        }
    }

    /**
     * header() replaces any value the request already has under the same name, so these headers
     * win over ones set by the caller.
     */
    class HeaderInterceptor(private val headers: Map<String, String>) : Interceptor {
        override fun intercept(chain: Interceptor.Chain): Response {
            val request = chain.request()
            val builder = request.newBuilder()

            // add header
            headers.forEach { (name, value) -> builder.header(name, value) }

            return chain.proceed(builder.build())
        }
    }
}
