/*
 * Small pieces the servers and subscriptions screens share: toasts for counts and import failures,
 * the after-update test plan, one-subscription update with its toast and test, the entrance
 * animation of list items, the subscription group tab, the usage/expiry line under a subscription,
 * and the row helpers that hand a subscription row's actions to the action classes.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.spring
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import dev.rennelia.zedsecure.ui.glass.Glass
import dev.rennelia.zedsecure.ui.glass.GlassGroupChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.data.config.SubscriptionAutoUpdate
import dev.rennelia.zedsecure.domain.config.Subscription
import dev.rennelia.zedsecure.platform.currentTimeMillis
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.subs_days_left
import dev.rennelia.zedsecure.shared.resources.subs_expired
import dev.rennelia.zedsecure.shared.resources.subs_expires_today
import dev.rennelia.zedsecure.shared.resources.subs_one_day_left
import dev.rennelia.zedsecure.shared.resources.subs_quota_exhausted
import dev.rennelia.zedsecure.shared.resources.subs_support
import dev.rennelia.zedsecure.shared.resources.subs_usage
import dev.rennelia.zedsecure.shared.resources.subs_usage_unlimited
import dev.rennelia.zedsecure.shared.resources.subs_website
import dev.rennelia.zedsecure.ui.format.formatBytes
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import dev.rennelia.zedsecure.ui.platform.Platform
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

/** Toasts [res] formatted with [count] (e.g. "Removed 3 servers"). */
internal fun toastRes(scope: CoroutineScope, platform: Platform, res: StringResource, count: Int) {
    scope.launch { platform.toast(getString(res, count)) }
}

/** Toasts why an import failed: the error's message, or its type when it has none. */
internal fun toastImportFailure(scope: CoroutineScope, platform: Platform, error: Throwable) {
    scope.launch { platform.toast(error.message ?: error.toString()) }
}

/** The after-update test plan from the screen's settings, in [SubscriptionAutoUpdate]'s shape. */
internal fun afterUpdatePlan(
    autoTestAfterUpdate: Boolean,
    autoRemoveInvalidAfterTest: Boolean,
    autoSortAfterTest: Boolean,
    realPingConcurrency: Int,
    delayTestUrl: String,
    detectServerLocation: Boolean,
) = SubscriptionAutoUpdate.AfterUpdate(
    test = autoTestAfterUpdate,
    removeInvalid = autoRemoveInvalidAfterTest,
    sort = autoSortAfterTest,
    concurrency = realPingConcurrency,
    delayUrl = delayTestUrl,
    detectCountry = detectServerLocation,
)

/**
 * Updates one subscription: marks it as updating, refreshes it, toasts the imported count (or the
 * failure) and, when auto test is on, starts the after-update test. The mark clears either way.
 */
internal fun updateSubscription(
    scope: CoroutineScope,
    updatingSubId: MutableState<String?>,
    repository: ConfigRepository,
    platform: Platform,
    autoTestAfterUpdate: Boolean,
    autoRemoveInvalidAfterTest: Boolean,
    autoSortAfterTest: Boolean,
    realPingConcurrency: Int,
    delayTestUrl: String,
    detectServerLocation: Boolean,
    sub: Subscription,
) {
    updatingSubId.value = sub.id
    importSubscription(scope, repository, sub, platform, onImported = {
        if (autoTestAfterUpdate) SubscriptionAutoUpdate.startTest(
            repository,
            afterUpdatePlan(autoTestAfterUpdate, autoRemoveInvalidAfterTest, autoSortAfterTest,
                realPingConcurrency, delayTestUrl, detectServerLocation),
        )
    }, busyId = updatingSubId)
}

/**
 * Springs an item in when the list first shows: items fade and rise one after another, 30 ms
 * apart from [entranceStart]. With [springIn] off (reduced motion) items show at once.
 */
internal fun Modifier.springEntrance(position: Int, entranceStart: Long, springIn: Boolean): Modifier =
    if (!springIn) this else composed {
        val progress = remember { Animatable(0f) }
        LaunchedEffect(Unit) {
            // Items that compose long after the list appeared (scrolled in) skip the stagger.
            val wait = entranceStart + position.coerceAtMost(12) * 30L - currentTimeMillis()
            if (wait > 0) delay(wait)
            progress.animateTo(1f, spring(Spring.DampingRatioLowBouncy, Spring.StiffnessMediumLow))
        }
        graphicsLayer {
            alpha = progress.value.coerceIn(0f, 1f)
            translationY = (1f - progress.value) * 24.dp.toPx()
        }
    }

