/*
 * Supplies an options menu whose entries can be declared before or after the host builds the menu.
 * Each Item caches its title, visibility and handler. onCreateMenu stores the Menu and binds every
 * cached Item to a new MenuItem, and add() binds at once when a Menu is already stored. A
 * selection is routed by asking each Item in insertion order until one owns the chosen MenuItem.
 */
package com.evberel.auditor.Widgets

import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.core.view.MenuProvider
import com.evberel.auditor.App

class CustomMenu: MenuProvider {
	public class Item {
		private var fd_text 		: String 	= ""
		private var fd_isEnabled	: Boolean 	= true
		private var fd_item 		: MenuItem?	= null
		private var fd_handler 		: (() -> Unit)? = null
		
		
		/**
		 * Pushes the cached title and visibility onto the newly bound MenuItem, so values set
		 * before binding are not lost.
		 */
		public fun setItem(item: MenuItem?) {
			if(item != null) {
				item.setTitle(fd_text)
				item.setVisible(fd_isEnabled)
			}
			fd_item = item
		}
		
		
		public fun text() = fd_text
		public fun setText(text: String) {
			fd_text = text
			fd_item?.setTitle(text)
		}
		public fun setText(textId: Int) { setText(App.getString(textId)) }
		
		public fun isEnabled() = fd_isEnabled
		/**
		 * The flag shows or hides the entry rather than greying it out.
		 */
		public fun setEnabled(flag: Boolean) {
			fd_isEnabled = flag
			fd_item?.setVisible(flag)
		}
		
		public fun setHandler(fn: (()->Unit)?) { fd_handler = fn }
		
		/**
		 * Matches by reference, so only the MenuItem created for this Item triggers it. A matching
		 * item with no handler still reports the selection as handled.
		 */
		public fun actionIf(item: MenuItem) = if(fd_item != null && fd_item!! === item) {
			fd_handler?.invoke()
			true
		} else false
	}
	
	
	/* Private Data */
	private val fd_items 	= mutableListOf<Item>()
	private var fd_menu  	: Menu? = null
	
	
	/* Custom Functionality */
	public fun add(): Item {
		val item = Item()
		fd_items.add(item)
		
		fd_menu?.let {
			fd_items.last().setItem(it.add(item.text()))
		}
		
		return item
	}
	
	
	/* MenuProvider Interface Functionality */
	override fun onCreateMenu(menu: Menu, menuInflater: MenuInflater) {
		fd_menu = menu
		fd_items.forEach { item ->
			item.setItem(menu.add(item.text()))
		}
	}
	
	override fun onMenuItemSelected(menuItem: MenuItem): Boolean = fd_items.any { item ->
		item.actionIf(menuItem)
	}
}
