/*
 * Stand-in for the messenger's gateway server, written from the client's own code (what it sends
 * and what it parses), not the real server. This file: every request the client sends, answered
 * from the accounts and sessions the stand-in keeps, and the events pushed to the users.
 */
package gatewaystub;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import gatewaystub.State.Client;
import gatewaystub.State.Event;
import gatewaystub.State.Login;
import gatewaystub.State.Master;
import gatewaystub.State.NetUser;
import gatewaystub.State.Offline;
import gatewaystub.State.Post;
import gatewaystub.State.Room;
import gatewaystub.State.Session;
import gatewaystub.State.StoredFile;

final class Dispatch {

    /** The networks served; Facebook (FBCONNECT, the one with a lifestream) signs in with a password like the others. */
    static final String NETWORKS = "MSN,YAHOO,AIM,GTALK,ICQ,FBCONNECT,HYVES,XMSJ";

    /** Requests made on behalf of one signed-in network account (found by e_hash). */
    private static final String SESSION_ACTIONS = ",screen,send_message,send_message_room,typing,typing_room,buzz,"
            + "buzz_room,leave,leave_room,invite_contact,accept_invitation,decline_invitation,add_contact,"
            + "accept_contact,delete_contact,block_contact,unblock_contact,request_picture,enable_lifestream,"
            + "update_stream,post_message,post_image,comment,like,";

    /** One request as read from a socket line or an HTTP form, and what it is answered with. */
    static final class Req {
        final Map<String, String> p;
        final boolean http;
        Client client;
        Gateway.SocketConn conn;
        final Map<String, String> result = new LinkedHashMap<String, String>();
        byte[] block;
        final List<Object[]> after = new ArrayList<Object[]>();
        boolean attached;

        Req(Map<String, String> p, boolean http) {
            this.p = p;
            this.http = http;
        }

        String get(String k) {
            String v = p.get(k);
            return v == null ? "" : v;
        }

        String action() {
            return get("e_action");
        }

        void ko(String error) {
            result.put("e_result", "KO");
            result.put("e_error", error);
        }

        boolean fileAction() {
            String a = action();
            return a.equals("retrieve_file") || a.equals("proxy") || a.equals("proxy_convert") || a.equals("get_contacts");
        }
    }

    private final State s;
    private final Gateway gw;
    /** Every request received, in order (read by the tests). */
    final List<Map<String, String>> received = new ArrayList<Map<String, String>>();

    Dispatch(State state, Gateway gateway) {
        s = state;
        gw = gateway;
    }

    /**
     * Handles one request. A socket request is answered on its connection (result line, raw block,
     * then the events it caused); an HTTP request gets its body back: the raw block of a file
     * action, or the events queued for its client (the events it caused come with the next one).
     */
    synchronized byte[] process(Req r) {
        if (r.conn != null) {
            r.client = r.conn.client;
        }
        r.client.lastSeen = System.currentTimeMillis();
        received.add(r.p);
        r.result.put("e_cid", r.get("e_cid"));
        r.result.put("e_result", "OK");
        try {
            handle(r);
        } catch (RuntimeException e) {
            e.printStackTrace();
            r.ko("SERVER_ERROR");
        }
        r.result.put("e_time", String.valueOf(s.now()));
        s.saveIfDirty();
        byte[] body = null;
        boolean ok = "OK".equals(r.result.get("e_result"));
        if (!r.http) {
            StringBuilder sb = new StringBuilder("#");
            for (Map.Entry<String, String> e : r.result.entrySet()) {
                sb.append(e.getKey()).append('=').append(State.enc(e.getValue())).append(';');
            }
            r.conn.send(State.ascii(sb.append('\n').toString()));
            if (r.block != null && ok) {
                r.conn.send(r.block);
            }
            if (r.attached) {
                r.client.flush(parseLong(r.get("e_time")));
            }
        } else if (r.fileAction()) {
            body = ok && r.block != null ? r.block : new byte[0];
        } else {
            StringBuilder sb = new StringBuilder();
            while (!r.client.pending.isEmpty()) {
                sb.append(r.client.pending.removeFirst().line()).append('\n');
            }
            body = State.ascii(sb.toString());
        }
        for (Object[] a : r.after) {
            ((Client) a[0]).push((Event) a[1]);
        }
        return body;
    }

