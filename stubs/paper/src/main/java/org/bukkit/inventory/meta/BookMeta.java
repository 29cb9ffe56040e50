// Stand-in for the Paper API: org.bukkit.inventory.meta.BookMeta.
package org.bukkit.inventory.meta;

import java.util.List;

import net.kyori.adventure.inventory.Book;
import net.kyori.adventure.text.Component;

/** Meta of a writable or written book; pages are numbered from 1. */
public interface BookMeta extends ItemMeta, Book {
    boolean hasTitle();

    boolean hasAuthor();

    boolean hasPages();

    int getPageCount();

    @Override
    BookMeta title(Component title);

    @Override
    BookMeta author(Component author);

    /** A copy of the pages. */
    @Override
    List<Component> pages();

    @Override
    BookMeta pages(List<Component> pages);

    @Override
    BookMeta pages(Component... pages);

    Component page(int page);

    void page(int page, Component contents);

    void addPages(Component... pages);

    String getTitle();

    boolean setTitle(String title);

    String getAuthor();

    void setAuthor(String author);

    /** The pages as plain text. */
    List<String> getPages();

    String getPage(int page);

    void setPage(int page, String contents);

    void setPages(List<String> pages);

    void setPages(String... pages);

    void addPage(String... pages);

    @Override
    BookMeta clone();
}
