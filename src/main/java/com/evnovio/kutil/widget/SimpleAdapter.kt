/*
 * Generic RecyclerView adapter that can place one optional header row before, and one optional
 * footer row after, the items of dataList. getItemCount, getItemViewType and onBindViewHolder
 * share one layout rule: header at position 0, footer at the last position, data in between.
 * Subclasses fill each row through three abstract bind hooks.
 */
package com.evnovio.kutil.widget

import android.support.annotation.LayoutRes
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import com.evnovio.kutil.inflate

/**
 * 简单的recycler view adapter
 */
abstract class SimpleAdapter<T>(@LayoutRes val layoutId: Int, val dataList: ArrayList<T>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Type codes returned by getItemViewType and read back in onCreateViewHolder.
     */
    var HEAD_TYPE = 0
        private set
    val BOYE_TYPE = 1
    val FOOT_TYPE = 2

    /**
     * Both flags start off, and header and footer layouts default to the item layout until
     * reassigned.
     */
    var isHaveHead = false
    @LayoutRes var headLayoutRes = layoutId

    var isHaveFoot = false
    @LayoutRes var footLayoutRes = layoutId

    //会将头和尾都传入给你当做第一个第二个,如果有头部尾部,第一条数据将从第二条开始
    abstract fun bindData(holder: SimpleAdapter.SimpleHolder, position: Int, data: T)
    abstract fun bindFoot(holder: FootHolder, position: Int)
    abstract fun bindHead(holder: HeadHolder, position: Int)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The header test runs first, so with both flags on and an empty dataList, position 0 is
        // the header and position 1 the footer.
        if (isHaveHead && position == 0) {
            //绑定头部
            bindHead(holder as HeadHolder, position)
            return
        } else if (isHaveFoot && position == itemCount - 1) {
            //绑定尾部
            bindFoot(holder as FootHolder, position)
            return
        }


        // The index shifts only when a header is present; with a header, position 3 reads
        // dataList[2] while bindData still receives 3.
        val data = dataList[if (isHaveHead) position - 1 else position]

        bindData(holder as SimpleHolder, position, data)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == BOYE_TYPE) {
            return SimpleHolder(parent.inflate(layoutId))
        } else if (viewType == HEAD_TYPE) {
            return HeadHolder(parent.inflate(headLayoutRes))
        } else if (viewType == FOOT_TYPE) {
            return FootHolder(parent.inflate(footLayoutRes))
        } else {
            return SimpleHolder(parent.inflate(layoutId))
        }
    }

    override fun getItemViewType(position: Int): Int {
        if (isHaveHead && position == 0) {
            return HEAD_TYPE
        } else if (isHaveFoot && position == itemCount - 1) {
            return FOOT_TYPE
        } else {
            return BOYE_TYPE
        }
    }

    /**
     * Adds one row per enabled flag; 5 items with header and footer give 7 rows, and with only one
     * flag they give 6.
     */
    override fun getItemCount(): Int {
        if (isHaveFoot && isHaveHead) {
            return dataList.size + 2
        } else if (!isHaveFoot && !isHaveHead) {
            return dataList.size
        } else {
            return dataList.size + 1
        }
    }

    /**
     * The holder classes carry no fields; their type is what onBindViewHolder casts to so each
     * hook gets its own holder.
     */
    class SimpleHolder(itemView: View):RecyclerView.ViewHolder(itemView)

    class FootHolder(itemView: View):RecyclerView.ViewHolder(itemView)

    class HeadHolder(itemView: View):RecyclerView.ViewHolder(itemView)
}
