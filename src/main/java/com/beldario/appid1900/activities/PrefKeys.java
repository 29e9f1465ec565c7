package com.beldario.appid1900.activities;

/**
 * Preference keys shared between screens.
 */
public class PrefKeys {
    public static final String DO_NOT_SHOW_POP_UP = "do_not_show_pop_up";
}
