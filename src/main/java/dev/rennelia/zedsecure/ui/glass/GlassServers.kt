/*
 * Renders the server-list row, the group filter chip and the subscription summary card in Compose,
 * with every colour taken from Glass.colors. A server row lays out, in order, an optional
 * selection circle, a flag, the name and detail lines, the ping, the active check and an overflow
 * button. The caller supplies the overflow menu's contents, and the row holds only whether that
 * menu is open. The provider card works out the usage fraction, the expiry state and the days left
 * from the subscription and the current clock on each composition, then shows one warning chosen
 * in a fixed priority. Rows and chips share glassRowIndication for press feedback.
 */
package dev.rennelia.zedsecure.ui.glass

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import dev.rennelia.zedsecure.domain.config.Subscription
import dev.rennelia.zedsecure.platform.currentTimeMillis
import dev.rennelia.zedsecure.shared.resources.Res
import dev.rennelia.zedsecure.shared.resources.bento_sub_meta
import dev.rennelia.zedsecure.shared.resources.config_active
import dev.rennelia.zedsecure.shared.resources.glass_timeout
import dev.rennelia.zedsecure.shared.resources.servers_actions
import dev.rennelia.zedsecure.shared.resources.subs_days_left
import dev.rennelia.zedsecure.shared.resources.subs_expired
import dev.rennelia.zedsecure.shared.resources.subs_expires_today
import dev.rennelia.zedsecure.shared.resources.subs_one_day_left
import dev.rennelia.zedsecure.shared.resources.subs_quota_exhausted
import dev.rennelia.zedsecure.shared.resources.subs_support
import dev.rennelia.zedsecure.shared.resources.subs_title
import dev.rennelia.zedsecure.shared.resources.subs_update
import dev.rennelia.zedsecure.shared.resources.subs_usage
import dev.rennelia.zedsecure.shared.resources.subs_usage_unlimited
import dev.rennelia.zedsecure.shared.resources.subs_website
import dev.rennelia.zedsecure.ui.bento.BentoFlag
import dev.rennelia.zedsecure.ui.format.formatBytes
import dev.rennelia.zedsecure.ui.format.ltrIsolate
import org.jetbrains.compose.resources.stringResource

/**
 * A detail string ending with this text has it stripped and gets a separate "sing-box" badge
 * instead.
 */
private const val SingBoxSuffix = " · sing-box"

/**
 * position and count place the row within a stacked group: GlassShapes.row chooses the corners,
 * and every row except the last draws a bottom separator. In twoColumns mode each row is a
 * standalone rounded cell and never draws a separator. A null pingMs hides the ping column.
 */
