/*
 * Builds a screen view from the theme's XML element of the same name, creating its root component,
 * title text and title visibility. It puts initial focus on the first focusable direct child of
 * the root. Each view keeps an event filter that defaults to a shared accept-all filter, plus an
 * optional soft-key manager that onShow applies. Callers read and replace the focused component
 * and the marked flag through plain accessors.
 */
package unnamed;

import com.ralnerex.messenger.UiToolkit;

import java.util.Enumeration;

/**
 * Representation of a view
 */
public final class AppView 
{
    /**
     * Shared default filter. setFilter falls back to it on null, so accepts always has a filter to
     * delegate to.
     */
    private static final Filter acceptAll = new AcceptAllFilter();

    private final String name;
    private UiComponent current;
    private UiComponent rootPage;
    private String title;
    private boolean titleVisible = true;
    private Filter filter = acceptAll;
    private SoftKeyManager listener;
    private boolean marked;
    private final boolean splash;

    public AppView(String name, UiEventListener owner)
    {
        this(name, owner, UiToolkit.getInstance());
    }
    
    private AppView(String name, UiEventListener owner, UiToolkit theme) 
    {
        this.name = name;
        // When the theme has no element for this name, content, title and current page all stay
        // null.
        XmlElement spec = theme.findElement(name, (XmlElement) null);
        if (spec != null) 
        {
            rootPage = theme.createComponent(spec, owner);
            title = theme.resolveText(spec, "title");
            // Only the value false, in any letter case, hides the title. A missing attribute
            // leaves the title visible.
            titleVisible = !"false".equals(spec.getAttributeOrEmpty("titlevisible").toLowerCase());
            
            // Find the first focusable component
            current = rootPage;
            if (rootPage != null) 
            {
                Enumeration enumeration = rootPage.getChildren().elements();
                while (enumeration.hasMoreElements()) 
                {
                    UiComponent first = (UiComponent)enumeration.nextElement();
                    if (first.isFocusable()) 
                    {
                        current = first;
                        break;
                    }
                }
            }
            splash = !"splash".equals(spec.getTagName().toLowerCase());
        }
        else splash = true;
    }

    public final boolean isSplash() { return splash; }

    public final void setFilter(Filter newFilter) 
    {
        // Passing null restores accept-all rather than storing null.
        filter = newFilter == null ? acceptAll : newFilter;
    }

    public final UiComponent getCurrentPage() { return current; }
    public final void setCurrentPage(UiComponent current) 
    { 
        this.current = current; 
    }
    
    public final UiComponent getContent() { return rootPage; }
    
    public final boolean isTitleVisible() { return titleVisible; }

    public final String getTitle() { return title; }

    public final boolean accepts(int event) { return filter.accepts(event); }

    public final void onShow() 
    { 
        // Does nothing until setMenu has supplied a soft-key manager.
        if (listener != null) listener.applyParams(); 
    }

    final void setMenu(SoftKeyManager newListener)
    {
        listener = newListener;
    }
    
    public final String toString() { return new StringBuffer().append("View: ").append(name).toString(); }

    public final boolean isMarked()
    {
        return marked;
    }
    
    public final void setMarked(boolean value)
    {
        marked = value;
    }
}
