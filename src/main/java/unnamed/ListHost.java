/*
 * Operations a list uses on its host for count, scrolling, focus, selection and title.
 */
package unnamed;

public interface ListHost {

    int getCount();

    void setScroll(int position);

    boolean isFocused();

    void setActive(boolean active);

    Object getSelection();

    void setTitle(String title);
}
