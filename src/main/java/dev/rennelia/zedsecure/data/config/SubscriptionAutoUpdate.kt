/*
 * Refreshes subscriptions whose interval has elapsed and can follow that with a ping test, cleanup
 * and sort. runDue takes the mutex, asks the repository for due updates and, when any changed,
 * turns the settings into an AfterUpdate plan and passes it to startTest. startTest hands
 * PingCoordinator a snapshot of the profiles and callbacks that write results back into the
 * repository, with afterTest as the final cleanup step. PingCoordinator.progress serves as the
 * shared busy flag: non-null while a test runs and null when idle, which is why runDue waits for
 * it to return to null.
 */
package dev.rennelia.zedsecure.data.config

import dev.rennelia.zedsecure.data.net.PingCoordinator
import dev.rennelia.zedsecure.domain.model.AppSettings
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Runs subscription auto-updates: refreshes subscriptions whose interval has elapsed and, when
 * the corresponding settings are on, kicks off an immediate real-ping run so freshly fetched
 * nodes get measured and junk entries are cleaned up — without the user having to press "Test".
 *
 * The test runs through [PingCoordinator.start], and this object waits on
 * [PingCoordinator.progress] for it to finish.
 */
object SubscriptionAutoUpdate {

    /**
     * The optional post-update health-test plan, snapshotted so a run reads one consistent set
     * of settings rather than re-reading them mid-flight.
     */
    data class AfterUpdate(
        val test: Boolean,
        val removeInvalid: Boolean,
        val sort: Boolean,
        val concurrency: Int,
        val delayUrl: String,
        val detectCountry: Boolean,
    )

    /**
     * Runs every subscription due for an update and, when the settings call for it and at least
     * one actually changed, starts the optional after-update health test and waits for it to finish.
     *
     * Guarded by a process-wide mutex so concurrent callers can't refresh (or ping) in parallel.
     * Returns the count reported by [ConfigRepository.updateDueSubscriptions], or 0 when
     * auto-update is off.
     */
    suspend fun runDue(repository: ConfigRepository, settings: AppSettings): Int = lock.withLock {
        /**
         * The lock is taken before this check, so a disabled call still waits behind any run in
         * progress, then returns 0 without touching the repository or the ping state.
         */
        if (!settings.autoUpdateSubscriptions) return@withLock 0
        /**
         * The repository decides which subscriptions are due from this interval in hours; only a
         * count greater than zero leads on to a test.
         */
        val updated = repository.updateDueSubscriptions(settings.subscriptionUpdateIntervalHours)
        // Fire the after-update test only when at least one subscription was updated.
        if (updated > 0 && startTest(repository, afterUpdateOf(settings))) {
            // Wait for this test run to finish while still holding `lock`, so the next run
            // can't start a test of its own in the meantime.
            PingCoordinator.progress.first { it == null }
        }
        /**
         * The update count is returned whether or not a test started, so callers cannot use it to
         * tell if pinging happened.
         */
        updated
    }

    /**
     * Starts the post-update health test in the background (non-blocking — the caller owns
     * waiting, or not, for it to finish) when [plan]'s `test` flag is on: pings every profile,
     * then (if the plan asks) removes invalid entries and sorts by latency.
     * No-op (returns false) when the test is off, there are no profiles, or another test is
     * already running — it never queues or cancels that run, just skips.
     */
    fun startTest(repository: ConfigRepository, plan: AfterUpdate): Boolean {
        // A non-null progress means a test already owns PingCoordinator, so this call skips rather
        // than starting a second one.
        if (!plan.test || PingCoordinator.progress.value != null) return false
        // This list is taken once, so profiles added after this point are not part of the test
        // run.
        val profiles = repository.profiles.value
        if (profiles.isEmpty()) return false
        // The callbacks clear old non-URL pings, store each ping and country through setPing,
        // flush the profiles, and end with afterTest using the plan's removal and sort flags.
        PingCoordinator.start(
            profiles = profiles,
            mtuProbe = true,
            concurrency = plan.concurrency,
            delayUrl = plan.delayUrl,
            chainConfig = repository::chainProbeConfig,
            prepare = { list -> repository.clearPings(list, clearUrl = false) },
            detectCountry = plan.detectCountry,
            sink = { id, ping, country -> repository.setPing(id, ping, country, url = false) },
            finish = { repository.flushProfiles() },
            after = { afterTest(repository, plan.removeInvalid, plan.sort) },
        )
        // Returning true tells runDue that a run is under way, so it can wait for progress to go
        // back to null.
        return true
    }

    /** Removes unreachable entries and sorts, per settings — removal only when the live profiles carry results. */
    fun afterTest(repository: ConfigRepository, removeInvalid: Boolean, sort: Boolean) {
        // Gate the removal on the live profiles carrying at least one positive ping; if every
        // entry is unrated, removing would wipe all of the user's servers.
        val hasResults = repository.profiles.value.any { (it.lastPingMs ?: 0) > 0 }
        // If three profiles hold pings of null, 0 and -1, hasResults is false and nothing is
        // removed; a single profile at 120 ms is enough to allow removal.
        if (removeInvalid && hasResults) repository.removeInvalid()
        // Sorting is not gated on hasResults, so it still runs when no profile has a positive
        // ping.
        if (sort) repository.sortByTestResults()
    }

    // Serialises runDue callers so concurrent updates don't interleave and clobber each
    // other's ping/state.
    private val lock = Mutex()

    /** Snapshots the auto-update/auto-test settings into a plan — a pure projection of [AppSettings]. */
    fun afterUpdateOf(settings: AppSettings) = AfterUpdate(
        test = settings.autoTestAfterUpdate,
        removeInvalid = settings.autoRemoveInvalidAfterTest,
        sort = settings.autoSortAfterTest,
        concurrency = settings.realPingConcurrency,
        delayUrl = settings.delayTestUrl,
        detectCountry = settings.detectServerLocation,
    )
}