    private void handle(Req r) {
        String a = r.action();
        if (a.equals("check")) {
            // HTTP: the first request went to port 80 (ServerConfig drops the port); the rest go here
            r.result.put("e_server", r.http ? "127.0.0.1:" + gw.getResourcePort() : "127.0.0.1");
            r.result.put("e_port", String.valueOf(gw.getSocketPort()));
            r.result.put("e_status", "0");
            r.result.put("e_updateavailable", String.valueOf(gw.getUpdate().length() > 0));
            if (gw.getUpdate().length() > 0) {
                r.result.put("e_update", gw.getUpdate());
            }
        } else if (a.equals("handshake") || a.equals("ping") || a.equals("poll") || a.equals("push_settings")
                || a.equals("migrate")) {
            // nothing to do: a poll's answer is the events in its body
        } else if (a.equals("ea_create")) {
            eaCreate(r);
        } else if (a.equals("ea_login")) {
            eaLogin(r);
        } else if (a.equals("recover")) {
            recover(r);
        } else if (a.equals("logout")) {
            logout(r);
        } else if (a.equals("login")) {
            login(r);
        } else if (a.equals("ea_login_network")) {
            eaLoginNetwork(r);
        } else if (a.equals("ea_add_login")) {
            eaAddLogin(r);
        } else if (a.equals("ea_update_login")) {
            eaUpdateLogin(r);
        } else if (a.equals("ea_remove_login")) {
            eaRemoveLogin(r);
        } else if (a.equals("ea_get_profile")) {
            Master m = master(r);
            if (m != null) {
                r.result.put("e_profile", m.profile);
                after(r, r.client, ev(19, m.user, "MASTER").p("email", m.email).p("newsletter", "1"));
            }
        } else if (a.equals("save_profile")) {
            Master m = master(r);
            if (m != null) {
                m.profile = r.get("e_profile");
                s.dirty = true;
            }
        } else if (a.equals("targeting")) {
            Master m = master(r);
            if (m != null) {
                m.gender = r.get("e_gender");
                m.age = r.get("e_age");
                s.dirty = true;
            }
        } else if (a.equals("request_survey")) {
            String survey = gw.getSurvey();
            r.result.put("e_enabled", survey.length() > 0 ? "true" : "false");
            if (survey.length() > 0) {
                r.result.put("e_url", survey);
                r.result.put("e_name", "Stand-in survey");
            }
        } else if (a.equals("request_dyk")) {
            r.result.put("e_dyk", gw.getTip());
        } else if (a.equals("network_support")) {
            r.result.put("e_networks", NETWORKS);
        } else if (a.equals("get_banner")) {
            banner(r);
        } else if (a.equals("status")) {
            status(r);
        } else if (a.equals("set_picture")) {
            setPicture(r);
        } else if (a.equals("retrieve_file") || a.equals("proxy") || a.equals("proxy_convert")) {
            serveFile(r);
        } else if (a.equals("send_file")) {
            sendFile(r);
        } else if (!SESSION_ACTIONS.contains("," + a + ",")) {
            r.ko("UNKNOWN_ACTION");
        } else {
            Session ss = session(r);
            if (ss == null) {
                r.ko("NOT_SIGNED_IN");
            } else {
                sessionAction(r, a, ss);
            }
        }
    }

    private void sessionAction(Req r, String a, Session ss) {
        NetUser u = ss.user;
        if (a.equals("screen")) {
            if (r.get("e_screen").length() > 0) {
                u.screen = r.get("e_screen");
                s.dirty = true;
                broadcast(r, u, "update");
                echo(r, ss);
            }
        } else if (a.equals("send_message") || a.equals("send_message_room")) {
            if (r.get("e_room").length() > 0) {
                toRoom(r, ss, 3, "msg", r.get("e_message"));
            } else {
                message(u, r.get("e_user"), r.get("e_message"));
            }
        } else if (a.equals("typing")) {
            Session to = online(u.net, r.get("e_user"), u);
            if (to != null) {
                to.client.push(ev(4, to.pid, u.net).p("from", u.user).p("mode", r.p.get("e_mode")));
            }
        } else if (a.equals("typing_room")) {
            toRoom(r, ss, 4, null, null);
        } else if (a.equals("buzz")) {
            Session to = online(u.net, r.get("e_user"), u);
            if (to != null) {
                to.client.push(ev(12, to.pid, u.net).p("from", u.user));
            }
        } else if (a.equals("buzz_room")) {
            toRoom(r, ss, 12, null, null);
        } else if (a.equals("leave_room")) {
            leaveRoom(u, room(u.net, r.get("e_room")));
        } else if (a.equals("invite_contact")) {
            invite(r, ss);
        } else if (a.equals("accept_invitation")) {
            accept(r, ss);
        } else if (a.equals("decline_invitation")) {
            Room room = room(u.net, r.get("e_room"));
            if (room != null) {
                room.invited.remove(u.key());
                toRoom(r, ss, 3, "msg", r.get("e_message"));
            }
        } else if (a.equals("add_contact")) {
            addContact(r, ss);
        } else if (a.equals("accept_contact")) {
            acceptContact(r, ss);
        } else if (a.equals("delete_contact")) {
            String k = State.key(u.net, r.get("e_user"));
            u.added.remove(k);
            u.removed.add(k);
            s.dirty = true;
            after(r, ss.client, ev(2, ss.pid, u.net).p("action", "del").p("user", r.get("e_user")));
        } else if (a.equals("block_contact") || a.equals("unblock_contact")) {
            String k = State.key(u.net, r.get("e_user"));
            if (a.equals("block_contact")) {
                u.blocked.add(k);
            } else {
                u.blocked.remove(k);
            }
            s.dirty = true;
            NetUser v = s.users.get(k);
            after(r, ss.client, contact(ss, "update", v, k, null));
            if (v != null && v.session != null && has(v, u.key())) {
                v.session.client.push(contact(v.session, "update", u, u.key(), null));
            }
        } else if (a.equals("request_picture")) {
            NetUser v = s.user(u.net, r.get("e_user"));
            if (v != null && v.dp != null) {
                after(r, ss.client, ev(14, ss.pid, u.net).p("type", "3").p("user", v.user).p("file", v.dp));
            }
        } else if (a.equals("enable_lifestream")) {
            u.lifestream = "1".equals(r.get("e_enabled"));
            u.limit = (int) parseLong(r.get("e_limit"));
            if (u.lifestream) {
                feed(r, ss);
            }
        } else if (a.equals("update_stream")) {
            feed(r, ss);
        } else if (a.equals("post_message") || a.equals("post_image")) {
            Post p = new Post();
            p.id = s.nextId("post");
            p.date = System.currentTimeMillis();
            p.owner = u;
            if (a.equals("post_image")) {
                p.type = "photo";
                p.link = store(decode(r.get("e_data")), "image.jpg");
                p.title = r.get("e_description");
                p.body = r.get("e_description");
            } else {
                p.type = "txt";
                p.body = r.get("e_message");
            }
            u.posts.add(p);
            s.posts.put(p.id, p);
            publish(p);
        } else if (a.equals("comment") || a.equals("like")) {
            Post p = s.posts.get(r.get("e_entry"));
            if (p == null) {
                r.ko("NO_SUCH_ENTRY");
                return;
            }
            if (a.equals("comment")) {
                p.comments.add(new String[] {u.user, name(u), String.valueOf(System.currentTimeMillis()),
                        r.get("e_comment")});
            } else if ("1".equals(r.get("e_enabled"))) {
                p.likes.add(u.key());
            } else {
                p.likes.remove(u.key());
            }
            publish(p);
        }
    }

