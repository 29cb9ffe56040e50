// Stand-in for the Paper API (in-memory host): BookMeta of writable and written books.
package org.bukkit.host;

import java.util.ArrayList;
import java.util.Arrays;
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

    private static String plain(Component component) {
        return component == null ? null : PlainTextComponentSerializer.plainText().serialize(component);
    }

    @Override
    public boolean isEmpty() {
        return super.isEmpty() && title == null && author == null && pages.isEmpty();
    }

    @Override
    public boolean hasTitle() {
        return title != null;
    }

    @Override
    public boolean hasAuthor() {
        return author != null;
    }

    @Override
    public boolean hasPages() {
        return !pages.isEmpty();
    }

    @Override
    public int getPageCount() {
        return pages.size();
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
    public Component author() {
        return author;
    }

    @Override
    public StubBookMeta author(Component author) {
        this.author = author;
        return this;
    }

    @Override
    public List<Component> pages() {
        return new ArrayList<>(pages);
    }

    @Override
    public StubBookMeta pages(List<Component> pages) {
        this.pages.clear();
        addPages(pages.toArray(Component[]::new));
        return this;
    }

    @Override
    public StubBookMeta pages(Component... pages) {
        return pages(Arrays.asList(pages));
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
    public String getTitle() {
        return plain(title);
    }

    @Override
    public boolean setTitle(String title) {
        this.title = title == null ? null : Component.text(title);
        return true;
    }

    @Override
    public String getAuthor() {
        return plain(author);
    }

    @Override
    public void setAuthor(String author) {
        this.author = author == null ? null : Component.text(author);
    }

    @Override
    public List<String> getPages() {
        return pages.stream().map(StubBookMeta::plain).toList();
    }

    @Override
    public String getPage(int page) {
        return plain(page(page));
    }

    @Override
    public void setPage(int page, String contents) {
        page(page, Component.text(contents == null ? "" : contents));
    }

    @Override
    public void setPages(List<String> pages) {
        this.pages.clear();
        addPage(pages.toArray(String[]::new));
    }

    @Override
    public void setPages(String... pages) {
        setPages(Arrays.asList(pages));
    }

    @Override
    public void addPage(String... added) {
        addPages(Arrays.stream(added).map(text -> Component.text(text == null ? "" : text)).toArray(Component[]::new));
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
