package com.privelor.aavam.profile

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.util.Log

import androidx.core.content.ContextCompat

import com.google.firebase.functions.FirebaseFunctions

import kotlinx.coroutines.tasks.await

/**
 * One-shot, coarse location reporting. No background tracking: only the
 * last-known fix is read and sent to the server on request.
 */
object LocationRepository {
    /**
     * Callables are looked up in this region. The getter fetches the instance on every access.
     */
    private val functions: FirebaseFunctions
        get() = FirebaseFunctions.getInstance("asia-south1")

    fun hasPermission(context: Context): Boolean =
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED

    /** Best last-known fix from the network provider, then GPS, or null. */
    private fun lastKnown(context: Context): Pair<Double, Double>? {
        if (!hasPermission(context)) return null
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: return null
        // Network is tried before GPS. The first provider with a non-null fix wins.
        for (provider in listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER)) {
            try {
                if (!lm.isProviderEnabled(provider)) continue
                lm.getLastKnownLocation(provider)?.let { return it.latitude to it.longitude }
            } catch (e: SecurityException) {
                Log.w("Location", "permission lost mid-read", e)
                return null
            } catch (e: Exception) {
                // Any other failure skips to the next provider.
                Log.w("Location", "provider $provider failed", e)
            }
        }
        return null
    }

    /**
     * Reports the current coarse location to the server. Returns false when
     * there's no permission/fix or the call fails.
     */
    suspend fun refresh(context: Context): Boolean {
        // No permission or no fix returns false without calling the server.
        val (lat, lng) = lastKnown(context) ?: return false
        return try {
            functions.getHttpsCallable("updateLocation")
                .call(mapOf("lat" to lat, "lng" to lng)).await()
            true
        } catch (e: Exception) {
            Log.w("Location", "updateLocation failed", e)
            false
        }
    }

    /** Removes the stored location. */
    suspend fun clear(): Boolean = try {
        functions.getHttpsCallable("clearLocation").call().await()
        true
    } catch (e: Exception) {
        Log.w("Location", "clearLocation failed", e)
        false
    }
}
