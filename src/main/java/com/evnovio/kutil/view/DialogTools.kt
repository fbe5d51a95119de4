/*
 * Builds and shows common dialogs in one call each: two item lists that either report or run the
 * tapped entry, a text-entry dialog and a two-button confirmation. The item lists and the
 * confirmation use MaterialDialog builders. The text-entry dialog uses the platform AlertDialog so
 * a plain EditText can be embedded with setView. Every method calls show itself, and only the
 * text-entry method returns its dialog.
 */
package com.evnovio.kutil.view

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.text.InputType
import android.widget.EditText
import com.afollestad.materialdialogs.MaterialDialog
import com.evnovio.kutil.R
import com.evnovio.kutil.TextLengthWatcher
import com.evnovio.kutil.bean.DialogItemBean

/**
 * 简单封装了一下material dialog
 */
class DialogTools {
    companion object {

        //显示一个单独操作的dialog

        /**
         * 显示一个单独操作的dialog,传进来文字和图标,点击后用回调回调点击的是哪个
         * @param clickInvoke 点击后调用时传的参数是 点击的名称CharSequence和点击的position
         */
        fun showOneSelectDialog(context: Context, itemList: List<String>, title: String, clickInvoke: (CharSequence, Int) -> Unit, iconRes: Int) {
            // The library callback supplies dialog, view, position and text; only text and
            // position are forwarded, in that swapped order, e.g. tapping the first row calls
            // clickInvoke(its text, 0).
            MaterialDialog.Builder(context)
                    .title(title)
                    .iconRes(iconRes)
                    .items(itemList)
                    .itemsCallback { _, _, position, text -> clickInvoke(text, position) }
                    .autoDismiss(true)
                    .show()
        }

        /**
         * 显示一个列表点击就执行不同操作的dialog
         * @param itemList 每一项的名称和点击后执行的闭包
         */
        fun showListOneClickDialog(context: Context, itemList: List<DialogItemBean>, iconRes: Int) {

            // Labels are copied in list order, so a tapped position indexes straight back into
            // itemList; tapping the second row runs itemList[1].itemInvoker.
            val itemNameList = ArrayList<String>()

            itemList.forEach {
                itemNameList.add(it.itemName)
            }

            MaterialDialog.Builder(context)
                    .iconRes(iconRes)
                    .items(itemNameList)
                    .itemsCallback { _, _, position, _ -> itemList[position].itemInvoker() }
                    .autoDismiss(true)
                    .show()
        }

        //编辑dialog 用os自带的alertdialog
        /**
         * @param onPositiveInvoke 点击好之后的操作,所以一般放EditText的获取传进去
         * @param onNegativeInvoke 点击取消后的操作,一般不放
         */
        fun showEditDialog(context: Context,
                           title: String,
                           editHint: String,
                           inputType: Int = InputType.TYPE_CLASS_TEXT,
                           maxLength: Int,
                           onPositiveInvoke: (EditText) -> Unit,
                           onNegativeInvoke: () -> Unit = {}): Dialog {
            // A fresh EditText is built per call and handed to onPositiveInvoke, which is where
            // the caller reads what was typed.
            val editText = EditText(context)
            editText.hint = editHint
            editText.inputType = inputType

            // A maxLength of zero or less attaches no TextLengthWatcher, so this method puts no
            // length bound on the input.
            if (maxLength > 0)
                editText.addTextChangedListener(TextLengthWatcher(maxLength, editText, "UTF-8"))

            // setCancelable(true) lets back or an outside tap close the dialog without running
            // either button callback.
            val dialog = AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(editText)
                    .setPositiveButton(context.getString(R.string.ok)) { _, _ -> onPositiveInvoke(editText) }
                    .setNegativeButton(context.getString(R.string.cancel)) { _, _ -> onNegativeInvoke() }
                    .setCancelable(true)
                    .create()
            dialog.show()

            // Returned after show so the caller can dismiss it or inspect it later.
            return dialog
        }

        /**
         * No autoDismiss is set here, so whether a button press closes the dialog rests on the
         * MaterialDialog default.
         */
        fun showComfirmDialog(context: Context, title: String, onPositiveInvoke: () -> Unit, onNegativeInvoke: () -> Unit) {
            MaterialDialog.Builder(context)
                    .negativeText(context.getString(R.string.cancel))
                    .positiveText(context.getString(R.string.ok))
                    .title(title)
                    .onPositive { _, _ -> onPositiveInvoke() }
                    .onNegative { _, _ -> onNegativeInvoke() }
                    .show()
        }

    }
}
