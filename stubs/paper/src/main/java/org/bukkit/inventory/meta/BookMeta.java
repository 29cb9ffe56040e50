// Stand-in for the Paper API: org.bukkit.inventory.meta.BookMeta.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;

/** Meta of a writable or written book; pages are numbered from 1. */
public interface BookMeta extends ItemMeta, Book {
    @Override
    BookMeta title(Component title);

    @Override
    BookMeta author(Component author);

    /** A copy of the pages. */
    @Override
    List<Component> pages();

    @Override
    BookMeta pages(List<Component> pages);

    /** The title as plain text, or null. */
    String getTitle();

    Component page(int page);

    void page(int page, Component contents);

    void addPages(Component... pages);

    @Override
    BookMeta clone();
}