@Composable
fun GlassServerRow(
  name: String,
  detail: String,
  country: String?,
  pingMs: Int?,
  active: Boolean,
  selecting: Boolean,
  selected: Boolean,
  position: Int,
  count: Int,
  twoColumns: Boolean,
  onClick: () -> Unit,
  modifier: Modifier = Modifier,
  menu: @Composable ColumnScope.(dismiss: () -> Unit) -> Unit,
) {
  val c = Glass.colors
  val shape = if (twoColumns) RoundedCornerShape(22.dp) else GlassShapes.row(position, count)
  // A row is last when position >= count - 1, so with a count of 0 or 1 every row counts as last.
  val last = twoColumns || position >= count - 1
  val singBox = detail.endsWith(SingBoxSuffix)
  val plainDetail = if (singBox) detail.removeSuffix(SingBoxSuffix) else detail
  val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
  // The separator starts after the flag: 16dp start padding + 30dp badge + 12dp spacing = 58dp.
  // Without a flag it lines up with the text at 16dp. The selection circle does not shift it.
  val inset = if (country != null) 58.dp else 16.dp
  // The menu closes either through DropdownMenu dismissal or through the dismiss lambda passed to
  // menu, so menu items can close it after acting.
  var menuOpen by remember { mutableStateOf(false) }
  Row(
    modifier
      .fillMaxWidth()
      .then(
        if (twoColumns) {
          Modifier.glassCell(c, shape)
        } else {
          // In stacked mode only the first row gets the highlight, and only when the palette is
          // translucent.
          Modifier.clip(shape).background(c.cell).then(
            if (position == 0 && c.translucent) Modifier.glassHighlight(shape, c.highlight)
            else Modifier
          )
        }
      )
      .glassClickable(onClick = onClick)
      .then(
        if (last) Modifier
        else Modifier.drawBehind {
          // The separator is half a dp thick but never thinner than one pixel. For example, 0.5dp
          // at density 1.5 is 0.75px, which is raised to 1px.
          val stroke = maxOf(1f, 0.5.dp.toPx())
          val start = inset.toPx()
          drawRect(
            color = c.separator,
            topLeft = Offset(if (rtl) 0f else start, size.height - stroke),
            size = Size(size.width - start, stroke),
          )
        },
      )
      .heightIn(min = 62.dp)
      .padding(start = 16.dp, top = 8.dp, end = 4.dp, bottom = 8.dp),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // While selecting, a 22dp circle shows the state: filled with the tint and a white check when
    // selected, otherwise a 1.5dp outlined ring.
    if (selecting) {
      Box(
        Modifier
          .size(22.dp)
          .clip(CircleShape)
          .background(if (selected) c.tint else Color.Transparent)
          .then(
            if (selected) Modifier
            else Modifier.border(1.5.dp, c.label3, CircleShape)
          ),
        contentAlignment = Alignment.Center,
      ) {
        if (selected) Icon(GlassIcons.checkBold, null, Modifier.size(13.dp), tint = Color.White)
      }
    }
    if (country != null) {
      BentoFlag(country, size = 30.dp, fill = c.fill2, ink = c.label)
    }
    Column(Modifier.weight(1f)) {
      Text(name, color = c.label, style = GlassType.body, maxLines = 1, overflow = TextOverflow.Ellipsis)
      // Detail line; a sing-box suffix is shown as a separate badge instead of text.
      Row(
        Modifier,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Text(
          plainDetail, Modifier.weight(1f), color = c.label2,
          style = GlassType.subhead.copy(fontSize = 14.sp, lineHeight = 19.sp),
          maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        if (singBox) androidx.compose.foundation.layout.Box(
          Modifier.clip(GlassShapes.capsule).background(c.fill2)
            .padding(horizontal = 7.dp, vertical = 1.dp),
          contentAlignment = Alignment.Center,
        ) {
          Text(
            "sing-box", color = c.label2,
            style = GlassType.caption.copy(fontSize = 11.sp, fontWeight = FontWeight.SemiBold),
            maxLines = 1,
          )
        }
      }
    }
    // Positive values read like "120 ms", wrapped by ltrIsolate so the number and unit keep their
    // order inside RTL text. Zero or negative values show the timeout string. c.pingColor colours
    // both cases from the same value.
    if (pingMs != null) {
      Text(
        if (pingMs > 0) ltrIsolate("%d ms".format(pingMs))
        else stringResource(Res.string.glass_timeout),
        color = c.pingColor(pingMs),
        style = GlassType.subhead,
        maxLines = 1,
      )
    }
    // This 20dp slot is always laid out, so pings and menus line up whether or not the check
    // shows. The check is hidden during selection.
    Box(Modifier.width(20.dp), contentAlignment = Alignment.Center) {
      if (active && !selecting) Icon(
        GlassIcons.check, stringResource(Res.string.config_active),
        Modifier.size(19.dp), tint = c.tint,
      )
    }
    // The enclosing Box anchors the DropdownMenu to the overflow button's position.
    Box {
      MoreCircle(stringResource(Res.string.servers_actions)) { menuOpen = true }
      DropdownMenu(
        expanded = menuOpen,
        onDismissRequest = { menuOpen = false },
        shape = RoundedCornerShape(24.dp),
        containerColor = c.menu,
      ) { menu { menuOpen = false } }
    }
  }
}

/**
 * The remembered interaction source keeps press state stable across recompositions of the row.
 */
@Composable
private fun Modifier.glassClickable(onClick: () -> Unit): Modifier {
  val source = remember { MutableInteractionSource() }
  return clickable(
    interactionSource = source,
    indication = glassRowIndication(),
    role = Role.Button,
    onClick = onClick,
  )
}

/**
 * GlassToolIcon receives no icon, so the fallback canvas draws a ringed ellipsis in the tint
 * colour.
 */
@Composable
private fun MoreCircle(label: String, onClick: () -> Unit) {
  val c = Glass.colors
  GlassToolIcon(
    icon = null,
    contentDescription = label,
    onClick = onClick,
    fallback = {
      Canvas(Modifier.size(22.dp)) {
        val stroke = 1.6.dp.toPx()
        // A radius of (minDimension - stroke) / 2 keeps the stroke's outer edge exactly on the
        // canvas bounds, so the ring is not clipped.
        drawCircle(c.tint, radius = (size.minDimension - stroke) / 2f, style = Stroke(stroke))
        val r = 1.5.dp.toPx()
        val gap = 4.5.dp.toPx()
        // Three 1.5dp dots sit at offsets -4.5dp, 0 and +4.5dp from the centre.
        for (i in -1..1) drawCircle(c.tint, r, center = Offset(center.x + gap * i, center.y))
      }
    },
  )
}

/**
 * combinedClickable enables long press only when onLongClick is non-null. Role.Tab exposes the
 * chips to accessibility as tabs. A null count hides the number.
 */
@Composable
fun GlassGroupChip(
  label: String,
  count: Int?,
  selected: Boolean,
  onClick: () -> Unit,
  onLongClick: (() -> Unit)? = null,
  modifier: Modifier = Modifier,
) {
  val c = Glass.colors
  val shape = GlassShapes.capsule
  // The selected chip is filled with the tint; the others are translucent pills.
  Row(
    modifier
      .heightIn(min = 36.dp)
      .clip(shape)
      .then(if (selected) Modifier.background(c.tint) else Modifier.glassModule(c, shape))
      .combinedClickable(
        interactionSource = remember { MutableInteractionSource() },
        indication = glassRowIndication(),
        role = Role.Tab,
        onLongClick = onLongClick,
        onClick = onClick,
      )
      .padding(horizontal = 14.dp, vertical = 8.dp),
    verticalAlignment = Alignment.CenterVertically,
    horizontalArrangement = Arrangement.spacedBy(6.dp),
  ) {
    Text(
      label,
      color = if (selected) Color.White else c.label,
      style = GlassType.subhead.copy(
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
      ),
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    // ltrIsolate keeps the number's digit order stable inside RTL labels.
    if (count != null) Text(
      ltrIsolate(count.toString()),
      color = if (selected) Color.White.copy(alpha = .8f) else c.label2,
      style = GlassType.footnote,
      maxLines = 1,
    )
  }
}

/**
 * Subscription card: title and updated stamp, a usage bar, used/total bytes, the expiry
 * or quota warning, and Update, Support, Website and Manage actions.
 */
@Composable
fun GlassProviderCard(
  sub: Subscription,
  serverCount: Int,
  updatedAgo: String?,
  updating: Boolean,
  animate: Boolean,
  onUpdate: () -> Unit,
  onManage: () -> Unit,
  onOpenUrl: (String) -> Unit,
  modifier: Modifier = Modifier,
) {
  val c = Glass.colors
  // The clock is read once per composition, so the days-left text and the expired state update
  // only when the card recomposes.
  val now = currentTimeMillis()
  val used = sub.used
  val total = sub.total
  // The fraction exists only when both values are known and total is positive. For example, 3 GB
  // used of 4 GB gives 0.75. Usage above the total is clamped to 1, which also marks the quota as
  // exhausted.
  val fraction = if (used != null && total != null && total > 0) {
    (used.toDouble() / total.toDouble()).toFloat().coerceIn(0f, 1f)
  } else null
  val expireAt = sub.expireAt
  val expired = expireAt != null && expireAt <= now
  // Integer division truncates toward zero: 36 hours left gives 1 day, 20 hours gives 0. Past
  // dates are handled first as expired.
  val daysLeft = expireAt?.let { ((it - now) / 86_400_000L).toInt() }
  val exhausted = fraction != null && fraction >= 1f
  Column(
    modifier
      .fillMaxWidth()
      .glassModule(c, GlassShapes.cell)
      .padding(horizontal = 16.dp, vertical = 14.dp),
    verticalArrangement = Arrangement.spacedBy(10.dp),
  ) {
    Row(
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
      Column(Modifier.weight(1f)) {
        // A blank or missing title falls back to the subscription name.
        Text(
          sub.title?.takeIf { it.isNotBlank() } ?: sub.name,
          color = c.label, style = GlassType.headline,
          maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        // The server-count text gets " · " plus updatedAgo appended when an update time is known.
        Text(
          stringResource(Res.string.bento_sub_meta, serverCount) +
            if (updatedAgo != null) " · $updatedAgo" else "",
          color = c.label2, style = GlassType.footnote,
          maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
      }
      // The spinner replaces the Update button while a refresh runs, so the card offers no second
      // update until it finishes.
      if (updating) GlassSpinner(c.tint, animate = animate)
      else GlassCapsuleButton(
        stringResource(Res.string.subs_update), onUpdate, icon = GlassIcons.refresh,
      )
    }
    if (fraction != null) {
      Box(
        Modifier.fillMaxWidth().heightIn(min = 6.dp).clip(GlassShapes.capsule).background(c.fill),
        contentAlignment = Alignment.TopStart,
      ) {
        // The fill never drops below 2% width, so zero or tiny usage still shows a sliver. It
        // turns red once the quota is exhausted.
        Box(
          Modifier
            .fillMaxWidth(fraction.coerceAtLeast(0.02f))
            .heightIn(min = 6.dp)
            .clip(GlassShapes.capsule)
            .background(if (exhausted) c.red else c.tint),
        )
      }
    }
    // Knowing the total without the used amount yields no usage text. Knowing the used amount
    // alone shows the unlimited variant.
    val usageText = when {
      used != null && total != null -> stringResource(
        Res.string.subs_usage, ltrIsolate(used.formatBytes()), ltrIsolate(total.formatBytes()),
      )
      used != null -> stringResource(
        Res.string.subs_usage_unlimited, ltrIsolate(used.formatBytes()),
      )
      else -> null
    }
    // Branch order sets the priority: expiry beats quota exhaustion, which beats the day count. A
    // daysLeft of 0 or less without being expired means less than a day remains, shown as "expires
    // today".
    val expiryText = when {
      expired -> stringResource(Res.string.subs_expired)
      exhausted -> stringResource(Res.string.subs_quota_exhausted)
      daysLeft == null -> null
      daysLeft <= 0 -> stringResource(Res.string.subs_expires_today)
      daysLeft == 1 -> stringResource(Res.string.subs_one_day_left)
      else -> stringResource(Res.string.subs_days_left, daysLeft)
    }
    if (usageText != null || expiryText != null) Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.SpaceBetween,
      verticalAlignment = Alignment.Top,
    ) {
      // When only the expiry text exists, the empty usage text still takes the weight, which keeps
      // the warning pushed to the end of the row.
      Text(
        usageText.orEmpty(), Modifier.weight(1f), color = c.label2,
        style = GlassType.footnote, maxLines = 1, overflow = TextOverflow.Ellipsis,
      )
      if (expiryText != null) Text(
        expiryText,
        color = if (expired || exhausted || (daysLeft != null && daysLeft <= 3)) c.red else c.label2,
        style = GlassType.footnote.copy(fontWeight = FontWeight.SemiBold),
        maxLines = 1,
      )
    }
    // Support comes before Website, each added only when its URL is non-null. The Manage chip
    // below is always shown last.
    val links = buildList {
      sub.supportUrl?.let { add(stringResource(Res.string.subs_support) to it) }
      sub.webPageUrl?.let { add(stringResource(Res.string.subs_website) to it) }
    }
    Row(
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      for ((label, url) in links) GlassChip(label, false, { onOpenUrl(url) })
      GlassChip(stringResource(Res.string.subs_title), false, onClick = onManage)
    }
  }
}
