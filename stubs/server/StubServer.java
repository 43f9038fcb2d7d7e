// Stand-in of the app's carrier server (every call the app makes), for tests
// and local runs. https on 127.0.0.1:225 for the host names in stubs/server/hosts; state is loaded from
// stubs/server/data.json and kept in memory. Run: java -cp <dir>:<org.json jar> StubServer <keystore.p12> <password>
import org.json.JSONArray;
import org.json.JSONObject;

import javax.net.ssl.*;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyStore;
import java.time.*;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.concurrent.*;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StubServer {
    static final String[] STEPS = {"Confirmed", "AtOrigin", "PickedUp", "AtDestination", "Delivered"};
    static final String[] STEP_DATA = {"BOL", "POD", "OriginalPieces", "OriginalWeight", "ConfirmedPieces", "ConfirmedWeight"};
    static final String[] DETAIL = {"OrderID", "Distance", "OriginName", "OriginAddress", "OriginCity", "OriginState",
            "OriginZip", "PickupBy", "OriginTimeZone", "Pieces", "Weight", "ParcelLength", "ParcelWidth", "ParcelHeight",
            "DestName", "DestAddress", "DestCity", "DestState", "DestZip", "DeliverBy", "DestTimeZone", "DestComments", "OriginComments"};
    static final String[] BID_DETAIL = {"VerbalStatus", "VerbalMiles", "MilesOut", "Dispatcher", "Origin", "ETAPickup", "Pieces",
            "Weight", "DIMS", "CustomerRequests", "Vehicle", "Stackable", "Hazardous", "DockHigh", "Destination", "ETADelivery", "Status", "Effective"};
    static final String[] VEHICLE = {"VehicleType", "Year", "Make", "Model", "Length", "Width", "Height", "Payload", "Team"};
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"),
            BIDTIME = DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.US);
    static JSONObject data;
    static final JSONObject rec = new JSONObject();

    record Resp(int code, Object body) {}

    public static void main(String[] args) throws Exception {
        data = new JSONObject(Files.readString(Path.of(args.length > 2 ? args[2] : "stubs/server/data.json")));
        for (String k : List.of("locations", "gpsOff", "feedback", "tokens", "logouts", "messages", "uploads")) rec.put(k, new JSONArray());
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(args[0])) { ks.load(in, args[1].toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, args[1].toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        ServerSocket ss = ctx.getServerSocketFactory().createServerSocket(225, 50, InetAddress.getByName("127.0.0.1"));
        ExecutorService pool = Executors.newFixedThreadPool(8);
        System.out.println("ready");
        System.out.flush();
        while (true) {
            Socket s = ss.accept();
            pool.execute(() -> serve(s));
        }
    }

    // ---- HTTP/1.1 over the TLS socket: one request per connection, Content-Length bodies only ----
    static void serve(Socket s) {
        try (s) {
            s.setSoTimeout(20000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            String[] req = line(in).split(" ");
            int len = 0;
            for (String h; !(h = line(in)).isEmpty(); ) {
                int c = h.indexOf(':');
                if (c > 0 && h.substring(0, c).trim().equalsIgnoreCase("Content-Length")) len = Integer.parseInt(h.substring(c + 1).trim());
            }
            String body = new String(in.readNBytes(len), UTF_8);
            Resp r;
            try {
                r = handle(req[0], req[1], body);
            } catch (Exception e) {
                e.printStackTrace();
                r = new Resp(400, new JSONObject().put("Success", false).put("Message", String.valueOf(e)));
            }
            byte[] out = r.body().toString().getBytes(UTF_8);
            String reason = switch (r.code()) { case 200 -> "OK"; case 404 -> "Not Found"; case 409 -> "Conflict"; default -> "Bad Request"; };
            OutputStream os = s.getOutputStream();
            os.write(("HTTP/1.1 " + r.code() + " " + reason + "\r\nContent-Type: application/json; charset=utf-8\r\nContent-Length: "
                    + out.length + "\r\nConnection: close\r\n\r\n").getBytes(UTF_8));
            os.write(out);
            os.flush();
        } catch (EOFException | SocketTimeoutException ignored) {
        } catch (Exception e) {
            System.err.println("StubServer: " + e);
        }
    }

    static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c < 0) throw new EOFException();
            if (c != '\r') b.write(c);
        }
        return b.toString(UTF_8);
    }

    // ---- routes ----
    static synchronized Resp handle(String method, String target, String body) throws Exception {
        List<String> p = new ArrayList<>();
        for (String seg : target.split("\\?")[0].split("/")) if (!seg.isEmpty()) p.add(URLDecoder.decode(seg, UTF_8));
        String route = arg(p, 0), a1 = arg(p, 1), a2 = arg(p, 2), a3 = arg(p, 3);
        if (method.equals("GET")) return switch (route) {
            case "ExTrackingAuthentication" -> ok(auth(a1, a2));
            case "ExTrackingOrderList" -> ok(orderList(a1, false));
            case "ExTrackingOrderHistoryList" -> ok(orderList(a1, true));
            case "ExTrackingOrderDetail" -> obj(pick(order(a1, a2, "PKID"), (Object) DETAIL));
            case "OrderStatus" -> obj(pick(order(a1, a2, "OrderID"), STEPS, STEP_DATA));
            case "ExTrackingStatus" -> obj(sub(a1, "Status"));
            case "ExTrackingVehicle" -> obj(sub(a1, "Vehicle"));
            case "ExTrackingDriverPerformance" -> obj(performance(a1));
            case "ExTrackingDriverSettlementsList" -> ok(settlements(a1));
            case "ExTrackingDriverSettlement" -> ok(batchPart(a1, a2, "Orders"));
            case "ExTrackingDriverDeductions" -> ok(batchPart(a1, a2, "Deductions"));
            case "ExTrackingDriverSettlementNetPay" -> obj(netPay(a1, a2));
            case "ExTrackingDriverPlacement" -> ok(placement(p));
            case "ExTrackingCurrentBids" -> ok(bidList(a1, false));
            case "Bid" -> a1.equals("History") ? ok(bidList(a2, true)) : notFound();
            case "ExTrackingBidDetails" -> obj(bidDetails(a1, a2, a3));
            case "ExTrackingBidTransactions" -> ok(transactions(a1, a2, a3));
            case "MessagingFirebase" -> a1.equals("GetMessages") ? ok(messagesOf(a2)) : notFound();
            case "ChatImage" -> data.getJSONObject("images").has(a1) ? ok(new JSONObject().put("Image", data.getJSONObject("images").get(a1))) : notFound();
            case "Stub" -> a1.equals("State") ? ok(state()) : notFound();
            default -> notFound();
        };
        JSONObject b = body.isBlank() ? new JSONObject() : new JSONObject(body);
        return switch (String.join("/", p)) {
            case "ExTrackingLocation" -> record("locations", b);
            case "ExTrackingDriverGPSOff" -> record("gpsOff", b);
            case "ExTrackingFeedback" -> record("feedback", b);
            case "ExTrackingDriverLogout" -> record("logouts", b);
            case "MessagingFirebase/NewToken" -> { record("tokens", b); yield ok(new JSONObject().put("Success", true).put("Token", b.optString("Token"))); }
            case "MessagingFirebase/Direct" -> postMessage(b);
            case "OrderStatus" -> postOrderStep(b);
            case "ExTrackingFileUpload" -> postUpload(b);
            case "ExTrackingStatus" -> postStatus(b);
            case "ExTrackingVehicle" -> postVehicle(b);
            case "Bid/Driver/Status" -> postBidStatus(b);
            case "Bid/Transaction" -> postBidTransaction(b);
            default -> notFound();
        };
    }

    static boolean has(JSONObject b, String k) { return b.has(k) && !b.isNull(k); }
    static String arg(List<String> p, int i) { return i < p.size() ? p.get(i) : ""; }
    static Resp ok(Object body) { return new Resp(200, body); }
    static Resp notFound() { return new Resp(404, new JSONObject()); }
    static Resp obj(JSONObject o) { return o == null ? notFound() : ok(o); }
    static Resp success() { return ok(new JSONObject().put("Success", true)); }
    static Resp fail(int code, String msg) { return new Resp(code, new JSONObject().put("Success", false).put("Message", msg)); }
    static Resp record(String list, JSONObject b) { rec.getJSONArray(list).put(b.put("Received", ISO.format(LocalDateTime.now()))); return success(); }

    static List<JSONObject> all(String key) {
        List<JSONObject> l = new ArrayList<>();
        data.getJSONArray(key).forEach(o -> l.add((JSONObject) o));
        return l;
    }

    static JSONObject driver(String ex) { return all("drivers").stream().filter(d -> d.getString("ExTrackingId").equals(ex)).findFirst().orElse(null); }
    static JSONObject sub(String ex, String key) { JSONObject d = driver(ex); return d == null ? null : d.optJSONObject(key); }

    /** Copies the keys (and key arrays) asked for; a missing key or null value becomes JSON null. */
    static JSONObject pick(JSONObject src, Object... keys) {
        if (src == null) return null;
        JSONObject o = new JSONObject();
        for (Object k : keys) for (String key : k instanceof String[] a ? a : new String[]{(String) k}) o.put(key, src.opt(key) == null ? JSONObject.NULL : src.get(key));
        return o;
    }

    // ---- sign-in ----
    static JSONObject auth(String phone, String driverId) {
        String digits = phone.replaceAll("\\D", "");
        for (JSONObject d : all("drivers"))
            if (!digits.isEmpty() && d.getString("MobilePhone").replaceAll("\\D", "").equals(digits) && d.getString("DriverID").equalsIgnoreCase(driverId))
                return pick(d, "ExTrackingId", "Name", "DriverID", "Class", "AgentBid").put("Success", true);
        return new JSONObject().put("Success", false).put("ExTrackingId", "").put("Name", "");
    }

    // ---- orders: lists, detail, status steps, step post, BOL photo ----
    static JSONArray orderList(String ex, boolean history) {
        List<JSONObject> l = new ArrayList<>(all("orders").stream().filter(o -> o.getString("Driver").equals(ex) && history == !o.isNull("Delivered"))
                .sorted(Comparator.comparing((JSONObject o) -> o.getString("PickupBy"))).toList());
        if (history) Collections.reverse(l);
        JSONArray a = new JSONArray();
        for (JSONObject o : l) a.put(history ? pick(o, "OrderID", "PKID", "Confirmed", "PickupBy", "DeliverBy", "Delivered") : pick(o, "OrderID", "PKID", "Confirmed"));
        return a;
    }

    static JSONObject order(String ex, String id, String key) {
        return all("orders").stream().filter(o -> o.getString("Driver").equals(ex) && o.getString(key).equals(id)).findFirst().orElse(null);
    }

    static Resp postOrderStep(JSONObject b) {
        JSONObject o = order(b.optString("ExTrackingId"), b.optString("ID"), "OrderID");
        if (o == null) return fail(404, "No such order for this driver");
        for (String step : STEPS) if (has(b, step)) o.put(step, iso(b.optString(step)));
        for (String k : STEP_DATA) if (has(b, k)) o.put(k, b.get(k));
        return success();
    }

    static String iso(String deviceTime) {
        try {
            return ISO.format(LocalDateTime.parse(deviceTime, DateTimeFormatter.ofPattern("MM-dd-yyyy HH:mm:ss")));
        } catch (Exception e) {
            return ISO.format(LocalDateTime.now().withNano(0));
        }
    }

    static Resp postUpload(JSONObject b) {
        JSONObject o = all("orders").stream().filter(x -> x.getString("OrderID").equals(b.optString("OrderID"))
                && (!has(b, "pkid") || x.getString("PKID").equals(b.optString("pkid")))).findFirst().orElse(null);
        JSONObject d = o == null ? null : driver(o.getString("Driver"));
        if (d == null || (has(b, "DriverID") && !d.getString("DriverID").equals(b.optString("DriverID")))) return fail(404, "No such order");
        o.put("BolImage", b.optString("BolImage"));
        return record("uploads", b);
    }

    // ---- status, vehicle ----
    static Resp postStatus(JSONObject b) {
        JSONObject st = sub(b.optString("ExTrackingId"), "Status");
        if (st == null) return fail(404, "Unknown driver");
        if (has(b, "NextAvailable")) {
            try {
                st.put("NextAvailable", LocalDateTime.parse(b.optString("NextAvailable").trim(), DateTimeFormatter.ofPattern("M/d/yyyy H:m:s"))
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm")));
            } catch (Exception e) { /* unreadable date: keep the old one so the status answer stays parseable */ }
        }
        for (String k : List.of("NextCity", "NextState", "StatusNotes")) if (has(b, k)) st.put(k, b.optString(k));
        if (has(b, "Available")) st.put("Available", Integer.parseInt(b.optString("Available").trim()));
        if (has(b, "AvailableDMove")) st.put("AvailableDMove", List.of("1", "true").contains(b.optString("AvailableDMove").trim().toLowerCase()));
        return success();
    }

    static Resp postVehicle(JSONObject b) {
        JSONObject v = sub(b.optString("ExTrackingId"), "Vehicle");
        if (v == null) return fail(404, "Unknown driver");
        for (String k : VEHICLE) if (has(b, k)) v.put(k, k.equals("Team") ? b.getBoolean(k) : b.optString(k));
        return success();
    }

    // ---- performance: OnTime and lastdelivery worked out from the driver's delivered orders ----
    static JSONObject performance(String ex) {
        JSONObject base = sub(ex, "Performance");
        if (base == null) return null;
        JSONObject perf = new JSONObject(base.toString());
        List<JSONObject> done = all("orders").stream().filter(o -> o.getString("Driver").equals(ex) && !o.isNull("Delivered")).toList();
        if (!done.isEmpty()) {
            long onTime = done.stream().filter(o -> o.getString("Delivered").compareTo(o.getString("DeliverBy")) <= 0).count();
            perf.put("OnTime", Math.round(100.0 * onTime / done.size()) / 100.0);
            perf.put("lastdelivery", done.stream().map(o -> o.getString("Delivered")).max(String::compareTo).get());
        }
        return perf;
    }

    // ---- settlements ----
    static JSONObject batch(String ex, String id) {
        return all("settlements").stream().filter(s -> s.getString("Driver").equals(ex) && s.getString("BatchID").equals(id)).findFirst().orElse(null);
    }

    static JSONArray settlements(String ex) {
        JSONArray a = new JSONArray();
        for (JSONObject s : all("settlements")) if (s.getString("Driver").equals(ex)) a.put(pick(s, "BatchID", "BeginDate", "EndDate"));
        return a;
    }

    static JSONArray batchPart(String ex, String id, String key) { JSONObject s = batch(ex, id); return s == null ? new JSONArray() : s.getJSONArray(key); }

    static JSONObject netPay(String ex, String id) {
        JSONObject s = batch(ex, id);
        if (s == null) return null;
        double net = 0;
        for (Object o : s.getJSONArray("Orders")) net += ((JSONObject) o).getDouble("PayAmount");
        for (Object o : s.getJSONArray("Deductions")) net -= ((JSONObject) o).getDouble("Amount");
        return new JSONObject().put("BatchID", id).put("NetPay", Math.round(net * 100) / 100.0);
    }

    // ---- placement: origins within radius miles of lat/lon, dated within [from, to] ----
    static JSONArray placement(List<String> p) {
        double lat = Double.parseDouble(arg(p, 1)), lon = Double.parseDouble(arg(p, 2)), radius = Double.parseDouble(arg(p, 5));
        DateTimeFormatter f = DateTimeFormatter.ofPattern("MMMM d,yyyy", Locale.US);
        LocalDate from = LocalDate.parse(arg(p, 3).trim(), f), to = LocalDate.parse(arg(p, 4).trim(), f);
        List<JSONObject> l = new ArrayList<>();
        for (JSONObject o : all("origins")) {
            LocalDate d = LocalDate.parse(o.getString("Date"));
            double miles = miles(lat, lon, o.getDouble("Lat"), o.getDouble("Lon"));
            if (miles <= radius && !d.isBefore(from) && !d.isAfter(to))
                l.add(pick(o, "Origin", "OriginName", "OriginCount", "Lat", "Lon", "Date").put("MilesAway", Math.round(miles * 10) / 10.0));
        }
        l.sort(Comparator.comparingDouble(o -> o.getDouble("MilesAway")));
        return new JSONArray(l);
    }

    static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 3958.8 * Math.asin(Math.sqrt(h));
    }

    // ---- bids: current, history, details, transactions, remove/re-add, place/remove a bid ----
    // A user bids for himself, an agent (class 999) also for the drivers listed in his "Drivers".
    static List<String> subjects(String ex) {
        JSONObject d = driver(ex);
        List<String> l = new ArrayList<>();
        if (d == null) return l;
        l.add(ex);
        JSONArray ds = d.optJSONArray("Drivers");
        if (ds != null) ds.forEach(x -> l.add((String) x));
        return l;
    }

    static JSONObject bid(String id) { return all("bids").stream().filter(b -> b.getString("BidID").equals(id)).findFirst().orElse(null); }
    static boolean offered(JSONObject bid, String id) { return bid.getJSONArray("Offered").toList().contains(id); }
    static boolean removed(JSONObject bid, String ex) { return bid.getJSONArray("Removed").toList().contains(ex); }
    static boolean open(JSONObject bid) { return List.of("0", "3").contains(bid.getString("QuoteStatus")); }

    static String agentDriverName(String id) {
        boolean hasAgent = all("drivers").stream().anyMatch(d -> d.optJSONArray("Drivers") != null && d.getJSONArray("Drivers").toList().contains(id));
        return hasAgent && driver(id) != null ? driver(id).getString("Name") : "null";
    }

    static JSONArray bidList(String ex, boolean history) {
        JSONArray a = new JSONArray();
        for (JSONObject b : all("bids"))
            for (String sid : subjects(ex)) {
                if (!offered(b, sid) || history == (open(b) && !removed(b, ex))) continue;
                JSONObject row = pick(b, "Effective", "Dispatcher", "Status", "QuoteStatus", "BidID", "VerbalStatus", "Route", "VerbalMiles")
                        .put("ExTrackingId", sid).put("AgentDriverName", sid.equals(ex) ? "null" : agentDriverName(sid));
                if (history && removed(b, ex)) row.put("Status", "5");
                a.put(row);
            }
        return a;
    }

    /** The bid if ex (for himself, or as agent for the driver agentId) may see it, else null. */
    static JSONObject visibleBid(String ex, String bidId, String agentId) {
        String sid = agentId.isEmpty() ? ex : agentId;
        JSONObject b = bid(bidId);
        return b != null && subjects(ex).contains(sid) && offered(b, sid) ? b : null;
    }

    static JSONObject bidDetails(String ex, String bidId, String agentId) {
        JSONObject b = visibleBid(ex, bidId, agentId);
        return b == null ? null : pick(b, (Object) BID_DETAIL).put("QuoteID", b.getString("BidID"));
    }

    static JSONArray transactions(String ex, String bidId, String agentId) {
        JSONObject b = visibleBid(ex, bidId, agentId);
        List<JSONObject> rows = new ArrayList<>();
        if (b == null) return new JSONArray();
        for (Object t : b.getJSONArray("Transactions"))
            rows.add(new JSONObject(t.toString()).put("Distance", b.get("Distance")).put("Route", b.get("Route")).put("QuoteStatus", b.get("QuoteStatus"))
                    .put("Dispatcher", b.get("Dispatcher")).put("VerbalStatus", b.get("VerbalStatus")));
        rows.sort(Comparator.comparingDouble(r -> amount(r.getString("TotalBid")) == 0 ? Double.MAX_VALUE : amount(r.getString("TotalBid"))));
        return new JSONArray(rows);
    }

    static double amount(String s) {
        try { return Double.parseDouble(s.replaceAll("[$,\\s]", "")); } catch (Exception e) { return 0; }
    }

    static Resp postBidStatus(JSONObject b) {
        String ex = b.optString("ExTrackingId");
        JSONObject bid = bid(b.optString("QuoteID"));
        if (bid == null || subjects(ex).stream().noneMatch(s -> offered(bid, s))) return fail(404, "No such bid for this user");
        JSONArray rem = bid.getJSONArray("Removed");
        if (b.optString("Status").equals("5") && !removed(bid, ex)) rem.put(ex);
        if (b.optString("Status").equals("0")) for (int i = rem.length() - 1; i >= 0; i--) if (rem.getString(i).equals(ex)) rem.remove(i);
        return success();
    }

    static Resp postBidTransaction(JSONObject b) {
        String ex = b.optString("ExTrackingId");
        JSONObject bid = bid(b.optString("QuoteID"));
        if (bid == null || driver(ex) == null || !offered(bid, ex)) return fail(404, "No such bid for this user");
        if (!open(bid)) return fail(409, "Bid is closed");
        String now = BIDTIME.format(LocalDateTime.now());
        JSONObject row = null;
        for (Object t : bid.getJSONArray("Transactions")) if (((JSONObject) t).getString("ExTrackingId").equals(ex)) row = (JSONObject) t;
        if (row == null) {
            row = new JSONObject().put("ExTrackingId", ex).put("AgentDriverName", agentDriverName(ex)).put("Status", "1").put("Effective", now)
                    .put("UnderBid", false).put("UnderBidID", "").put("QuotedDateTime", now).put("Notes", "");
            bid.getJSONArray("Transactions").put(row);
        }
        for (String k : List.of("TotalBid", "PPMBid")) {
            String v = b.optString(k, "0");
            row.put(k, amount(v) == 0 ? "0.00" : v);
        }
        if (has(b, "Notes")) row.put("Notes", b.optString("Notes"));
        row.put("Updated", now);
        return success();
    }

    // ---- messages ----
    static Resp postMessage(JSONObject b) {
        JSONArray msgs = rec.getJSONArray("messages");
        b.put("ID", msgs.length() + 1).put("Date", BIDTIME.format(LocalDateTime.now()));
        if (b.optBoolean("IsImage") && !b.optString("Image").isEmpty()) {
            String name = "msg" + b.getInt("ID") + ".jpg";
            data.getJSONObject("images").put(name, b.getString("Image"));
            b.put("ImageUrl", "https://api.carrier.example:225/ChatImage/" + name);
        }
        msgs.put(b);
        return ok(new JSONObject().put("Success", true).put("ID", b.getInt("ID")));
    }

    static JSONArray messagesOf(String id) {
        JSONArray a = new JSONArray();
        for (Object o : rec.getJSONArray("messages")) {
            JSONObject m = (JSONObject) o;
            if (m.optString("FromExTrackingId").equals(id) || m.optString("MessageFrom").equals(id)) a.put(m);
        }
        return a;
    }

    // ---- debug: GET /Stub/State, what was recorded plus each order's steps ----
    static JSONObject state() {
        JSONObject s = new JSONObject(rec.toString()), orders = new JSONObject();
        for (JSONObject o : all("orders"))
            orders.put(o.getString("OrderID"), pick(o, STEPS, STEP_DATA, "Driver", "PKID")
                    .put("BolImage", o.has("BolImage")));
        return s.put("orders", orders);
    }
}
