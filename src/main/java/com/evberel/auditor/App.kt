/*
 * Application subclass that, in onCreate, forces light (non-night) mode, stores itself and its
 * Resources in companion fields, and plants a Timber debug tree. The companion accessors read
 * those fields, so they work only after onCreate has run.
 */
package com.evberel.auditor

import android.app.Application
import android.content.SharedPreferences
import android.content.res.Resources
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import timber.log.Timber

class App: Application() {

    companion object {

        val preferenceManager: SharedPreferences
            /**
             * Looked up again on every access, using the stored instance's context.
             */
            get () = PreferenceManager.getDefaultSharedPreferences(mInstance.applicationContext)

        private lateinit var mInstance: App
        private lateinit var appResources: Resources

        val res get() = appResources

        fun getString(id: Int) : String {
            return appResources.getString(id)
        }

        fun getString(id: Int, vararg formatArgs: Any) : String {
            return appResources.getString(id, *formatArgs)
        }
    }

    override fun onCreate() {
        super.onCreate()

        AppCompatDelegate.setDefaultNightMode(
            AppCompatDelegate.MODE_NIGHT_NO)

        mInstance = this
        appResources = resources;

        Timber.plant(Timber.DebugTree())
    }

}
