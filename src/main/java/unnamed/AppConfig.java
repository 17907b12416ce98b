/*
 * Holds one app-wide MIDlet reference and derives connection endpoints from its application
 * properties, falling back to built-in defaults when a property is absent. setMidlet must run
 * before either getter, which otherwise throws IllegalStateException.
 */
package unnamed;

import javax.microedition.midlet.MIDlet;

public final class AppConfig {
 private static final AppConfig INSTANCE = new AppConfig();
 private MIDlet midlet;

 private AppConfig() {
 }

 public final void setMidlet(MIDlet midlet) {
  this.midlet = midlet;
 }

 public static AppConfig getInstance() {
  return INSTANCE;
 }

 /**
  * An AppServer value "host:5222" gives "host:5222" with withPort or "host/dispatch" without; a
  * value with no colon uses port 110. Non-numeric text after the colon makes parseInt throw
  * NumberFormatException.
  */
 public final String getServerAddress(boolean withPort) {
  if (this.midlet == null) {
   throw new IllegalStateException();
  } else {
   String server;
   if ((server = this.midlet.getAppProperty("AppServer")) != null) {
    int port = 110;
    int colon;
    if ((colon = server.indexOf(58)) != -1) {
     port = Integer.parseInt(server.substring(colon + 1));
     server = server.substring(0, colon);
    }

    return withPort ? (new StringBuffer()).append(server).append(":").append(port).toString() : (new StringBuffer()).append(server).append("/dispatch").toString();
   } else {
    return withPort ? "s-connector.messenger.example:110" : "h-connector.messenger.example/dispatch";
   }
  }
 }

 public final String getResourceUrl() {
  if (this.midlet == null) {
   throw new IllegalStateException();
  } else {
   String url;
   if ((url = this.midlet.getAppProperty("ResourceURL")) == null) {
    url = "http://get.messenger.example";
   }

   return url;
  }
 }
}