    // ---- master account ----

    private void eaCreate(Req r) {
        String user = r.get("e_user");
        if (!validName(user) || r.get("e_password").length() == 0) {
            r.ko("INVALID_USER");
            return;
        }
        if (s.masters.containsKey(user.toLowerCase())) {
            r.ko("MASTER_EXISTS");
            return;
        }
        Master m = new Master();
        m.user = user;
        m.password = r.get("e_password");
        m.hash = s.token(32);
        m.clientHash = s.token(32);
        m.email = r.get("e_email");
        m.gender = r.get("e_gender");
        s.masters.put(user.toLowerCase(), m);
        s.dirty = true;
        bind(r, m);
        // the network accounts this client signed in to directly now belong to the new account
        for (Session ss : r.client.sessions.values()) {
            if (m.login(ss.user.net, ss.user.user) == null) {
                Login l = new Login();
                l.service = ss.user.net;
                l.user = ss.pid;
                l.password = ss.user.password;
                m.logins.add(l);
            }
        }
        masterResult(r, m);
        after(r, r.client, ev(0, m.user, "MASTER").p("screen", m.user));
    }

    private void eaLogin(Req r) {
        Master m = s.masters.get(r.get("e_user").toLowerCase());
        if (m == null || !m.password.equals(r.get("e_password"))) {
            r.ko("Invalid user name or password");
            r.result.put("e_code", "MASTER_INVALID");
            return;
        }
        bind(r, m);
        masterResult(r, m);
        // the stored list first: the client looks at it when the master account's event 0 arrives
        signInStored(r, m, null);
        after(r, r.client, ev(0, m.user, "MASTER").p("screen", m.user));
        if (m.age.length() > 0) {
            String g = "M".equals(m.gender) ? "0" : "F".equals(m.gender) ? "1" : "";
            after(r, r.client, ev(25, m.user, "MASTER").p("targetid", "1:" + g + ";2:" + m.age));
        }
        signInStored(r, m, status(r.get("e_status")));
    }

    private void masterResult(Req r, Master m) {
        r.result.put("e_hash", m.hash);
        r.result.put("e_client_hash", m.clientHash);
        r.result.put("e_paid", "false");
        String uuid = r.get("e_phone_uuid");
        r.result.put("e_phone_uuid", uuid.length() > 0 ? uuid : s.token(16));
    }

    /** Without a status sends the stored network accounts (event 23), else signs in those marked for sign-in. */
    private void signInStored(Req r, Master m, String status) {
        for (Login l : new ArrayList<Login>(m.logins)) {
            NetUser u = s.user(l.service, l.user);
            boolean valid = served(l.service) && (u == null || u.password.length() == 0 || u.password.equals(l.password));
            if (status == null) {
                after(r, r.client, ev(23, m.user, "MASTER").p("service", l.service).p("user", l.user)
                        .p("signin", String.valueOf(l.signin)).p("valid", String.valueOf(valid)));
            } else if (valid && l.signin) {
                signIn(r, l.service, l.user, l.password, status);
            }
        }
    }

    private void recover(Req r) {
        String net = r.get("e_network").toUpperCase();
        String hash = r.get("e_hash");
        if (net.length() == 0 || net.equals("MASTER")) {
            Master m = null;
            for (Master x : s.masters.values()) {
                if (hash.length() > 0 && hash.equals(x.hash)) {
                    m = x;
                }
            }
            if (m == null) {
                Master x = s.masters.get(r.get("e_user").toLowerCase());
                if (x != null && x.password.equals(r.get("e_password"))) {
                    m = x;
                }
            }
            if (m == null) {
                r.ko("RECOVER_FAILED");
                return;
            }
            bind(r, m);
            r.result.put("e_hash", m.hash);
            if (r.client.sessions.isEmpty()) {
                // the server side was lost (timed out or restarted): sign the accounts in again
                signInStored(r, m, "NLN");
            }
            // the client may be a new start that shows its stored list: it gets its sessions' and
            // contacts' state again
            for (Session ss : r.client.sessions.values()) {
                after(r, r.client, ev(20, ss.pid, ss.user.net).p("hash", ss.hash));
                after(r, r.client, ev(0, ss.pid, ss.user.net).p("screen", name(ss.user)));
                for (Map.Entry<String, String> e : contacts(ss.user).entrySet()) {
                    after(r, r.client, contact(ss, null, s.users.get(e.getKey()), e.getKey(), e.getValue()));
                }
            }
        } else {
            Session ss = s.sessions.get(hash);
            if (ss != null) {
                attach(r, ss.client);
                return;
            }
            NetUser u = s.user(net, r.get("e_user"));
            if (u == null || !u.password.equals(r.get("e_password"))) {
                r.ko("RECOVER_FAILED");
                return;
            }
            signIn(r, net, r.get("e_user"), r.get("e_password"), "NLN");
        }
    }

    /** Binds the master account to this request's client (taking over its earlier client). */
    private void bind(Req r, Master m) {
        if (m.client != null && m.client != r.client) {
            attach(r, m.client);
        }
        if (r.client.master != null && r.client.master != m) {
            r.client.master.client = null;
        }
        r.client.master = m;
        m.client = r.client;
    }

