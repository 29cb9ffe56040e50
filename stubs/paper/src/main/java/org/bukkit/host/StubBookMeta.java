// Stand-in for the Paper API (in-memory host): BookMeta of writable and written books.
package org.bukkit.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.inventory.meta.BookMeta;

/** Keeps the title, author and pages; set methods change this meta and return it. */
public class StubBookMeta extends StubItemMeta implements BookMeta {
    private static final int MAX_PAGES = 100;

    private Component title;
    private Component author;
    private final List<Component> pages = new ArrayList<>();

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && title == null && author == null && pages.isEmpty();
    }

    @Override
    public Component title() {
        return title;
    }

    @Override
    public StubBookMeta title(Component title) {
        this.title = title;
        return this;
    }

    @Override
    public String getTitle() {
        // Plain-text serializing drops the title's colours and formatting, whereas Paper's own
        // book meta keeps the title as a string with legacy section-sign codes and returns that
        // from getTitle.
        return title == null ? null : PlainTextComponentSerializer.plainText().serialize(title);
    }

    @Override
    public Component author() {
        return author;
    }

    @Override
    public StubBookMeta author(Component author) {
        this.author = author;
        return this;
    }

    @Override
    public StubBookMeta pages(List<Component> pages) {
        this.pages.clear();
        addPages(pages.toArray(Component[]::new));
        return this;
    }

    @Override
    public List<Component> pages() {
        return new ArrayList<>(pages);
    }

    private void checkPage(int page) {
        if (page < 1 || page > pages.size()) {
            throw new IllegalArgumentException("Invalid page number " + page + "/" + pages.size());
        }
    }

    @Override
    public Component page(int page) {
        checkPage(page);
        return pages.get(page - 1);
    }

    @Override
    public void page(int page, Component contents) {
        checkPage(page);
        pages.set(page - 1, contents == null ? Component.empty() : contents);
    }

    @Override
    public void addPages(Component... added) {
        for (Component page : added) {
            if (pages.size() >= MAX_PAGES) {
                return;
            }
            pages.add(page == null ? Component.empty() : page);
        }
    }

    @Override
    protected StubItemMeta newInstance() {
        return new StubBookMeta();
    }

    @Override
    public StubBookMeta clone() {
        StubBookMeta copy = (StubBookMeta) super.clone();
        copy.title = title;
        copy.author = author;
        copy.pages.addAll(pages);
        return copy;
    }

    @Override
    public boolean equals(Object other) {
        return super.equals(other) && other instanceof StubBookMeta that && Objects.equals(title, that.title)
                && Objects.equals(author, that.author) && pages.equals(that.pages);
    }

    @Override
    public int hashCode() {
        return Objects.hash(super.hashCode(), title, author, pages);
    }
}
