/*
 * Returns a function that calls toggleExpanded on the given view model each time it runs.
 */
package dev.rennelia.zedsecure.ui.home

private fun toggleExpandedReference(receiver: HomeViewModel): () -> Unit = receiver::toggleExpanded
