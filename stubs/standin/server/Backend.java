/*
 * Stand-in for the app's back end (gpsfly0, the "<url>/<name>.action" calls): accounts of the
 * supervising offices, their units and leaders, tasks, passwords, contacts, section text, urge
 * messages and version info, kept in memory. The offices and the version info come from a data file.
 * The licence answer (getisvip) always refuses.
 */
package standin.server;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * The back end's actions. Each takes the request's parameters and returns the JSON answer.
 */
public class Backend {
    /** Data file keys: office.&lt;name&gt;=&lt;password&gt;, version, url, tips. */
    public static final String OFFICE_PREFIX = "office.";

    private static final String LEADER_SOURCE = " 新增批示";

    static class Account {
        final String name;
        String psw;
        String xingming1 = "", shouji1 = "", xingming2 = "", shouji2 = "", email = "";

        Account(String name, String psw) {
            this.name = name;
            this.psw = psw;
        }
    }

    static class Task {
        long id, jiaobanshijian, wanchengshixian, zuijingengxinshijian;
        String jiaobanfangshi = "", gongzuoyaoqiu = "", jinzhanqingkuang = "", zerendanwei = "",
                fenguanlingdao = "", qingkuangshuoming = "", duchacuoshi = "", lingdaopishi = "",
                zuijingengxinlaiyuan = "", duchadanwei = "", a2 = "", a3 = "0";
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<Long, Task> tasks = new TreeMap<>();
    private final Map<String, String[]> msgs = new LinkedHashMap<>();
    private final Map<String, List<Map<String, String>>> urges = new LinkedHashMap<>();
    private final String version, url, tips;
    private long nextId = 1;

    public Backend(Properties data) {
        for (String key : data.stringPropertyNames()) {
            if (!key.startsWith(OFFICE_PREFIX)) continue;
            String name = key.substring(OFFICE_PREFIX.length()).trim();
            if (name.isEmpty() || name.contains("_") || name.contains("~")) {
                System.err.println("stand-in: office name not allowed, skipped: " + name);
                continue;
            }
            accounts.put(name, new Account(name, data.getProperty(key).trim()));
        }
        version = data.getProperty("version", "").trim();
        url = data.getProperty("url", "").trim();
        tips = data.getProperty("tips", "").trim();
    }

    /** Reads the data file (UTF-8 properties); a missing file gives no offices and no version. */
    public static Backend load(Path file) throws IOException {
        Properties data = new Properties();
        if (Files.exists(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                data.load(r);
            }
        } else {
            System.err.println("stand-in: no data file " + file.toAbsolutePath());
        }
        return new Backend(data);
    }

    /** The answer to "&lt;action&gt;.action", or null for an action the back end does not have. */
    public synchronized String handle(String action, Map<String, String> p) {
        switch (action) {
            case "getisvip": return getisvip(p);
            case "login": return login(p);
            case "gettaskuser1": return gettaskuser1(p);
            case "addtask": return addtask(p);
            case "deltask": return deltask(p);
            case "getuser2list": return userlist(p, "_");
            case "getuserlingdaolist": return userlist(p, "~");
            case "link": return link(p);
            case "deleteuser2": return deleteuser2(p);
            case "changepsw": return changepsw(p);
            case "saveshouji": return saveshouji(p);
            case "getmsg": return getmsg(p);
            case "savemsg": return savemsg(p);
            case "sendcuibaomessage": return sendcuibaomessage(p);
            case "getversion": return getversion();
            default: return null;
        }
    }

    private static String get(Map<String, String> p, String name) {
        String v = p.get(name);
        return v == null ? "" : v;
    }

    private static String status(String s) {
        return new Json().put("status", s).toString();
    }

    // The licence answer: never paid ("v") nor special ("w").
    private String getisvip(Map<String, String> p) {
        return new Json().put("isvip", accounts.containsKey(get(p, "username")) ? "0" : "-1").toString();
    }

    private String login(Map<String, String> p) {
        String name = get(p, "userName");
        Account a = accounts.get(name);
        if (a == null || !a.psw.equals(get(p, "password"))) {
            return new Json().put("message", "0").toString();
        }
        // A leader whose name holds "*" sees only the tasks that name him as leader.
        boolean restricted = name.contains("~") && name.substring(name.indexOf('~')).contains("*");
        return new Json().put("message", restricted ? "f" : "1")
                .put("xingming1", a.xingming1).put("xingming2", a.xingming2)
                .put("shouji1", a.shouji1).put("shouji2", a.shouji2).put("email", a.email).toString();
    }

