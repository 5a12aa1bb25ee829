/*
 * Stand-in for the app's REST backend, which can't be had here: a small working replacement that
 * keeps its data in memory, seeded at start from seed.json beside this file.
 *
 * Every call is a POST of a JSON body and answers JSON with an int "codigo". A body that is not
 * JSON, or lacks a field the call needs, answers 300; an empty or unknown token answers 304.
 * GET serves the PNGs under images/ and the home video page (video.html).
 *
 * profile_progress is the share of the profile fields in PROGRESS_FIELDS that are set, in whole
 * percent; max_amount is 0.25 dollars per percent point, so a full profile raises $25.00.
 *
 * Start: mvn -B -q exec:java@server (port from the system property adora.port, 8080 by default).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class AdoraServer implements HttpHandler {

    static final String[] PROGRESS_FIELDS = {"nombre", "apellido_paterno", "email", "phone", "phone_plan",
            "fecha_nacimiento", "age", "sexo", "photo_link", "zip_code", "gps_adv", "id_relationship_status",
            "id_education", "id_household_income", "id_ethnicity", "id_ocupation", "looking_work",
            "id_travel_often", "id_currently_donate", "id_children", "id_pets"};

    /** setProfile.php's request names and the profile names they are stored under. */
    static final String[][] PROFILE_NAMES = {{"nombre", "nombre"}, {"apellido_paterno", "apellido_paterno"},
            {"email", "email"}, {"sexo", "sexo"}, {"age", "age"}, {"fecha_nacimiento", "fecha_nacimiento"},
            {"phone", "phone"}, {"phone_plan", "phone_plan"}, {"zip_code", "zip_code"}, {"gps_adv", "gps_adv"},
            {"ethnicity", "id_ethnicity"}, {"relationship_status", "id_relationship_status"},
            {"education", "id_education"}, {"ocupation", "id_ocupation"}, {"looking_work", "looking_work"},
            {"household_income", "id_household_income"}, {"travel_often", "id_travel_often"},
            {"currently_donate", "id_currently_donate"}, {"children", "id_children"}, {"pets", "id_pets"},
            {"photo_link", "photo_link"}, {"wizard_status", "wizard_status"}};

    static final String[] TEXT_FIELDS = {"nombre", "apellido_paterno", "email", "sexo", "fecha_nacimiento",
            "phone", "phone_plan", "zip_code", "photo_link", "tipo"};

    /** A request that can't be answered: its codigo. */
    static class Refused extends Exception {
        final int codigo;

        Refused(int codigo) {
            this.codigo = codigo;
        }
    }

    private final File dir;
    private final JSONObject data;
    private final HttpServer http;
    private int nextProposalId = 1;

    private AdoraServer(File dir, int port) throws IOException, JSONException {
        this.dir = dir;
        this.data = new JSONObject(new String(Files.readAllBytes(new File(dir, "seed.json").toPath()), "UTF-8"));
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this);
        http.start();
    }

    /** Starts on 127.0.0.1; port 0 takes a free one. dir holds seed.json and images/. */
    public static AdoraServer start(int port, File dir) throws IOException, JSONException {
        return new AdoraServer(dir, port);
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(System.getProperty("adora.port", "8080"));
        AdoraServer server = start(port, new File(System.getProperty("adora.server.dir", "stubs/server")));
        System.out.println("Adora backend stand-in on " + server.baseUrl());
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** A copy of everything stored for the user with this token, or null. */
    public synchronized JSONObject user(String token) throws JSONException {
        JSONObject user = findUser(token);
        return user == null ? null : new JSONObject(user.toString());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                serveFile(exchange, path);
                return;
            }
            String body = readBody(exchange.getRequestBody());
            JSONObject answer;
            try {
                answer = answer(path, body);
            } catch (Refused refused) {
                answer = new JSONObject().put("codigo", refused.codigo);
                log(path, tokenOf(body), "refused " + refused.codigo);
            }
            send(exchange, 200, "application/json", answer.toString().getBytes("UTF-8"));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
        }
    }

    private synchronized JSONObject answer(String call, String body) throws Refused, JSONException {
        JSONObject request;
        try {
            request = new JSONObject(body);
        } catch (JSONException e) {
            throw new Refused(300);
        }
        String token = required(request, "token").toString();
        JSONObject user = findUser(token);
        if (user == null) {
            throw new Refused(304);
        }
        JSONObject profile = user.getJSONObject("profile");
        JSONObject answer = new JSONObject();

        if (call.equals("getProfile.php")) {
            answer.put("codigo", 201).put("profile", profileOut(profile));
            log(call, token, "read");
        } else if (call.equals("setProfile.php")) {
            StringBuilder changed = new StringBuilder();
            for (String[] names : PROFILE_NAMES) {
                if (request.has(names[0])) {
                    profile.put(names[1], stored(names[1], request.get(names[0])));
                    changed.append(names[1]).append('=').append(profile.get(names[1])).append(' ');
                }
            }
            answer.put("codigo", 202).put("user_data", progress(profile));
            log(call, token, changed.toString().trim());
        } else if (call.equals("getHomeInfo.php")) {
            required(request, "request");
            JSONObject userData = progress(profile);
            userData.put("video_id", data.getString("video_id"));
            userData.put("url", baseUrl() + "video.html?id=" + data.getString("video_id"));
            answer.put("codigo", 201).put("user_data", userData);
            log(call, token, "read");
        } else if (call.equals("getCategory.php")) {
            JSONArray categories = new JSONArray(data.getJSONArray("categories").toString());
            for (int i = 0; i < categories.length(); i++) {
                JSONArray list = categories.getJSONObject(i).getJSONArray("list");
                for (int j = 0; j < list.length(); j++) {
                    JSONObject sub = list.getJSONObject(j);
                    sub.put("selected", sub.getInt("id_sub_category") == user.optInt("category", -1));
                }
            }
            answer.put("codigo", 201).put("categorias", categories);
            log(call, token, "read");
        } else if (call.equals("setCategory.php")) {
            int selected = intField(request, "id_selected");
            user.put("category", selected == 0 ? JSONObject.NULL : selected);
            answer.put("codigo", 202);
            log(call, token, "category=" + selected + storeWizardStatus(request, profile));
        } else if (call.equals("proposeCategory.php")) {
            JSONArray proposed = arrayField(request, "proposed_categories");
            for (int i = 0; i < proposed.length(); i++) {
                String category = required(proposed.optJSONObject(i), "category").toString();
                user.getJSONArray("proposed_categories").put(category);
                log(call, token, "proposed category \"" + category + "\"");
            }
            answer.put("codigo", 202);
        } else if (call.equals("getInterests.php")) {
            required(request, "request");
            JSONArray interests = new JSONArray();
            JSONArray all = data.getJSONArray("interests");
            for (int i = 0; i < all.length(); i++) {
                JSONObject interest = new JSONObject(all.getJSONObject(i).toString());
                interest.put("selected", user.getJSONObject("interests")
                        .optBoolean(String.valueOf(interest.getInt("id_interest")), false));
                interests.put(interest);
            }
            JSONArray proposals = new JSONArray();
            JSONArray mine = user.getJSONArray("proposed_interests");
            for (int i = 0; i < mine.length(); i++) {
                JSONObject proposal = mine.getJSONObject(i);
                if (proposal.getBoolean("active")) {
                    proposals.put(new JSONObject().put("id_proposed_interest", proposal.getInt("id"))
                            .put("proposed_interest", proposal.getString("interest")));
                }
            }
            answer.put("codigo", 201).put("interests", interests).put("proposed_interests", proposals);
            log(call, token, "read");
        } else if (call.equals("setInterests.php")) {
            JSONArray interests = arrayField(request, "interests");
            StringBuilder changed = new StringBuilder();
            for (int i = 0; i < interests.length(); i++) {
                JSONObject interest = interests.optJSONObject(i);
                String id = String.valueOf(intField(interest, "id_interest"));
                boolean selected = interest != null && interest.optBoolean("selected", false);
                user.getJSONObject("interests").put(id, selected);
                changed.append(id).append('=').append(selected).append(' ');
            }
            answer.put("codigo", 202);
            log(call, token, "interests " + changed.toString().trim() + storeWizardStatus(request, profile));
        } else if (call.equals("proposeInterest.php")) {
            JSONArray proposed = arrayField(request, "proposed_interests");
            for (int i = 0; i < proposed.length(); i++) {
                String interest = required(proposed.optJSONObject(i), "interest").toString();
                int id = nextProposalId++;
                user.getJSONArray("proposed_interests")
                        .put(new JSONObject().put("id", id).put("interest", interest).put("active", true));
                log(call, token, "proposed interest " + id + " \"" + interest + "\"");
            }
            answer.put("codigo", 202);
        } else if (call.equals("InactiveproposeInterest.php")) {
            int id = intField(request, "id_proposed_interests");
            answer.put("codigo", 303);
            JSONArray mine = user.getJSONArray("proposed_interests");
            for (int i = 0; i < mine.length(); i++) {
                JSONObject proposal = mine.getJSONObject(i);
                if (proposal.getInt("id") == id && proposal.getBoolean("active")) {
                    proposal.put("active", false);
                    answer.put("codigo", 302);
                }
            }
            log(call, token, answer.getInt("codigo") == 302 ? "deactivated interest " + id : "no interest " + id);
        } else if (call.equals("getsponsor.php")) {
            JSONObject sponsor = nextSponsor(user);
            if (sponsor == null) {
                answer.put("codigo", 303);
                log(call, token, "no sponsor left");
            } else {
                JSONObject out = new JSONObject(sponsor.toString());
                out.put("url_image", baseUrl() + sponsor.getString("url_image"));
                answer.put("codigo", 201).put("sponsor", out);
                log(call, token, "sponsor " + sponsor.getInt("id_sponsor"));
            }
        } else if (call.equals("setSponsorUsuario")) {
            int id = intField(request, "id_sponsor");
            String status = required(request, "status").toString();
            if (findSponsor(id) == null || !(status.equals("like") || status.equals("unlike"))) {
                throw new Refused(300);
            }
            user.getJSONObject("answers").put(String.valueOf(id), status);
            answer.put("codigo", 202);
            log(call, token, "sponsor " + id + " " + status);
        } else if (call.equals("setLastGps.php")) {
            double latitude = doubleField(request, "latitude");
            double longitude = doubleField(request, "longitude");
            user.put("gps", new JSONObject().put("latitude", latitude).put("longitude", longitude));
            answer.put("codigo", 202);
            log(call, token, "gps " + latitude + "," + longitude);
        } else {
            throw new Refused(300);
        }
        return answer;
    }

    private JSONObject findUser(String token) throws JSONException {
        JSONArray users = data.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            if (!token.isEmpty() && users.getJSONObject(i).getString("token").equals(token)) {
                return users.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject findSponsor(int id) throws JSONException {
        JSONArray sponsors = data.getJSONArray("sponsors");
        for (int i = 0; i < sponsors.length(); i++) {
            if (sponsors.getJSONObject(i).getInt("id_sponsor") == id) {
                return sponsors.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject nextSponsor(JSONObject user) throws JSONException {
        JSONArray sponsors = data.getJSONArray("sponsors");
        for (int i = 0; i < sponsors.length(); i++) {
            JSONObject sponsor = sponsors.getJSONObject(i);
            if (sponsor.getInt("activo") == 1
                    && !user.getJSONObject("answers").has(String.valueOf(sponsor.getInt("id_sponsor")))) {
                return sponsor;
            }
        }
        return null;
    }

    /** The profile as getProfile.php answers it: photo links made whole, progress and amount added. */
    private JSONObject profileOut(JSONObject profile) throws JSONException {
        JSONObject out = new JSONObject(profile.toString());
        if (!profile.isNull("photo_link") && !profile.getString("photo_link").startsWith("http")) {
            out.put("photo_link", baseUrl() + profile.getString("photo_link"));
        }
        JSONObject progress = progress(profile);
        out.put("profile_progress", progress.get("profile_progress"));
        out.put("max_amount", progress.get("max_amount"));
        return out;
    }

    private static JSONObject progress(JSONObject profile) throws JSONException {
        int set = 0;
        for (String field : PROGRESS_FIELDS) {
            if (!profile.isNull(field)) {
                set++;
            }
        }
        int percent = Math.round(100f * set / PROGRESS_FIELDS.length);
        return new JSONObject().put("profile_progress", percent).put("max_amount", percent * 0.25);
    }

    /** Stores the optional wizard_status a step of the wizard sends; returns it for the log. */
    private static String storeWizardStatus(JSONObject request, JSONObject profile) throws Refused, JSONException {
        if (!request.has("wizard_status")) {
            return "";
        }
        profile.put("wizard_status", stored("wizard_status", request.get("wizard_status")));
        return " wizard_status=" + profile.get("wizard_status");
    }

    /** A sent value as stored: "" clears it; numbers stay numbers except in text fields. */
    private static Object stored(String field, Object value) throws Refused {
        if (value == JSONObject.NULL || value.toString().trim().isEmpty()) {
            return JSONObject.NULL;
        }
        for (String text : TEXT_FIELDS) {
            if (text.equals(field)) {
                return value.toString();
            }
        }
        try {
            return Integer.parseInt(value.toString().trim());
        } catch (NumberFormatException e) {
            throw new Refused(300);
        }
    }

    private static Object required(JSONObject request, String field) throws Refused {
        if (request == null || !request.has(field) || request.isNull(field)) {
            throw new Refused(300);
        }
        return request.opt(field);
    }

    private static int intField(JSONObject request, String field) throws Refused {
        try {
            return Integer.parseInt(required(request, field).toString().trim());
        } catch (NumberFormatException e) {
            throw new Refused(300);
        }
    }

    private static double doubleField(JSONObject request, String field) throws Refused {
        try {
            return Double.parseDouble(required(request, field).toString().trim());
        } catch (NumberFormatException e) {
            throw new Refused(300);
        }
    }

    private static JSONArray arrayField(JSONObject request, String field) throws Refused {
        Object value = required(request, field);
        if (!(value instanceof JSONArray)) {
            throw new Refused(300);
        }
        return (JSONArray) value;
    }

    private void serveFile(HttpExchange exchange, String path) throws IOException {
        if (path.equals("video.html")) {
            String id = exchange.getRequestURI().getQuery();
            String page = "<html><body style=\"background:#000;color:#fff\"><h1>Adora video</h1><p>"
                    + (id == null ? "" : id.replace("<", "&lt;")) + "</p></body></html>";
            send(exchange, 200, "text/html", page.getBytes("UTF-8"));
            return;
        }
        File file = new File(dir, path);
        if (path.startsWith("images/") && !path.contains("..") && file.isFile()) {
            send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes("UTF-8"));
        }
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            body.write(buffer, 0, read);
        }
        return body.toString("UTF-8");
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String tokenOf(String body) {
        try {
            return new JSONObject(body).optString("token", "(no token)");
        } catch (JSONException e) {
            return "(not JSON)";
        }
    }

    private static void log(String call, String token, String what) {
        System.out.println("[server] " + call + " " + token + ": " + what);
    }
}
