package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import com.ralnerex.messenger.AppController;
import com.ralnerex.messenger.Localizer;
import com.ralnerex.messenger.Marker;
import com.ralnerex.messenger.MasterAccount;
import com.ralnerex.messenger.UiToolkit;

/**
 * Controller for the session. It holds the app engine and the central node
 * and sends messages on behalf of that node.
 */
public final class SessionController extends ListenerHolder
{
  /**
   * Every method reads the account, communicator or view manager through this engine, so it must
   * be non-null.
   */
  private final AppController engine;

  private final Vector    listeners          = new Vector(2);

  private final Localizer      inserter;

  /**
   * Constructor. The midlet and the item are not used.
   *
   * @param engine
   * @param midlet
   * @param node
   * @param item
   */
  public SessionController(final AppController engine,
                           final MIDlet midlet,
                           final Component node,
                           final Displayable item)
  {
    this(engine, node, UiToolkit.getInstance());
  }

  /**
   * The midlet and item from the public constructor are dropped here; the toolkit serves as the
   * Localizer.
   */
  private SessionController(final AppController engine,
                            final Component node,
                            final Localizer warningManager)
  {
    super(node);
    this.engine = engine;
    this.inserter = warningManager;
  }

  /**
   * A listener is added at most once, compared by equals; a repeated add is ignored.
   */
  public final void addListener(final Marker viewListener)
  {
    if (!listeners.contains(viewListener))
    {
      listeners.addElement(viewListener);
    }
  }

  /**
   * Sends the given body, together with the name of the central node.
   *
   * @param body
   * @param type
   */
  public final void sendMessage(final String body, final int type)
  {
    // Needs the source node passed to the constructor to be non-null, since its name goes with
    // every message.
    engine.getCommunicator().send(body, super.source.getName(), type);
  }

  /**
   * Connected means an account exists and its push destination is set.
   */
  public final boolean isConnected()
  {
    boolean state = false;

    MasterAccount account = engine.getAccount();
    state = (account != null && account.getPushDest() != null);
    return state;
  }

  public final void disconnect()
  {
    clearSession();
  }
  /**
   * Clearing the push destination makes isConnected return false. With no account, nothing changes
   * and the view items stay.
   */
  private void clearSession()
  {
    MasterAccount account = engine.getAccount();

    if (account != null)
    {
      account.setPushDest(null);
      engine.getViewManager().reloadSettings();
    }
  }

  /**
   * Turns push on with the push timeout chosen in the settings.
   */
  public final void register()
  {
    setOnline(true, PushTimeout.fromIndex(engine.getSettings().getPushTimeout()).getValue());
  }

  /**
   * When enabled, getAccount must not return null. Without a push destination, release is called
   * instead of sending.
   */
  public final void setOnline(final boolean enabled, final int type)
  {
    if (enabled)
    {
      final String jid = engine.getAccount().getPushDest();
      if (jid == null)
      {
        release();
      } else
      {
        sendMessage(jid,type);
      }
    }
    else
    {
      // Disconnects first, so the null body is sent after the session is cleared.
      disconnect();
      sendMessage(null, type);
    }
  }
}
