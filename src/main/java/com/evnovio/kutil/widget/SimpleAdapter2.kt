package com.evnovio.kutil.widget

import android.content.Context
import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * SimpleAdapter without head and foot, over its own list; rows get their context and view.
 */
abstract class SimpleAdapter2<T>(@LayoutRes layoutId: Int) : SimpleAdapter<T>(layoutId, ArrayList()) {

    abstract fun bindData2(holder: RecyclerView.ViewHolder, context: Context, itemView: View, position: Int, data: T)

    override fun bindData(holder: SimpleAdapter.SimpleHolder, position: Int, data: T) {
        bindData2(holder, holder.itemView.context, holder.itemView, position, data)
    }

    override fun bindFoot(holder: FootHolder, position: Int) {}

    override fun bindHead(holder: HeadHolder, position: Int) {}
}
