/*
 * Stand-in for the messenger's gateway server, written from the client's own code (what it sends
 * and what it parses), not the real server. This file: the HTTP resource host (ResourceURL): the
 * language matrix and language files, emoticon packs, uploaded files and the ad stand-in page.
 */
package gatewaystub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

final class Resources {

    /** Languages the matrix may offer, by the two-letter name of their string file (/xx.txt). */
    private static final String[][] LANGUAGES = {
        {"en", "English", "en_US"}, {"de", "Deutsch", "de_DE"}, {"fr", "Francais", "fr_FR"},
        {"es", "Espanol", "es_ES"}, {"it", "Italiano", "it_IT"}, {"nl", "Nederlands", "nl_NL"},
        {"pt", "Portugues", "pt_BR"},
    };

    /** Used only when no /en.txt can be found: enough entries for the client's language test. */
    private static final String[] FALLBACK = {
        "%TXT_OK% = OK", "%TXT_CANCEL% = Cancel", "%TXT_BACK% = Back", "%TXT_EXIT% = Exit",
        "%TXT_MENU% = Menu", "%TXT_SELECT% = Select", "%TXT_YES% = Yes", "%TXT_NO% = No",
        "%TXT_ALERT% = Alert", "%TXT_ACCOUNT% = Account", "%TXT_DISCONNECTED% = Disconnected",
        "%TXT_WR_CRED% = Wrong user name or password", "%TXT_SWITCH_USER% = Switch user",
        "%TXT_SEND_FAILED% = Sending failed", "%TXT_REC_FAILED% = Receiving failed",
        "%TXT_INVITATION% = Invitation", "%TXT_JOIN_CONFERENCE% = Join the conference",
        "%TXT_SENTNUDGE% = sent you a nudge", "%TXT_JOINEDROOM% = joined the room",
        "%TXT_LEFTROOM% = left the room", "%TXT_NEW_USER% = New contact",
        "%TXT_USERREQUEST% = wants to add you", "%TXT_OCON% = Other contacts",
        "%TXT_T_NOTADDBUDDY% = Contact not added", "%TXT_INVALIDENTRY% = Invalid entry",
        "%TXT_LIFESTREAM_POSTED% = Posted", "%TXT_SEND_CANCEL% = Sending cancelled",
        "%TXT_T_OAUTH% = Sign-in", "%TXT_OAUTH_FAILED% = Sign-in failed",
        "%TXT_FBCONNECT_EXP_PERM% = Permission expired",
    };

    private final Dispatch dispatch;
    private final State state;
    private byte[] pack;
    private String packNetwork;

    Resources(State state, Dispatch dispatch) {
        this.state = state;
        this.dispatch = dispatch;
    }

    /** Returns {content type, body} for a GET path, or null for 404. */
    Object[] get(String path) throws IOException {
        if (path.startsWith("/languages/") && path.endsWith("/matrix.php")) {
            return text(matrix());
        }
        if (path.startsWith("/languages/") && path.endsWith(".txt")) {
            String name = path.substring(path.lastIndexOf('/') + 1);
            String lang = language(name.substring(0, Math.min(2, name.length())));
            return lang == null ? null : text(lang);
        }
        if (path.startsWith("/emos/") && path.length() > 6) {
            return new Object[] {"application/octet-stream", pack(path.substring(6))};
        }
        if (path.startsWith("/files/")) {
            synchronized (dispatch) {
                State.StoredFile f = state.files.get(path.substring(7));
                return f == null ? null : new Object[] {f.type, f.data};
            }
        }
        if (path.equals("/standin.html") || path.equals("/")) {
            return new Object[] {"text/html; charset=UTF-8", ("<html><head><title>Gateway stand-in</title></head>"
                    + "<body><p>This is the gateway stand-in of the messenger project: a small local replacement "
                    + "of the client's server. It serves no ads; this page is its banner link.</p></body></html>")
                    .getBytes("UTF-8")};
        }
        return null;
    }

    private static Object[] text(String s) throws IOException {
        return new Object[] {"text/plain; charset=UTF-8", s.getBytes("UTF-8")};
    }

    /**
     * The language list: after a **start** line, lines "Name = xx_YY". Only languages whose file
     * has the 25 %TXT entries the client's language test needs are offered.
     */
    private String matrix() throws IOException {
        StringBuilder sb = new StringBuilder("Languages served by the gateway stand-in\n**start**\n");
        for (String[] l : LANGUAGES) {
            String file = language(l[0]);
            if (file != null && file.split("\n%TXT", -1).length > 25) {
                sb.append(l[1]).append(" = ").append(l[2]).append('\n');
            }
        }
        return sb.toString();
    }