    /** Moves this connection (and whatever its own client held) onto an existing client. */
    private void attach(Req r, Client c) {
        if (c == r.client) {
            return;
        }
        Client old = r.client;
        for (Session ss : old.sessions.values()) {
            if (!c.sessions.containsKey(ss.user.key())) {
                ss.client = c;
                c.sessions.put(ss.user.key(), ss);
            }
        }
        old.sessions.clear();
        if (old.master != null && old.master.client == old) {
            old.master.client = null;
        }
        s.clients.remove(old.id);
        c.http = r.http;
        c.lastSeen = System.currentTimeMillis();
        if (!r.http) {
            if (c.conn != null && c.conn != r.conn) {
                Client fresh = s.newClient(false);
                fresh.conn = c.conn;
                c.conn.client = fresh;
            }
            c.conn = r.conn;
            r.conn.client = c;
            r.attached = true;
        }
        r.client = c;
    }

    private void logout(Req r) {
        if (!"MASTER".equals(r.get("e_network"))) {
            Session ss = s.sessions.get(r.get("e_hash"));
            if (ss != null) {
                signOut(ss);
            }
            return;
        }
        Client c = masterClient(r);
        for (Session x : new ArrayList<Session>(c.sessions.values())) {
            signOut(x);
        }
        if (c.master != null) {
            c.master.client = null;
            c.master = null;
        }
    }

    // ---- network accounts ----

    private void login(Req r) {
        String net = r.get("e_network").toUpperCase();
        String user = r.get("e_user");
        String error = signIn(r, net, user, r.get("e_password"), status(r.get("e_status")));
        if (error != null) {
            r.ko(error);
            return;
        }
        Session ss = s.user(net, user).session;
        r.result.put("e_hash", ss.hash);
        Master m = r.client.master;
        if (m != null && m.login(net, user) == null) {
            Login l = new Login();
            l.service = net;
            l.user = user;
            l.password = r.get("e_password");
            m.logins.add(l);
            s.dirty = true;
        }
    }

    private void eaLoginNetwork(Req r) {
        Master m = master(r);
        Login l = m == null ? null : m.login(r.get("e_service"), r.get("e_user"));
        if (l == null) {
            r.ko("NO_SUCH_LOGIN");
            return;
        }
        String error = signIn(r, l.service, l.user, l.password, status(r.get("e_status")));
        if (error != null) {
            r.ko(error);
        }
    }

    private void eaAddLogin(Req r) {
        Master m = master(r);
        if (m == null) {
            r.ko("NOT_SIGNED_IN");
            return;
        }
        String net = r.get("e_service").toUpperCase();
        String user = r.get("e_user");
        String password = r.get("e_password");
        NetUser u = s.user(net, user);
        String error = !served(net) ? "The stand-in does not serve " + net
                : !validName(user) ? "Invalid user name"
                : u != null && u.password.length() > 0 && !u.password.equals(password) ? "Wrong password for " + user
                : null;
        Event result = ev(24, m.user, "MASTER").p("operation", "add_login").p("user", user).p("service", net);
        if (error != null) {
            after(r, r.client, result.p("status", "FAIL").p("msg", error));
            return;
        }
        Login l = m.login(net, user);
        if (l == null) {
            l = new Login();
            l.service = net;
            l.user = user;
            m.logins.add(l);
        }
        l.password = password;
        l.signin = !"false".equals(r.get("e_signin"));
        s.dirty = true;
        after(r, r.client, result.p("status", "OK").p("msg", ""));
        after(r, r.client, ev(23, m.user, "MASTER").p("service", net).p("user", user)
                .p("signin", String.valueOf(l.signin)).p("valid", "true"));
        if (l.signin) {
            signIn(r, net, user, password, status(r.get("e_initial")));
        }
    }

    private void eaUpdateLogin(Req r) {
        Master m = master(r);
        String net = r.get("e_service").toUpperCase();
        String user = r.get("e_user");
        Login l = m == null ? null : m.login(net, user);
        if (l == null) {
            r.ko("NO_SUCH_LOGIN");
            return;
        }
        Session active = session(l);
        String newUser = r.get("e_newuser");
        if (newUser.length() > 0 && !newUser.equals(l.user)) {
            if (active != null) {
                signOut(active);
                active = null;
            }
            after(r, r.client, ev(22, m.user, "MASTER").p("user", l.user).p("newuser", newUser).p("service", net));
            l.user = newUser;
        }
        if (r.p.containsKey("e_password") && r.get("e_password").length() > 0) {
            l.password = r.get("e_password");
        }
        l.signin = "true".equals(r.get("e_signin"));
        s.dirty = true;
        NetUser u = s.user(net, l.user);
        boolean valid = u == null || u.password.length() == 0 || u.password.equals(l.password);
        after(r, r.client, ev(24, m.user, "MASTER").p("status", "OK").p("operation", "update_login")
                .p("user", l.user).p("service", net).p("msg", ""));
        after(r, r.client, ev(23, m.user, "MASTER").p("service", net).p("user", l.user)
                .p("signin", String.valueOf(l.signin)).p("valid", String.valueOf(valid)));
        if (l.signin && active == null && valid) {
            signIn(r, net, l.user, l.password, "NLN");
        } else if (!l.signin && active != null) {
            signOut(active);
        }
    }

    private void eaRemoveLogin(Req r) {
        Master m = master(r);
        String net = r.get("e_service").toUpperCase();
        Login l = m == null ? null : m.login(net, r.get("e_user"));
        if (l == null) {
            r.ko("NO_SUCH_LOGIN");
            return;
        }
        Session active = session(l);
        if (active != null) {
            signOut(active);
        }
        m.logins.remove(l);
        s.dirty = true;
        after(r, r.client, ev(24, m.user, "MASTER").p("status", "OK").p("operation", "remove_login")
                .p("user", l.user).p("service", net).p("msg", ""));
    }