    private String gettaskuser1(Map<String, String> p) {
        String name = get(p, "user1name");
        List<String> list = new ArrayList<>();
        for (Task t : tasks.values()) {
            boolean mine;
            if (name.contains("_")) {
                // A unit: every task naming it among the units; the app asks without any "*".
                mine = false;
                for (String unit : t.zerendanwei.split(";")) {
                    if (unit.replace("*", "").equals(name)) mine = true;
                }
            } else {
                mine = t.duchadanwei.equals(name);
            }
            if (mine) list.add(toJson(t));
        }
        return new Json().put("size", list.size()).raw("tasklist", Json.array(list)).toString();
    }

    private static String toJson(Task t) {
        return new Json().put("id", t.id).put("jiaobanshijian", t.jiaobanshijian)
                .put("jiaobanfangshi", t.jiaobanfangshi).put("gongzuoyaoqiu", t.gongzuoyaoqiu)
                .put("wanchengshixian", t.wanchengshixian).put("jinzhanqingkuang", t.jinzhanqingkuang)
                .put("zerendanwei", t.zerendanwei).put("fenguanlingdao", t.fenguanlingdao)
                .put("qingkuangshuoming", t.qingkuangshuoming).put("duchacuoshi", t.duchacuoshi)
                .put("lingdaopishi", t.lingdaopishi).put("zuijingengxinshijian", t.zuijingengxinshijian)
                .put("zuijingengxinlaiyuan", t.zuijingengxinlaiyuan).put("duchadanwei", t.duchadanwei)
                .put("qingkuangshuoming0", t.a2).put("a3", t.a3).toString();
    }

    private String addtask(Map<String, String> p) {
        long now = System.currentTimeMillis();
        String source = get(p, "zuijingengxinlaiyuan");
        String progress = get(p, "dandujinzhan");
        boolean leader = source.endsWith(LEADER_SOURCE);
        boolean unit = !progress.isEmpty();
        long id;
        try {
            id = Long.parseLong(get(p, "id").trim());
        } catch (NumberFormatException e) {
            return status("0");
        }
        Task t;
        if (id == -1) {
            t = new Task();
            t.id = nextId++;
            t.jiaobanshijian = now;
            t.wanchengshixian = now;
            fill(t, p);
            t.lingdaopishi = "";
            if (leader) {
                addInstruction(t, source, get(p, "lingdaopishi"), now);
                t.a3 = isNumber(get(p, "a3")) ? get(p, "a3") : Long.toString(now);
            } else {
                t.a3 = Long.toString(now);
            }
            tasks.put(t.id, t);
        } else {
            t = tasks.get(id);
            if (t == null) return status("0");
            if (unit) {
                // "●unit→text§yyyy-MM-dd HH:mm", one report a line, waiting for the office's approval.
                String entry = progress + "§" + format("yyyy-MM-dd HH:mm", now);
                t.a2 = t.a2.isEmpty() ? entry : t.a2 + "\n" + entry;
            } else if (leader) {
                addInstruction(t, source, get(p, "lingdaopishi"), now);
            } else {
                fill(t, p);
                t.a3 = Long.toString(now);
            }
        }
        t.zuijingengxinshijian = now;
        t.zuijingengxinlaiyuan = source;
        return status("ok");
    }

    /** The office's form; the instruction log is only ever added to by leaders. */
    private static void fill(Task t, Map<String, String> p) {
        t.jiaobanshijian = time(get(p, "jiaobanshijian"), t.jiaobanshijian);
        t.wanchengshixian = time(get(p, "wanchengshixian"), t.wanchengshixian);
        t.jiaobanfangshi = get(p, "jiaobanfangshi");
        t.gongzuoyaoqiu = get(p, "gongzuoyaoqiu");
        t.jinzhanqingkuang = get(p, "jinzhanqingkuang");
        t.zerendanwei = get(p, "zerendanwei");
        t.fenguanlingdao = get(p, "fenguanlingdao");
        t.qingkuangshuoming = get(p, "qingkuangshuoming");
        t.duchacuoshi = get(p, "duchacuoshi");
        t.duchadanwei = get(p, "duchadanwei");
        t.a2 = get(p, "a2");
    }

    private static void addInstruction(Task t, String source, String words, long now) {
        if (words.trim().isEmpty()) return;
        String who = source.substring(0, source.length() - LEADER_SOURCE.length());
        String entry = who + "（" + format("yyyy-MM-dd HH:mm", now) + "）：" + words.trim();
        t.lingdaopishi = t.lingdaopishi.isEmpty() ? entry : t.lingdaopishi + "\n" + entry;
    }

