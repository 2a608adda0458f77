/*
 * Rows report a view type and bind onto a RecyclerView holder.
 */
package com.dranotix.presencesdk.transfer

import androidx.recyclerview.widget.RecyclerView

interface EventListItemUI {
    val viewType: Int

    fun bind(viewHolder: RecyclerView.ViewHolder, item: EventListItemUI)
}
