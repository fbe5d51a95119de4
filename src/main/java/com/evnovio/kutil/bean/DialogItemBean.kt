/*
 * Pairs a list row's label with the action run on tap.
 */
package com.evnovio.kutil.bean

data class DialogItemBean(var itemName: String,var itemInvoker: () -> Unit)