    /**
     * Signs a network account in on this request's client: events 20 (session hash), 0, the groups
     * (13), the contacts (2) and the stored messages (18); its contacts see it come online.
     * Returns an error text, or null.
     */
    private String signIn(Req r, String net, String user, String password, String status) {
        if (!served(net)) {
            return "The stand-in does not serve " + net;
        }
        if (!validName(user)) {
            return "Invalid user name";
        }
        NetUser u = s.user(net, user);
        boolean isNew = u == null;
        if (isNew) {
            u = new NetUser();
            u.net = net;
            u.user = user;
            u.screen = user;
            s.users.put(u.key(), u);
        } else if (u.password.length() > 0 && !u.password.equals(password)) {
            return "Wrong password";
        }
        if (u.password.length() == 0) {
            u.password = password;
        }
        s.dirty = true;
        Client c = r.client;
        Session ss = u.session;
        if (ss != null && ss.client != c) {
            ss.client.push(ev(1, ss.pid, net).p("reason", "Signed in from another place"));
            drop(ss);
            ss = null;
        }
        if (ss == null) {
            ss = new Session();
            ss.hash = s.token(24);
            ss.user = u;
            ss.client = c;
            u.session = ss;
            s.sessions.put(ss.hash, ss);
            c.sessions.put(u.key(), ss);
        }
        ss.pid = user;
        u.status = status;
        after(r, c, ev(20, ss.pid, net).p("hash", ss.hash));
        after(r, c, ev(0, ss.pid, net).p("screen", name(u)));
        Map<String, String> contacts = contacts(u);
        Set<String> groups = new LinkedHashSet<String>();
        groups.add(State.DEFAULT_GROUP);
        groups.addAll(contacts.values());
        for (String g : groups) {
            after(r, c, ev(13, ss.pid, net).p("id", g).p("name", g));
        }
        for (Map.Entry<String, String> e : contacts.entrySet()) {
            after(r, c, contact(ss, null, s.users.get(e.getKey()), e.getKey(), e.getValue()));
        }
        for (Iterator<Offline> it = s.offline.iterator(); it.hasNext();) {
            Offline o = it.next();
            if (o.net.equals(net) && o.to.equals(u.key())) {
                after(r, c, ev(18, ss.pid, net).p("from", o.from).p("msg", o.msg).p("time", String.valueOf(o.time)));
                it.remove();
            }
        }
        broadcast(r, u, isNew ? null : "update");
        return null;
    }

    /** Ends a session without telling anyone. */
    private void drop(Session ss) {
        s.sessions.remove(ss.hash);
        if (ss.client.sessions.get(ss.user.key()) == ss) {
            ss.client.sessions.remove(ss.user.key());
        }
        if (ss.user.session == ss) {
            ss.user.session = null;
        }
        for (Room room : new ArrayList<Room>(s.rooms.values())) {
            if (room.members.contains(ss.user.key())) {
                leaveRoom(ss.user, room);
            }
        }
    }

    /** Signs a session out: its contacts see it go offline (FLN). */
    void signOut(Session ss) {
        drop(ss);
        broadcast(null, ss.user, "update");
    }

    /** Drops a client that has been gone too long; its undelivered messages are kept for later. */
    synchronized void expire(Client c) {
        for (Event e : c.pending) {
            if (e.code == 3 && e.params.get("room") == null) {
                Offline o = new Offline();
                o.net = e.net;
                o.to = State.key(e.net, e.pid);
                o.from = e.params.get("from");
                o.msg = e.params.get("msg");
                o.time = parseLong(e.params.get("time"));
                s.offline.add(o);
                s.dirty = true;
            }
        }
        c.pending.clear();
        for (Session ss : new ArrayList<Session>(c.sessions.values())) {
            signOut(ss);
        }
        if (c.master != null && c.master.client == c) {
            c.master.client = null;
        }
        s.clients.remove(c.id);
        s.saveIfDirty();
    }

    /** Called when a socket closes: an empty client goes at once, others wait to be recovered. */
    synchronized void disconnected(Gateway.SocketConn conn) {
        Client c = conn.client;
        if (c.conn == conn) {
            c.conn = null;
            c.lastSeen = System.currentTimeMillis();
            if (c.sessions.isEmpty() && c.master == null) {
                s.clients.remove(c.id);
            }
        }
    }

    /** Clients not seen for the given time are signed out. */
    synchronized void expireIdle(long maxIdle) {
        long now = System.currentTimeMillis();
        for (Client c : new ArrayList<Client>(s.clients.values())) {
            if ((c.http || c.conn == null) && now - c.lastSeen > maxIdle) {
                expire(c);
            }
        }
    }

    // ---- contacts and presence ----

    /** A user's contact list: the other users of the network, less those removed, plus those added. */
    private Map<String, String> contacts(NetUser u) {
        Map<String, String> out = new LinkedHashMap<String, String>();
        for (NetUser v : s.users.values()) {
            if (v != u && v.net.equals(u.net) && !u.removed.contains(v.key())) {
                String g = u.added.get(v.key());
                out.put(v.key(), g == null ? State.DEFAULT_GROUP : g);
            }
        }
        out.putAll(u.added);
        return out;
    }

    /** Whether v has the user with key k as a contact. */
    private boolean has(NetUser v, String k) {
        if (v.added.containsKey(k)) {
            return true;
        }
        NetUser u = s.users.get(k);
        return u != null && u != v && u.net.equals(v.net) && !v.removed.contains(k);
    }

    private static String visible(NetUser v, NetUser viewer) {
        if (v == null || v.session == null || "HDN".equals(v.status) || v.blocked.contains(viewer.key())) {
            return "FLN";
        }
        return v.status;
    }

