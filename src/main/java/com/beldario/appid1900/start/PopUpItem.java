package com.beldario.appid1900.start;

/**
 * A promo entry. The pop-up reads text/link/image, the list banner reads subtitle/target/icon:
 * text is the subtitle and link is the target.
 */
public class PopUpItem {

    public String title;
    public String subtitle;
    public String text;
    public String target;
    public String link;
    // 0 store listing, 1 link chooser, 2 link, 3 show, 4 premium, 5 all offline maps
    public int type;
    public int icon;
    public int image;
    public int color;

    public PopUpItem(String title, String subtitle, String target, int type, int icon, int image, int color) {
        this.title = title;
        // text and link are copies of subtitle and target. Assigning one field later does not
        // change its pair.
        this.subtitle = subtitle;
        this.text = subtitle;
        this.target = target;
        this.link = target;
        this.type = type;
        this.icon = icon;
        this.image = image;
        this.color = color;
    }
}
