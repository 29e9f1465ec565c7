/*
 * Returns one fixed string from getKey; the class has no state and no other members.
 */
package com.beldario.appid1900.config;

public class ConfigKeys {

    public String getKey() {
        return "YOUR_API_KEY";
    }

}
