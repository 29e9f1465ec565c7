/*
 * Two callbacks that a screen implements to set its action bar title and to load its left menu.
 */
package com.beldario.appid1900.helper;

public interface SubInterface {
	public void setActionBarTitle();
	public void loadLeftMenu();
}
