package com.alvodex.ojtranslator.ui.components

/** One entry of a drop-down menu: the value it selects and the title it shows. */
data class AppDropdownItem<T>(val value: T, val title: String)