    /** Event 2 telling session "to" about contact v (whose key is k; v is null if never signed in). */
    private Event contact(Session to, String action, NetUser v, String k, String group) {
        NetUser u = to.user;
        String user = v != null ? v.user : k.substring(k.indexOf('/') + 1);
        String status = visible(v, u);
        Event e = ev(2, to.pid, u.net).p("action", action).p("user", user).p("screen", v != null ? name(v) : user)
                .p("status", status).p("blocked", String.valueOf(u.blocked.contains(k)));
        if (v != null && !status.equals("FLN") && v.cs.length() > 0) {
            e.p("cs", v.cs);
        }
        if (v != null && v.dp != null) {
            e.p("dp", v.dp);
        }
        return e.p("group", group);
    }

    /**
     * Tells every signed-in user who has u as a contact about u (action null = a new contact); with
     * a request, behind the events it queued, so a client learns of a contact before its updates.
     */
    private void broadcast(Req r, NetUser u, String action) {
        for (NetUser v : s.users.values()) {
            if (v.session != null && v != u && v.net.equals(u.net) && has(v, u.key())) {
                String group = null;
                if (action == null) {
                    group = v.added.get(u.key());
                    group = group == null ? State.DEFAULT_GROUP : group;
                }
                Event e = contact(v.session, action, u, u.key(), group);
                if (r != null) {
                    after(r, v.session.client, e);
                } else {
                    v.session.client.push(e);
                }
            }
        }
    }

    /** The account itself hears of its own status and name, as a contact update about its own user. */
    private void echo(Req r, Session ss) {
        after(r, ss.client, contact(ss, "update", ss.user, ss.user.key(), null).p("status", ss.user.status));
    }

    private void status(Req r) {
        List<Session> targets = new ArrayList<Session>();
        if ("MASTER".equals(r.get("e_network"))) {
            targets.addAll(masterClient(r).sessions.values());
        } else {
            Session ss = session(r);
            if (ss == null) {
                r.ko("NOT_SIGNED_IN");
                return;
            }
            targets.add(ss);
        }
        for (Session ss : targets) {
            ss.user.status = status(r.get("e_status"));
            if (r.p.containsKey("e_message")) {
                ss.user.cs = r.get("e_message");
            }
            s.dirty = true;
            broadcast(r, ss.user, "update");
            echo(r, ss);
        }
    }

    private void addContact(Req r, Session ss) {
        NetUser u = ss.user;
        String user = r.get("e_user");
        String group = r.get("e_group").length() > 0 ? r.get("e_group") : State.DEFAULT_GROUP;
        if (!validName(user)) {
            r.ko("Invalid user name");
            return;
        }
        if (user.equalsIgnoreCase(u.user)) {
            r.ko("You cannot add yourself");
            return;
        }
        String k = State.key(u.net, user);
        u.added.put(k, group);
        u.removed.remove(k);
        s.dirty = true;
        NetUser v = s.users.get(k);
        after(r, ss.client, ev(13, ss.pid, u.net).p("id", group).p("name", group));
        after(r, ss.client, contact(ss, null, v, k, group));
        if (v != null && v.session != null && !v.added.containsKey(u.key()) && !v.blocked.contains(u.key())) {
            v.session.client.push(ev(2, v.session.pid, u.net).p("action", "new").p("user", u.user).p("screen", name(u)));
        }
    }

    private void acceptContact(Req r, Session ss) {
        NetUser u = ss.user;
        String k = State.key(u.net, r.get("e_user"));
        NetUser v = s.users.get(k);
        if ("true".equals(r.get("e_add"))) {
            String group = u.added.get(k);
            group = group == null ? State.DEFAULT_GROUP : group;
            u.added.put(k, group);
            u.removed.remove(k);
            u.blocked.remove(k);
            after(r, ss.client, contact(ss, null, v, k, group));
            after(r, ss.client, contact(ss, "update", v, k, null));
        }
        if ("true".equals(r.get("e_block"))) {
            u.blocked.add(k);
            after(r, ss.client, contact(ss, "update", v, k, null));
        }
        s.dirty = true;
        if (v != null && v.session != null && has(v, u.key())) {
            v.session.client.push(contact(v.session, "update", u, u.key(), null));
        }
    }

    // ---- messages and rooms ----

    private void message(NetUser from, String to, String msg) {
        String k = State.key(from.net, to);
        NetUser v = s.users.get(k);
        if (v != null && v.blocked.contains(from.key())) {
            return;
        }
        String time = String.valueOf(System.currentTimeMillis());
        if (v != null && v.session != null) {
            v.session.client.push(ev(3, v.session.pid, from.net).p("from", from.user).p("msg", msg).p("time", time));
        } else {
            Offline o = new Offline();
            o.net = from.net;
            o.to = k;
            o.from = from.user;
            o.msg = msg;
            o.time = Long.parseLong(time);
            s.offline.add(o);
            s.dirty = true;
        }
    }

    private Session online(String net, String user, NetUser from) {
        NetUser v = s.user(net, user);
        if (v == null || v.session == null || v.blocked.contains(from.key())) {
            return null;
        }
        return v.session;
    }

    private Room room(String net, String id) {
        return s.rooms.get(net + "/" + id);
    }

    /** Sends event code (with key=value when key is given) to the other members of the room. */
    private void toRoom(Req r, Session ss, int code, String key, String value) {
        NetUser u = ss.user;
        Room room = room(u.net, r.get("e_room"));
        if (room == null) {
            return;
        }
        for (String m : room.members) {
            NetUser v = s.users.get(m);
            if (v != null && v != u && v.session != null) {
                Event e = ev(code, v.session.pid, u.net).p("from", u.user).p("room", room.id);
                if (key != null) {
                    e.p(key, value);
                }
                if (code == 3) {
                    e.p("time", String.valueOf(System.currentTimeMillis()));
                }
                v.session.client.push(e);
            }
        }
    }

