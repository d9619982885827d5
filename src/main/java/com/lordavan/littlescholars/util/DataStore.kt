/*
 * Gives every Context the same settings DataStore, stored under the application context's
 * filesDir. The file's absolute path looks up the shared map, so each path gets one instance,
 * created on first access. The lookup and creation run inside one synchronized block, so two
 * threads reaching it first cannot both create a store for that file.
 */
package com.lordavan.littlescholars.util

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.core.Preferences
import java.io.File

/**
 * DataStore allows only one live instance per file in a process, so instances are kept here,
 * keyed by the file's absolute path (different contexts may have different files dirs).
 */
private val stores = HashMap<String, DataStore<Preferences>>()

/** The app's settings store, saved as datastore/settings.preferences_pb under filesDir. */
val Context.dataStore: DataStore<Preferences>
    get() {
        val file = File(applicationContext.filesDir, "datastore/settings.preferences_pb")
        return synchronized(stores) {
            stores.getOrPut(file.absolutePath) {
                PreferenceDataStoreFactory.create(produceFile = { file })
            }
        }
    }
