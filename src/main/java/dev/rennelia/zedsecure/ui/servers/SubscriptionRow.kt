/*
 * Renders one subscription as an item of a reorderable list. The ReorderableItem content calls
 * invoke with its item scope and a dragging flag, and this row only uses that flag
 * to style the surface. Everything else is passed unchanged to SubscriptionItemContent, which draws
 * inside the surface. That includes the subscription, platform, repository, coroutine scope, item
 * scope, and the shared order, busy, QR, rename and delete states.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import dev.rennelia.zedsecure.data.config.ConfigRepository
import dev.rennelia.zedsecure.domain.config.Subscription
import dev.rennelia.zedsecure.ui.platform.Platform
import kotlinx.coroutines.CoroutineScope
import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * One draggable subscription row: a Surface holding the row content. While
 * `dragging`, the surface uses the highest container color and casts a shadow.
 */
internal class SubscriptionRow(
    private val sub: Subscription,
    private val platform: Platform,
    private val subs: State<List<Subscription>>,
    private val repository: ConfigRepository,
    private val scope: CoroutineScope,
    private val order: MutableState<List<Subscription>>,
    private val busyId: MutableState<String?>,
    private val qrTarget: MutableState<Pair<String, String>?>,
    private val renameTarget: MutableState<Subscription?>,
    private val deleteTarget: MutableState<Subscription?>,
) {
    /**
     * The ReorderableItem's scope arrives as the first parameter, itemScope.
     */
    @Composable
    operator fun invoke(
        itemScope: ReorderableCollectionItemScope,
        dragging: Boolean,
    ) {
        val shape = RoundedCornerShape(18.dp)
        // A new SubscriptionItemContent is constructed every time this row composes.
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = shape,
            color = if (dragging) MaterialTheme.colorScheme.surfaceContainerHighest else MaterialTheme.colorScheme.surfaceContainerHigh,
            shadowElevation = if (dragging) 6.dp else 0.dp,
            content = { SubscriptionItemContent(sub, platform, itemScope, subs, repository, scope, order, busyId, qrTarget, renameTarget, deleteTarget)() },
        )
    }
}
