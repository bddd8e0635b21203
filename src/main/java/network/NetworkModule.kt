/*
 * Provides one OkHttpClient, shared by everything that asks the Koin graph for it.
 */
package network

import okhttp3.OkHttpClient
import org.koin.core.module.Module
import org.koin.dsl.module

fun getNetworkModule(): Module = module {
    single { OkHttpClient() }
}