/**
 * One subscription group tab: its name and server count; a long press opens its menu. The Glass
 * design draws its own chip.
 */
@Composable
internal fun GroupTab(name: String, count: Int, selected: Boolean, onClick: () -> Unit, onLongPress: () -> Unit) {
    if (Glass.active) return GlassGroupChip(name, count, selected, onClick, onLongPress)
    Surface(
        shape = RoundedCornerShape(50),
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surfaceContainerHigh,
        modifier = Modifier.clip(RoundedCornerShape(50)).combinedClickable(onClick = onClick, onLongClick = onLongPress),
    ) {
        Text(
            "$name  ${ltrIsolate(count.toString())}",
            Modifier.padding(horizontal = 14.dp, vertical = 8.dp),
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
        )
    }
}

/**
 * Usage and expiry of a subscription (from its subscription-userinfo header), plus its support
 * and website links. Shows nothing when the provider sent none of these.
 */
@Composable
internal fun SubscriptionUsage(sub: Subscription, onOpenUrl: (String) -> Unit) {
    val used = sub.used
    val total = sub.total
    val now = currentTimeMillis()
    val exp = sub.expireAt
    val days = exp?.let { ((it - now) / 86_400_000L).toInt() }
    val usage = when {
        used != null && total != null -> stringResource(
            Res.string.subs_usage, ltrIsolate(formatBytes(used)), ltrIsolate(formatBytes(total)))
        used != null -> stringResource(Res.string.subs_usage_unlimited, ltrIsolate(formatBytes(used)))
        else -> null
    }
    val expiry = when {
        exp != null && exp <= now -> stringResource(Res.string.subs_expired)
        used != null && total != null && total > 0 && used >= total -> stringResource(Res.string.subs_quota_exhausted)
        days == null -> null
        days <= 0 -> stringResource(Res.string.subs_expires_today)
        days == 1 -> stringResource(Res.string.subs_one_day_left)
        else -> stringResource(Res.string.subs_days_left, days)
    }
    if (usage == null && expiry == null && sub.supportUrl == null && sub.webPageUrl == null) return
    Row(
        Modifier.fillMaxWidth().padding(start = 42.dp, end = 8.dp, bottom = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            listOfNotNull(usage, expiry).joinToString(" · "),
            Modifier.weight(1f),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        sub.supportUrl?.let { url -> TextButton({ onOpenUrl(url) }) { Text(stringResource(Res.string.subs_support)) } }
        sub.webPageUrl?.let { url -> TextButton({ onOpenUrl(url) }) { Text(stringResource(Res.string.subs_website)) } }
    }
}

// Row helpers of SubscriptionItemContent: each hands the row's action to its action class.

internal fun subscriptionReorderEnd(
    sub: Subscription, repository: ConfigRepository, subs: State<List<Subscription>>, order: MutableState<List<Subscription>>,
) = MoveSubscriptionAction(sub, repository, subs, order)()

internal fun subscriptionEnabledChanged(repository: ConfigRepository, sub: Subscription, enabled: Boolean) =
    SubscriptionEnabledToggle(repository, sub)(enabled)

internal fun subscriptionSyncAction(
    sub: Subscription, scope: CoroutineScope, busyId: MutableState<String?>, repository: ConfigRepository,
) = SubscriptionBusyAction(sub, scope, busyId, repository)()

internal fun subscriptionQrAction(sub: Subscription, qrTarget: MutableState<Pair<String, String>?>) =
    QrTargetAction(sub, qrTarget)()

internal fun subscriptionRenameAction(sub: Subscription, renameTarget: MutableState<Subscription?>) =
    RenameTargetAction(sub, renameTarget)()

internal fun subscriptionDeleteAction(sub: Subscription, deleteTarget: MutableState<Subscription?>) =
    DeleteTargetAction(sub, deleteTarget)()

internal fun subscriptionUsagePlatformAction(platform: Platform, url: String) = OpenUriAction(platform)(url)
