package com.fenmeria.contacts;

/**
 * A section header row. Its title is the upper-case first letter of the names below it, or "#".
 */
public class SectionItem implements Item {

    private final String title;

    public SectionItem(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public boolean isSection() {
        return true;
    }

}