    private static long time(String text, long otherwise) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(text.trim()).getTime();
        } catch (ParseException e) {
            return otherwise;
        }
    }

    private static String format(String pattern, long millis) {
        return new SimpleDateFormat(pattern).format(millis);
    }

    private static boolean isNumber(String s) {
        return s.matches("\\d{1,18}");
    }

    private String deltask(Map<String, String> p) {
        try {
            tasks.remove(Long.parseLong(get(p, "id").trim()));
        } catch (NumberFormatException e) {
            return status("0");
        }
        return status("ok");
    }

    /** Units ("office_x", mark "_") or leaders ("office~x", mark "~") of an office. */
    private String userlist(Map<String, String> p, String mark) {
        String prefix = get(p, "user1name") + mark;
        List<String> list = new ArrayList<>();
        for (Account a : accounts.values()) {
            if (!a.name.startsWith(prefix)) continue;
            list.add(new Json().put("name", a.name).put("psw", a.psw)
                    .put("xingming1", a.xingming1).put("shouji1", a.shouji1)
                    .put("xingming2", a.xingming2).put("shouji2", a.shouji2)
                    .put("email", a.email).toString());
        }
        return new Json().put("size", list.size()).raw("users", Json.array(list)).toString();
    }

    /** Makes a unit or leader account: message 1 made, 2 name taken, 0 not a unit or leader name. */
    private String link(Map<String, String> p) {
        String name = get(p, "userName");
        int mark = Math.max(name.indexOf('_'), name.indexOf('~'));
        String message;
        if (accounts.containsKey(name)) {
            message = "2";
        } else if (mark <= 0 || mark == name.length() - 1 || !accounts.containsKey(name.substring(0, mark))) {
            message = "0";
        } else {
            accounts.put(name, new Account(name, get(p, "password")));
            message = "1";
        }
        return new Json().put("message", message).toString();
    }

    private String deleteuser2(Map<String, String> p) {
        String name = get(p, "username2");
        if (name.contains("_") || name.contains("~")) accounts.remove(name);
        return status("ok");
    }

    private String changepsw(Map<String, String> p) {
        Account a = accounts.get(get(p, "username"));
        if (a == null || get(p, "psw").isEmpty()) return status("0");
        a.psw = get(p, "psw");
        return status("ok");
    }

    /** shouji is "xingming1♀shouji1♀xingming2♀shouji2♀email". */
    private String saveshouji(Map<String, String> p) {
        Account a = accounts.get(get(p, "uname"));
        if (a == null) return status("0");
        String[] f = Arrays.copyOf(get(p, "shouji").split("♀", -1), 5);
        a.xingming1 = f[0] == null ? "" : f[0];
        a.shouji1 = f[1] == null ? "" : f[1];
        a.xingming2 = f[2] == null ? "" : f[2];
        a.shouji2 = f[3] == null ? "" : f[3];
        a.email = f[4] == null ? "" : f[4];
        return status("ok");
    }

    /** Stored text with its time in ms; isnew when it is newer than the time the app saved. */
    private String getmsg(Map<String, String> p) {
        String[] saved = msgs.get(get(p, "username"));
        long known;
        try {
            known = Long.parseLong(get(p, "time").trim());
        } catch (NumberFormatException e) {
            known = -1;
        }
        if (saved == null || Long.parseLong(saved[1]) <= known) {
            return new Json().put("isnew", "false").toString();
        }
        return new Json().put("isnew", "true").put("savetext", saved[0]).put("savetime", saved[1]).toString();
    }

    private String savemsg(Map<String, String> p) {
        String key = get(p, "username");
        long now = System.currentTimeMillis();
        String[] old = msgs.get(key);
        if (old != null && Long.parseLong(old[1]) >= now) now = Long.parseLong(old[1]) + 1;
        msgs.put(key, new String[]{get(p, "text"), Long.toString(now)});
        return new Json().put("statu", "ok").toString();
    }

    /** Keeps the urge message for each receiving unit; no SMS or mail can go out from here. */
    private String sendcuibaomessage(Map<String, String> p) {
        for (String unit : get(p, "jieshoudanwei").split(";")) {
            if (unit.trim().isEmpty()) continue;
            Map<String, String> m = new LinkedHashMap<>(p);
            m.put("time", Long.toString(System.currentTimeMillis()));
            urges.computeIfAbsent(unit.trim(), k -> new ArrayList<>()).add(m);
        }
        return status("ok");
    }

    private String getversion() {
        return new Json().put("version", version).put("url", url).put("tips", tips).toString();
    }
}
