/*
 * Keeps one LiveData list per scope and fills it from the API or, when a request fails, from the
 * local store. refreshIfStale fetches page 0 of a scope only when its last successful fetch is
 * older than the TTL. A success posts the list, stamps the time, hands the list to MediaLibrary
 * and saves it in a coroutine. refreshAll covers ALL, THIS_WEEK and TODAY, and FEATURED is posted
 * from the ALL response.
 */
package com.tellador.filter

import android.arch.lifecycle.MutableLiveData
import com.tellador.model.Mixtape
import com.tellador.model.MixtapeList
import com.tellador.net.ApiCallback
import com.tellador.net.ApiClient
import com.tellador.service.MediaLibrary
import com.tellador.storage.MixtapeStore
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Holds the mixtape lists of each scope, fetched from the API and
 * loaded from the local store when a request fails.
 */
object MixtapeRepository {
    enum class Scope(val id: String) {
        ALL("all"),
        THIS_WEEK("thisweek"),
        TODAY("today"),
        UNRELEASED("unreleased"),
        FEATURED("featured")
    }

    private val lastFetchTimes = mutableMapOf<Scope, Long>()
    private val inFlightScopes = mutableMapOf<Scope, Int>()
    /**
     * 2 * 60 * 1000 gives 120000 ms, which is two minutes.
     */
    private var cacheTtlMillis = 2 * 60 * 1000L

    private val all = MutableLiveData<List<Mixtape>>()
    private val thisWeek = MutableLiveData<List<Mixtape>>()
    private val today = MutableLiveData<List<Mixtape>>()
    private val unreleased = MutableLiveData<List<Mixtape>>()
    private val featured = MutableLiveData<List<Mixtape>>()
    private val refreshSignal = MutableLiveData<Any>()

    fun refreshAll() {
        refreshIfStale(Scope.ALL)
        refreshIfStale(Scope.THIS_WEEK)
        refreshIfStale(Scope.TODAY)
    }

    /**
     * postValue delivers on the main thread, so the coroutines in this object can call this.
     */
    fun postMixtapes(scope: Scope, mixtapes: List<Mixtape>) {
        when (scope) {
            Scope.ALL -> all.postValue(mixtapes)
            Scope.THIS_WEEK -> thisWeek.postValue(mixtapes)
            Scope.TODAY -> today.postValue(mixtapes)
            Scope.UNRELEASED -> unreleased.postValue(mixtapes)
            Scope.FEATURED -> featured.postValue(mixtapes)
        }
    }

    /**
     * A scope that was never fetched counts from 0, so the gap is the whole current time and the
     * scope is stale.
     */
    private fun isStale(scope: Scope) =
            System.currentTimeMillis() - (lastFetchTimes[scope] ?: 0L) > cacheTtlMillis

    /**
     * Only a success stamps a time, so after a failed fetch the scope stays stale and the next
     * call retries.
     */
    fun refreshIfStale(scope: Scope) {
        if (isStale(scope)) {
            fetchScope(scope)
        }
    }

    fun fetchScope(scope: Scope) {
        inFlightScopes[scope] = 0
        ApiClient.getApi().getMixtapes(scope.id, 0).enqueue(object : ApiCallback<MixtapeList>() {
            override fun onSuccess(result: MixtapeList) {
                storeMixtapes(scope, result.Mixtapes, result.topMixtapes)
            }

            override fun handleError(errorMessage: String) {
                loadFromDisk(scope)
            }
        })
    }

    private fun storeMixtapes(scope: Scope, mixtapes: List<Mixtape>, topMixtapes: List<Mixtape>?) {
        // The featured list comes with the ALL response.
        if (scope == Scope.ALL) {
            postMixtapes(Scope.FEATURED, topMixtapes ?: emptyList())
        }

        postMixtapes(scope, mixtapes)
        lastFetchTimes[scope] = System.currentTimeMillis()

        if (scope == Scope.ALL) {
            // For ALL, MediaLibrary gets the featured entries first and then the main list. For
            // example, 2 top entries and 10 mixtapes give 12 items, while the store saves only the
            // 10.
            MediaLibrary.loadMixtapes(scope.id, (topMixtapes ?: emptyList()) + mixtapes)
        } else {
            MediaLibrary.loadMixtapes(scope.id, mixtapes)
        }

        GlobalScope.launch {
            MixtapeStore.getInstance().save(mixtapes, scope.id)
        }
    }

    private fun loadFromDisk(scope: Scope) {
        // A disk load leaves lastFetchTimes unchanged, so cached data does not hold back the next
        // refresh.
        GlobalScope.launch {
            val mixtapes = MixtapeStore.getInstance().load(scope.id)
            postMixtapes(scope, mixtapes)
            MediaLibrary.loadMixtapes(scope.id, mixtapes)
        }
    }
}
