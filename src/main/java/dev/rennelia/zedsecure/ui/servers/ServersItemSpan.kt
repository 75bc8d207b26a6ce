/*
 * Adapts a span function that also needs the item into the form the grid calls, fetching the item
 * at each index.
 */
package dev.rennelia.zedsecure.ui.servers

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/**
 * Span lambda for the server grid's indexed items.
 *
 * Passes the index and the item at that index to the captured span function.
 */
private class ServersItemSpan(
    private val span: LazyGridItemSpanScope.(Int, Any?) -> GridItemSpan,
    private val items: List<Any?>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    /**
     * The grid scope becomes the span function's receiver, so that function can read values such
     * as maxLineSpan.
     */
    override fun invoke(grid: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span.invoke(grid, index, items[index])
    }
}
