/*
 * Wraps event models as list rows that carry the event view type, so an adapter can bind them
 * through the shared row interface; companion helpers build rows from models and remove event rows
 * from mixed lists.
 */
package com.dranotix.presencesdk.transfer

import androidx.recyclerview.widget.RecyclerView
import com.dranotix.presencesdk.eventlist.TmxEventListAdapter
import com.dranotix.presencesdk.eventlist.TmxEventListModel

class EventItemUI(val eventInfo: TmxEventListModel.EventInfo) : EventListItemUI {
    // View type used for event rows in the list
    override val viewType: Int = TmxEventListAdapter.EVENT_SECTION

    /**
     * Casts the holder and item without checks, so passing another row or holder type throws
     * ClassCastException.
     */
    override fun bind(viewHolder: RecyclerView.ViewHolder, item: EventListItemUI) {
        (viewHolder as TmxEventListAdapter.ViewHolder).bindItems((item as EventItemUI).eventInfo)
    }

    companion object {
        @JvmStatic
        fun mapToEventItemUI(eventInfoList: List<TmxEventListModel.EventInfo>): List<EventListItemUI> {
            val eventItemUIList: MutableList<EventListItemUI> = mutableListOf()
            for (eventInfo in eventInfoList ){
                eventItemUIList.add(EventItemUI(eventInfo = eventInfo))
            }
            return eventItemUIList
        }

        @JvmStatic
        fun clear(items:MutableList<EventListItemUI>){
            val iterator = items.iterator()
            while (iterator.hasNext()){
                val item = iterator.next()
                // Removing through the iterator avoids ConcurrentModificationException, and rows
                // of other types keep their order.
                if (item is EventItemUI) iterator.remove()
            }
        }
    }
}