    private void invite(Req r, Session ss) {
        NetUser u = ss.user;
        String id = r.get("e_room").length() > 0 ? r.get("e_room") : s.nextId("room");
        Room room = room(u.net, id);
        if (room == null) {
            room = new Room();
            room.id = id;
            room.net = u.net;
            s.rooms.put(u.net + "/" + id, room);
        }
        room.members.add(u.key());
        String k = State.key(u.net, r.get("e_user"));
        room.invited.add(k);
        Session to = online(u.net, r.get("e_user"), u);
        if (to != null) {
            to.client.push(ev(17, to.pid, u.net).p("user", u.user).p("msg", r.get("e_message")).p("room", id));
        }
    }

    private void accept(Req r, Session ss) {
        NetUser u = ss.user;
        Room room = room(u.net, r.get("e_room"));
        if (room == null) {
            r.ko("NO_SUCH_ROOM");
            return;
        }
        room.invited.remove(u.key());
        for (String m : room.members) {
            NetUser v = s.users.get(m);
            if (v == null || v == u) {
                continue;
            }
            after(r, ss.client, ev(10, ss.pid, u.net).p("user", v.user).p("room", room.id).p("action", "joined"));
            if (v.session != null) {
                v.session.client.push(ev(10, v.session.pid, u.net).p("user", u.user).p("room", room.id)
                        .p("action", "joined"));
            }
        }
        room.members.add(u.key());
    }

    private void leaveRoom(NetUser u, Room room) {
        if (room == null || !room.members.remove(u.key())) {
            return;
        }
        for (String m : room.members) {
            NetUser v = s.users.get(m);
            if (v != null && v.session != null) {
                v.session.client.push(ev(10, v.session.pid, u.net).p("user", u.user).p("room", room.id)
                        .p("action", "left"));
            }
        }
        if (room.members.isEmpty()) {
            s.rooms.remove(room.net + "/" + room.id);
        }
    }

    // ---- pictures and files ----

    private void setPicture(Req r) {
        byte[] data = decode(r.get("e_data"));
        if (data.length == 0) {
            r.ko("NO_DATA");
            return;
        }
        String url = store(data, "picture.jpg");
        r.result.put("e_url", url);
        for (Session ss : masterClient(r).sessions.values()) {
            NetUser u = ss.user;
            u.dp = url;
            after(r, ss.client, ev(14, ss.pid, u.net).p("type", "3").p("user", u.user).p("file", url));
            for (NetUser v : s.users.values()) {
                if (v.session != null && v != u && v.net.equals(u.net) && has(v, u.key())) {
                    v.session.client.push(ev(14, v.session.pid, u.net).p("type", "3").p("user", u.user).p("file", url));
                }
            }
        }
    }

    private void sendFile(Req r) {
        String b64 = r.get("e_data");
        byte[] data = decode(b64);
        if (data.length == 0) {
            r.ko("NO_DATA");
            return;
        }
        String url = store(data, r.get("e_file"));
        r.result.put("e_url", url);
        String length = r.get("e_length");
        if (length.length() > 0 && parseLong(length) != b64.trim().length()) {
            r.ko("FILE_TRANSFER_SIZE_MISMATCH");
            return;
        }
        // the contact gets the file as a chat line "#file <url>", which the client shows with Download
        Session ss = session(r);
        if (ss != null) {
            message(ss.user, r.get("e_user"), "#file " + url);
        }
    }

    private void serveFile(Req r) {
        String url = r.get("e_url");
        StoredFile f = s.files.get(url.substring(url.lastIndexOf('/') + 1));
        if (f == null || !url.contains("/files/")) {
            r.ko("NOT_FOUND");
            return;
        }
        byte[] data = f.data;
        if (r.action().equals("proxy_convert")) {
            data = convert(data, (int) parseLong(r.get("e_width")), (int) parseLong(r.get("e_height")), r.get("e_format"));
        }
        r.block = data;
        r.result.put("e_length", String.valueOf(data.length));
    }

