/*
 * Pairs a sort direction with the property to sort tasks by.
 */
package io.glide.fieldagent.models

data class TaskSorter(val direction: SortOrder, val property: SortProperty)
