/*
 * A contact row with a fixed title and subtitle, an optional round photo and a favourite flag that
 * the adapter shows as a star when it is 1.
 */
package com.fenmeria.contacts;

import com.fenmeria.utils.RoundedAvatarDrawable;

public class EntryItem implements Item {

    public final String title;
    public final String subtitle;
    RoundedAvatarDrawable contactPhoto;
    public int fav;


    public EntryItem(String title, String subtitle, RoundedAvatarDrawable aPhoto, int aFav) {
        this.title = title;
        this.subtitle = subtitle;
        contactPhoto = aPhoto;
        fav = aFav;
    }

    @Override
    public boolean isSection() {
        return false;
    }

}
