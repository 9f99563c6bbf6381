/*
 * Stand-in for the city's dispatch server, which can't be had here: a small HTTP server on this
 * machine that serves every city prefix's /driver/ pages in the form the app parses. Every answer
 * is built from the state it keeps, loaded from stubs/dispatch-data.txt and changed by what the
 * drivers do (log in, take and close orders, change settings) and by the dispatcher's calls below.
 */
package com.quanotec.driver.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DispatchServer {

    /** Titles and texts the app compares with, escaped as the app writes them. */
    public static final String ORDERS_TITLE = "\u0412\u044b\u0431op \u0437a\u043aa\u0437a";
    public static final String NO_ORDERS = "\u041de\u0442 c\u0432o\u0431o\u0434\u043d\u044bx \u0437a\u043aa\u0437o\u0432";
    public static final String GO_ON_LINE = "\u041d\u0443\u0436\u043do c\u0442a\u0442\u044c \u043da \u043b\u0438\u043d\u0438\u044e";

    public static class Order {
        public String id, cls, sectorNo, sectorFrom, streetFrom, sectorTo, streetTo, time, sum, discount,
                km, outKm, stayIn, stayOut, bonus, lat, lng, specOrder, specByCash, specOtkat, service, remark, phone;
    }

    public static class Driver {
        public String login, password, id, service, callsign, balance, message, lat, lng, speed;
        public boolean sound, night, online, taximeter, workType, overlay, autoPosition, fly;
        /** The order taken and its state: accepted, confirmed, placed, ontrip, cancelled. */
        public Order current;
        public String state;
    }

    private static class Session {
        Driver driver;
        Set<String> seenOrders;
    }

    private final HttpServer server;
    private final Map<String, Driver> drivers = new LinkedHashMap<>();
    /** The free and the pre-booked orders. */
    public final List<Order> orders = Collections.synchronizedList(new ArrayList<Order>());
    public final List<Order> previousOrders = Collections.synchronizedList(new ArrayList<Order>());
    private final Map<String, Session> sessions = new HashMap<>();
    private String[] tariff;
    private int refresh, fontSize;

    /** Every request as "page?query", in order. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** "login:order id" of every order taken. */
    public final List<String> takenOrders = Collections.synchronizedList(new ArrayList<String>());
    /** The fields of every closeorder.php post. */
    public final List<Map<String, String>> closedOrders = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private DispatchServer(int port, String data) throws IOException {
        load(data);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    private void load(String data) {
        for (String line : data.split("\n")) {
            if (line.trim().isEmpty() || line.startsWith("#")) continue;
            // Fields left off at the end of a record are empty.
            String[] f = Arrays.copyOf(line.trim().split("\\|", -1), 24);
            for (int i = 0; i < f.length; i++) {
                if (f[i] == null) f[i] = "";
            }
            switch (f[0]) {
                case "refresh":
                    refresh = Integer.parseInt(f[1]);
                    fontSize = Integer.parseInt(f[2]);
                    break;
                case "tariff":
                    tariff = f;
                    break;
                case "driver":
                    Driver d = new Driver();
                    d.login = f[1]; d.password = f[2]; d.id = f[3]; d.service = f[4]; d.callsign = f[5];
                    d.balance = f[6]; d.sound = f[7].equals("1"); d.night = f[8].equals("1"); d.online = f[9].equals("1");
                    d.taximeter = f[10].equals("1"); d.workType = f[11].equals("1"); d.overlay = f[12].equals("1"); d.message = f[13];
                    drivers.put(d.login, d);
                    break;
                case "order":
                case "previous":
                    Order o = new Order();
                    o.id = f[1]; o.cls = f[2]; o.sectorNo = f[3]; o.sectorFrom = f[4]; o.streetFrom = f[5]; o.sectorTo = f[6];
                    o.streetTo = f[7]; o.time = f[8]; o.sum = f[9]; o.discount = f[10]; o.km = f[11]; o.outKm = f[12];
                    o.stayIn = f[13]; o.stayOut = f[14]; o.bonus = f[15]; o.lat = f[16]; o.lng = f[17]; o.specOrder = f[18];
                    o.specByCash = f[19]; o.specOtkat = f[20]; o.service = f[21]; o.remark = f[22]; o.phone = f[23];
                    (f[0].equals("previous") ? previousOrders : orders).add(o);
                    break;
                default:
                    throw new IllegalArgumentException("unknown record: " + line);
            }
        }
    }

    /** Starts the stand-in on the port with the given data (the text of a dispatch-data file). */
    public static DispatchServer start(int port, String data) throws IOException {
        return new DispatchServer(port, data);
    }

    /** Starts the stand-in on the port with stubs/dispatch-data.txt. */
    public static DispatchServer start(int port) throws IOException {
        try (InputStream in = DispatchServer.class.getResourceAsStream("/dispatch-data.txt")) {
            return start(port, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized Driver driver(String login) {
        return drivers.get(login);
    }

    /** The dispatcher adds a record, a line in the form of the data file (a new order, say). */
    public synchronized void add(String record) {
        load(record);
    }

    /** The dispatcher cancels the driver's current order. */
    public synchronized void cancelOrder(String login) {
        drivers.get(login).state = "cancelled";
    }

    /** The dispatcher sends the driver a message, shown on the next page. */
    public synchronized void sendMessage(String login, String text) {
        drivers.get(login).message = text;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        String query = exchange.getRequestURI().getRawQuery();
        Map<String, String> params = parse(query);
        if (exchange.getRequestMethod().equals("POST")) {
            params.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        }
        requests.add(page + (query == null ? "" : "?" + query));

        String contentType = "text/html; charset=utf-8";
        String answer;
        Driver known = drivers.get(params.get("u"));
        boolean rightPassword = known != null && known.password.equals(params.get("p"));
        Session session = sessions.get(cookie(exchange.getRequestHeaders().getFirst("Cookie")));

        if (page.equals("login.php") && "1".equals(params.get("i"))) {
            contentType = "text/plain; charset=utf-8";
            answer = rightPassword ? "Authorized;" + known.id + ";" + known.service + ";" + known.callsign : loginForm();
        } else if (page.equals("login.php")) {
            if (rightPassword) {
                session = new Session();
                session.driver = known;
                String id = UUID.randomUUID().toString().replace("-", "");
                sessions.put(id, session);
                exchange.getResponseHeaders().add("Set-Cookie", "PHPSESSID=" + id + "; path=/");
                answer = index(session, false);
            } else {
                answer = loginForm();
            }
        } else if (page.equals("register.php")) {
            answer = "<html><head><meta charset=\"utf-8\"><title>Регистрация</title></head><body><h3>Регистрация водителя, г. "
                    + esc(params.get("city")) + "</h3><p>Обратитесь в диспетчерскую службу.</p></body></html>";
        } else if (session == null) {
            answer = loginForm();
        } else {
            answer = driverPage(session, page, params);
        }

        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", contentType);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String driverPage(Session session, String page, Map<String, String> params) {
        Driver d = session.driver;
        switch (page) {
            case "menu.php":
                return "<html><body>\n"
                        + link("./archive.php", "Архив") + link("./parking.php", "Стоянка") + link("./previous.php", "Предварительные")
                        + link("./balance.php", "Баланс") + link("./terminals.php", "Терминалы") + link("./info.php", "Информация")
                        + link("./settings.php", "Настройки") + (d.taximeter ? link("./taximeter.php", "taximeter") : "")
                        + link("./meter.php", "Таксометр") + link("./logout.php", "Выход") + "</body></html>";
            case "prevcount.php":
                return String.valueOf(previousOrders.size());
            case "previous.php":
                StringBuilder rows = new StringBuilder();
                for (Order o : previousOrders) {
                    rows.append("<div>").append(esc(o.time)).append(" ").append(esc(o.streetFrom)).append(" - ")
                            .append(esc(o.streetTo)).append(", ").append(esc(o.sum)).append(" грн</div>\n");
                }
                return page(d, "Предварительные заказы", false, rows.toString());
            case "autoposition.php":
                d.autoPosition = !params.containsKey("clear");
                if (d.autoPosition) {
                    d.lat = params.get("lat");
                    d.lng = params.get("long");
                    d.online = true;
                }
                return "ok";
            case "gpstracker.php":
                d.lat = params.get("hlat");
                d.lng = params.get("hlong");
                d.speed = params.get("speed");
                return "ok";
            case "settings.php":
                if (params.containsKey("enablesound")) d.sound = params.get("enablesound").equals("1");
                if (params.containsKey("nightmode")) d.night = params.get("nightmode").equals("1");
                return page(d, "Настройки", false, "<p>Звук: " + (d.sound ? "вкл." : "выкл.") + ", ночной режим: " + (d.night ? "вкл." : "выкл.") + "</p>\n"
                        + "<a href=\"./settings.php?enablesound=" + (d.sound ? 0 : 1) + "\">Звук</a>\n"
                        + "<a href=\"./settings.php?nightmode=" + (d.night ? 0 : 1) + "\">Ночной режим</a>\n"
                        + "<a href=\"./settings.php#OpenSoundSettings\">Настройки звука</a>\n"
                        + "<a href=\"./settings.php#OpenGpsSettings\">Настройки GPS</a>\n"
                        + "<a href=\"./settings.php#OpenDetailsSettings\">О приложении</a>\n"
                        + "<a href=\"./settings.php#InstallNavigator\">Установить навигатор</a>\n"
                        + "<a href=\"./index.php\">Заказы</a>\n");
            case "balance.php":
                return page(d, "Баланс", false, "<h3>Баланс: " + esc(d.balance) + " грн</h3>");
            case "position.php":
                d.online = true;
                return index(session, false);
            case "parking.php":
                d.online = false;
                return index(session, false);
            case "confpolet.php":
                d.fly = !d.fly;
                return index(session, false);
            case "clearmsg.php":
                d.message = "";
                return page(d, "Сообщение", false, "<p>Сообщение прочитано.</p><a href=\"./index.php\">Заказы</a>");
            case "confirm.php":
                Order o = find(params.get("order"));
                if (o == null) return index(session, false);
                return page(d, "Заказ", false, orderText(o) + "<a href=\"./accept.php?&order=" + o.id + "\">Взять заказ</a>\n"
                        + "<a href=\"./index.php\">Назад</a>");
            case "accept.php":
                Order taken = find(params.get("order"));
                if (taken != null && d.current == null) {
                    orders.remove(taken);
                    takenOrders.add(d.login + ":" + taken.id);
                    d.current = taken;
                    d.state = "accepted";
                }
                return index(session, false);
            case "confaccept.php":
                return advance(session, "accepted", "confirmed");
            case "place.php":
                return advance(session, "confirmed", "placed");
            case "meet.php":
                return advance(session, "placed", "ontrip");
            case "close.php":
                if ("cancelled".equals(d.state)) {
                    d.current = null;
                    d.state = null;
                }
                return index(session, false);
            case "complete.php":
                if (d.current == null) return index(session, false);
                return page(d, "Завершение заказа", false, orderText(d.current) + "<p>Рассчитайтесь с клиентом.</p>");
            case "closeorder.php":
                Map<String, String> closed = new LinkedHashMap<>(params);
                closedOrders.add(closed);
                if (d.current != null && d.current.id.equals(params.get("order"))) {
                    d.current = null;
                    d.state = null;
                }
                return index(session, false);
            case "index.php":
                return index(session, params.containsKey("showhidden"));
            default:
                return page(d, page, false, "<p>" + esc(page) + "</p><a href=\"./index.php\">Заказы</a>");
        }
    }

    private String advance(Session session, String from, String to) {
        if (from.equals(session.driver.state)) session.driver.state = to;
        return index(session, false);
    }

    /** The page index.php answers: a message, the current order, or the free orders. */
    private String index(Session session, boolean showHidden) {
        Driver d = session.driver;
        if (!d.message.isEmpty()) {
            return page(d, "Сообщение", true, "<p>" + esc(d.message) + "</p><a href=\"./clearmsg.php\">Прочитано</a>");
        }
        if (d.current != null) {
            return currentOrder(d);
        }
        StringBuilder body = new StringBuilder();
        if (d.workType) {
            body.append(link("./position.php", "Позиция"));
            if (d.autoPosition) body.append(link("./confpolet.php", "Полёт"));
        } else {
            body.append(d.online ? link("./parking.php", "Стоянка") : link("./position.php", "На позицию"));
            body.append(link("./confpolet.php", d.fly ? "Полёт: вкл." : "Полёт"));
        }
        Set<String> ids = new HashSet<>();
        if (!d.online) {
            body.append("<div><a class=\"red\" href=\"./position.php\">").append(GO_ON_LINE).append("</a></div>\n");
        } else if (orders.isEmpty()) {
            body.append("<div><a class=\"normal\" href=\"./index.php\">").append(NO_ORDERS).append("</a></div>\n");
        } else {
            for (Order o : orders) {
                ids.add(o.id);
                body.append("<div><a class=\"").append(o.cls).append("\"")
                        .append(data("service", o.service)).append(data("sectorfrom", o.sectorFrom)).append(data("streetfrom", o.streetFrom))
                        .append(data("sectorto", o.sectorTo)).append(data("streetto", o.streetTo)).append(data("executetime", o.time))
                        .append(data("isprevious", "0")).append(data("ordersumm", o.sum)).append(data("discount", o.discount))
                        .append(data("distance", String.valueOf(Float.parseFloat(o.km) + Float.parseFloat(o.outKm))))
                        .append(data("isspecorder", o.specOrder)).append(data("specworkbynal", o.specByCash))
                        .append(data("specotkat", o.specOtkat)).append(data("orderremark", o.remark))
                        .append(data("latfrom", o.lat)).append(data("lngfrom", o.lng))
                        .append(" href=\"./confirm.php?order=").append(o.id).append("&sector=").append(o.sectorNo).append("\">")
                        .append("<font color=\"").append(o.cls).append("\">").append(orderText(o)).append("</font></a></div>\n");
            }
        }
        // The bell rings when orders appeared since this session's last order page.
        if (session.seenOrders != null && !session.seenOrders.containsAll(ids)) {
            body.append("<bgsound src=\"neworder.wav\">\n");
        }
        session.seenOrders = ids;
        return page(d, ORDERS_TITLE, true, body.toString());
    }

    private String currentOrder(Driver d) {
        Order o = d.current;
        StringBuilder body = new StringBuilder("<h3>Текущий заказ</h3>\n").append(orderText(o))
                .append("<a href=\"./makecall.php?phone=").append(o.phone).append("\">Позвонить клиенту</a>\n")
                .append("<a href=\"./index.php#OpenNavigator:").append(o.lat).append(",").append(o.lng).append("\">Навигатор</a>\n");
        switch (d.state) {
            case "accepted":
                body.append("<a href=\"./confaccept.php\">Подтвердить заказ</a>\n");
                break;
            case "confirmed":
                body.append("<bgsound src=\"viprinali.wav\">\n<a href=\"./place.php\">Я на месте</a>\n");
                break;
            case "placed":
                body.append("<bgsound src=\"vinameste.wav\">\n<a href=\"./meet.php\">Клиент в машине</a>\n");
                break;
            case "ontrip":
                body.append("<bgsound src=\"vivputi.wav\">\n<a href=\"./complete.php#ShowTaximeterTotal;").append(totals(o))
                        .append("\">Завершить заказ</a>\n");
                break;
            default:
                body.append("<p>Заказ аннулирован диспетчером.</p>\n<a href=\"./close.php\">Закрыть</a>\n");
        }
        return page(d, "Текущий заказ", true, body.toString());
    }

    /** The 20 fields of #ShowTaximeterTotal, in the order showTaximeterTotalWindow takes them. */
    private String totals(Order o) {
        List<String> f = new ArrayList<>();
        f.add(URLEncoder.encode(tariff[1], StandardCharsets.UTF_8));
        for (int i = 2; i <= 10; i++) f.add(tariff[i]);
        f.add(o.id);
        f.add(o.km);
        f.add(o.outKm);
        f.add(o.stayIn);
        f.add(o.stayOut);
        f.add(tariff[11]);
        f.add(o.sum);
        f.add(tariff[12]);
        f.add(tariff[13]);
        f.add(o.bonus);
        return String.join(";", f);
    }

    private String page(Driver d, String title, boolean refreshing, String body) {
        return "<html><head>\n<meta charset=\"utf-8\">\n<title>" + title + "</title>\n"
                + (refreshing ? "<meta http-equiv=\"refresh\" content=\"" + refresh + "; url=index.php\">\n" : "")
                + "<meta name=\"driverappworktype\" content=\"" + (d.workType ? 1 : 0) + "\">\n"
                + "<meta name=\"balance\" content=\"" + esc(d.balance) + " грн\">\n"
                + "<meta name=\"enablesound\" content=\"" + (d.sound ? 1 : 0) + "\">\n"
                + "<meta name=\"overlaybutton\" content=\"" + (d.overlay ? 1 : 0) + "\">\n"
                + "<meta name=\"taximetertariff\" content=\"" + esc(String.join(";", Arrays.copyOfRange(tariff, 1, 11))) + "\">\n"
                + "<style>\n" + (d.night ? "body{color:#aaaaaa;background-color:black;" : "body{color:black;background-color:white;")
                + "font-size: " + fontSize + "px;margin:0;}\n</style>\n</head><body>\n" + body + "</body></html>";
    }

    private static String orderText(Order o) {
        return "<p>" + esc(o.time) + " " + esc(o.streetFrom) + " - " + esc(o.streetTo) + ", " + esc(o.sum) + " грн</p>\n";
    }

    private Order find(String id) {
        for (Order o : orders) if (o.id.equals(id)) return o;
        return null;
    }

    private static String link(String href, String text) {
        return "<a class=\"interv\" href=\"" + href + "\">" + text + "</a>\n";
    }

    private static String data(String name, String value) {
        return " data-" + name + "=\"" + esc(value) + "\"";
    }

    private static String loginForm() {
        return "<html><head><meta charset=\"utf-8\"><title>Вход</title></head><body><form method=\"get\" action=\"login.php\">"
                + "<input name=\"username\"><input type=\"password\" name=\"password\"><input type=\"submit\" name=\"submit\" value=\"Войти\">"
                + "</form></body></html>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String cookie(String header) {
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv[0].equals("PHPSESSID") && kv.length == 2) return kv[1];
        }
        return null;
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new HashMap<>();
        if (query == null) return params;
        for (String part : query.split("&")) {
            if (part.isEmpty()) continue;
            String[] kv = part.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length == 2 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return params;
    }
}