    /** A language file: after **start**, one "%TXT_KEY% = text" entry a line, built from /xx.txt. */
    private String language(String code) throws IOException {
        String src = strings(code);
        if (src == null && !code.equals("en")) {
            return null;
        }
        StringBuilder sb = new StringBuilder("**start**\n");
        if (src == null) {
            for (String line : FALLBACK) {
                sb.append(line).append('\n');
            }
        } else {
            for (String line : src.split("\r?\n")) {
                String t = line.trim();
                if (t.startsWith("%") && t.indexOf('=') > 0) {
                    sb.append(t).append('\n');
                }
            }
        }
        return sb.toString();
    }

    /** The project's own string file /xx.txt: from src/main/resources, else from the classpath. */
    static String strings(String code) throws IOException {
        InputStream in = null;
        File f = new File("src/main/resources/" + code + ".txt");
        if (f.isFile()) {
            in = new FileInputStream(f);
        } else {
            in = Resources.class.getResourceAsStream("/" + code + ".txt");
        }
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) {
                bout.write(buf, 0, n);
            }
            String s = new String(bout.toByteArray(), "UTF-8");
            return s.startsWith("\uFEFF") ? s.substring(1) : s;
        } finally {
            in.close();
        }
    }

    /**
     * An emoticon pack as EmoticonManager.loadPack reads it: UTF "ralneRexEmoticonPack", UTF
     * timestamp, int key count, int image count, key entries (UTF network or GENERAL, UTF key,
     * UTF image id), then images (UTF id, int size, bytes). The images are blank PNGs. The keys are
     * for the network the file is named after ("msnxtrapack.eep"), as the client's picker shows a
     * network's own keys.
     */
    synchronized byte[] pack(String file) throws IOException {
        String network = file.indexOf("xtrapack") > 0 ? file.substring(0, file.indexOf("xtrapack")) : "GENERAL";
        if (pack == null || !network.equals(packNetwork)) {
            packNetwork = network;
            Map<String, String> keys = new LinkedHashMap<String, String>();
            keys.put(":-)", "smile");
            keys.put(":)", "smile");
            keys.put(":-(", "sad");
            keys.put(":(", "sad");
            keys.put(";-)", "wink");
            keys.put(";)", "wink");
            keys.put(":-D", "grin");
            keys.put(":D", "grin");
            keys.put(":-P", "tongue");
            keys.put(":P", "tongue");
            keys.put(":-O", "surprised");
            keys.put("(y)", "thumbsup");
            keys.put("(n)", "thumbsdown");
            keys.put("<3", "heart");
            String[] ids = {"smile", "sad", "wink", "grin", "tongue", "surprised", "thumbsup", "thumbsdown", "heart"};
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bout);
            out.writeUTF("ralneRexEmoticonPack");
            out.writeUTF("20260101000000");
            out.writeInt(keys.size());
            out.writeInt(ids.length);
            for (Map.Entry<String, String> e : keys.entrySet()) {
                out.writeUTF(network);
                out.writeUTF(e.getKey());
                out.writeUTF("standin_" + e.getValue());
            }
            for (int i = 0; i < ids.length; i++) {
                byte[] png = png(16, 16, 0xFFE8E8E8 - i * 0x00080800);
                out.writeUTF("standin_" + ids[i]);
                out.writeInt(png.length);
                out.write(png);
            }
            out.flush();
            pack = bout.toByteArray();
        }
        return pack;
    }

    /** A plain one-colour PNG (ARGB colour), written without any imaging library. */
    static byte[] png(int w, int h, int argb) throws IOException {
        byte[] raw = new byte[h * (1 + w * 4)];
        for (int y = 0, i = 0; y < h; y++) {
            raw[i++] = 0;
            for (int x = 0; x < w; x++) {
                raw[i++] = (byte) (argb >> 16);
                raw[i++] = (byte) (argb >> 8);
                raw[i++] = (byte) argb;
                raw[i++] = (byte) (argb >>> 24);
            }
        }
        Deflater deflater = new Deflater();
        deflater.setInput(raw);
        deflater.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        while (!deflater.finished()) {
            z.write(buf, 0, deflater.deflate(buf));
        }
        deflater.end();
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bout);
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
        DataOutputStream hd = new DataOutputStream(ihdr);
        hd.writeInt(w);
        hd.writeInt(h);
        hd.write(new byte[] {8, 6, 0, 0, 0}); // 8 bits, RGBA, deflate, no filter, no interlace
        chunk(out, "IHDR", ihdr.toByteArray());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return bout.toByteArray();
    }

    private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes("ISO-8859-1");
        out.writeInt(data.length);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeInt((int) crc.getValue());
    }
}
