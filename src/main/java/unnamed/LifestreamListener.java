/*
 * Callbacks for one changed post or a full refresh.
 */
package unnamed;

public interface LifestreamListener {

    public void onChanged(final GraphObject post);

    public void onRefresh();

}