    /** Scales an image to fit the box and writes it in the asked format; the original on failure. */
    private static byte[] convert(byte[] data, int w, int h, String format) {
        try {
            BufferedImage in = ImageIO.read(new ByteArrayInputStream(data));
            if (in == null || w <= 0 || h <= 0) {
                return data;
            }
            double scale = Math.min(1.0, Math.min((double) w / in.getWidth(), (double) h / in.getHeight()));
            int tw = Math.max(1, (int) (in.getWidth() * scale));
            int th = Math.max(1, (int) (in.getHeight() * scale));
            boolean jpeg = format.toLowerCase().contains("jp");
            BufferedImage out = new BufferedImage(tw, th, jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = out.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage(in, 0, 0, tw, th, null);
            g.dispose();
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            if (!ImageIO.write(out, jpeg ? "jpg" : "png", bout)) {
                return data;
            }
            return bout.toByteArray();
        } catch (IOException e) {
            return data;
        } catch (RuntimeException e) {
            return data;
        }
    }

    private String store(byte[] data, String name) {
        StoredFile f = new StoredFile();
        f.data = data;
        String n = name.toLowerCase();
        f.type = n.endsWith(".png") ? "image/png" : n.endsWith(".gif") ? "image/gif"
                : n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream";
        String id = s.token(12);
        s.files.put(id, f);
        return "http://127.0.0.1:" + gw.getResourcePort() + "/files/" + id;
    }

    private static byte[] decode(String b64) {
        try {
            return Base64.getMimeDecoder().decode(b64.trim());
        } catch (IllegalArgumentException e) {
            return new byte[0];
        }
    }

    // ---- lifestream ----

    /** Pushes the newest posts of the user and its contacts to the session (event 27). */
    private void feed(Req r, Session ss) {
        NetUser u = ss.user;
        List<Post> all = new ArrayList<Post>(u.posts);
        for (String k : contacts(u).keySet()) {
            NetUser v = s.users.get(k);
            if (v != null && !v.blocked.contains(u.key())) {
                all.addAll(v.posts);
            }
        }
        Collections.sort(all, new Comparator<Post>() {
            public int compare(Post a, Post b) {
                return a.date < b.date ? 1 : a.date > b.date ? -1 : 0;
            }
        });
        int limit = u.limit > 0 ? u.limit : 10;
        for (int i = Math.min(limit, all.size()) - 1; i >= 0; i--) {
            after(r, ss.client, entry(ss, all.get(i)));
        }
    }

    /** Pushes a new or changed post to its owner and to the contacts who follow the lifestream. */
    private void publish(Post p) {
        NetUser o = p.owner;
        for (NetUser v : s.users.values()) {
            if (v.session != null && v.net.equals(o.net) && (v == o || v.lifestream && has(v, o.key())
                    && !o.blocked.contains(v.key()))) {
                v.session.client.push(entry(v.session, p));
            }
        }
    }

    /** Event 27: the post as an entry element, as IncomingMessageHandler.handleEntry reads it. */
    private Event entry(Session to, Post p) {
        NetUser viewer = to.user;
        boolean mine = p.owner == viewer;
        StringBuilder x = new StringBuilder("<entry>");
        tag(x, "id", p.id);
        tag(x, "date", String.valueOf(p.date));
        tag(x, "type", p.type);
        tag(x, "body", p.body);
        x.append("<from>");
        tag(x, "id", p.owner.user);
        tag(x, "name", name(p.owner));
        tag(x, "type", mine ? "me" : "user");
        x.append("</from>");
        tag(x, "likes_count", String.valueOf(p.likes.size()));
        tag(x, "user_likes", String.valueOf(p.likes.contains(viewer.key())));
        tag(x, "comments_count", String.valueOf(p.comments.size()));
        if (!p.comments.isEmpty()) {
            x.append("<comments>");
            for (String[] c : p.comments) {
                x.append("<comment>");
                tag(x, "date", c[2]);
                tag(x, "body", c[3]);
                x.append("<from>");
                tag(x, "id", c[0]);
                tag(x, "name", c[1]);
                if (c[0].equalsIgnoreCase(viewer.user)) {
                    tag(x, "type", "me");
                }
                x.append("</from></comment>");
            }
            x.append("</comments>");
        }
        if (p.link != null) {
            x.append("<link>");
            tag(x, "url", p.link);
            tag(x, "thumbnail", p.link);
            tag(x, "title", p.title);
            x.append("</link>");
        }
        x.append("</entry>");
        return ev(27, to.pid, viewer.net).p("type", "xml").p("content", x.toString()).p("from", mine ? null : p.owner.user);
    }

    /** Appends an element; empty values are left out (the client's parser gives them no text). */
    private static void tag(StringBuilder x, String name, String value) {
        if (value != null && value.length() > 0) {
            x.append('<').append(name).append('>').append(value.replace("<", "&lt;")).append("</").append(name)
                    .append('>');
        }
    }

    // ---- the ad stand-in ----

    private void banner(Req r) {
        String id = s.nextId("banner");
        r.result.put("e_banner_id", id);
        r.result.put("e_timeout", "60000");
        Master m = r.client.master;
        after(r, r.client, ev(35, m != null ? m.user : "", "MASTER").p("status", "success").p("type", "1")
                .p("banner_id", id).p("link", "http://127.0.0.1:" + gw.getResourcePort() + "/standin.html")
                .p("text", "Gateway stand-in: no ads are served"));
    }

    // ---- helpers ----

    private Event ev(int code, String pid, String net) {
        return new Event(code, s.now(), pid, net);
    }

    private static void after(Req r, Client c, Event e) {
        r.after.add(new Object[] {c, e});
    }

    private Session session(Req r) {
        Session ss = s.sessions.get(r.get("e_hash"));
        if (ss != null) {
            return ss;
        }
        for (Session x : masterClient(r).sessions.values()) {
            if (x.user.net.equalsIgnoreCase(r.get("e_network"))) {
                return x;
            }
        }
        return null;
    }

    private Session session(Login l) {
        NetUser u = s.user(l.service, l.user);
        return u == null ? null : u.session;
    }

    private Master master(Req r) {
        String hash = r.get("e_hash");
        if (hash.length() > 0) {
            for (Master m : s.masters.values()) {
                if (hash.equals(m.hash)) {
                    return m;
                }
            }
        }
        return r.client.master;
    }

    private Client masterClient(Req r) {
        Master m = master(r);
        return m != null && m.client != null ? m.client : r.client;
    }

    private static String name(NetUser u) {
        return u.screen != null && u.screen.length() > 0 ? u.screen : u.user;
    }

    private static String status(String code) {
        return code.length() == 0 ? "NLN" : code;
    }

    private static boolean served(String net) {
        return net.length() > 0 && ("," + NETWORKS + ",").contains("," + net.toUpperCase() + ",");
    }

    /** Names go into event headers raw, so only printable ASCII without ':', ';' and '%'. */
    static boolean validName(String s) {
        if (s.length() == 0 || s.length() > 100) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c <= ' ' || c > '~' || c == ':' || c == ';' || c == '%') {
                return false;
            }
        }
        return true;
    }

    static long parseLong(String s) {
        try {
            return s == null ? 0 : Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
