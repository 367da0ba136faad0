/*
 * Serves JSON under /api/ from a JDK HttpServer on 127.0.0.1. It binds port 0, so the port, and
 * with it url(), is known only after construction. The constructor loads four data files into
 * public fields, and tests may change these before requesting, because every answer is built from
 * them at request time. handle dispatches on the path after /api, and any JSONException or
 * RuntimeException, such as a missing time or limit parameter, becomes a 400. Program times and
 * played songs are recomputed from local midnight of the given or current time, so the answers
 * follow the clock.
 */
package com.allavio.radio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the station's API server, which can't be had here: a JDK HTTP server on 127.0.0.1
 * at a free port that computes its answers from the data files in stubs/server/data.
 */
public class StubServer {
    private static final Path DATA = Paths.get("stubs/server/data");

    public final JSONObject schedule;
    public final JSONObject posts;
    public final JSONObject ads;
    public final JSONArray playlist;
    /** Bodies POSTed to /device, in order of arrival. */
    public final List<JSONObject> devices = Collections.synchronizedList(new ArrayList<>());
    private final HttpServer server;

    public StubServer() throws IOException, JSONException {
        schedule = new JSONObject(read("schedule.json"));
        posts = new JSONObject(read("posts.json"));
        ads = new JSONObject(read("ads.json"));
        playlist = new JSONArray(read("playlist.json"));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** The address the app's Prt.PRT_SERVER is pointed at. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api";
    }

    public void stop() {
        server.stop(0);
    }

    private static String read(String name) throws IOException {
        return new String(Files.readAllBytes(DATA.resolve(name)), StandardCharsets.UTF_8);
    }

    private void handle(HttpExchange ex) throws IOException {
        URI uri = ex.getRequestURI();
        String path = uri.getPath().substring("/api".length());
        String query = uri.getQuery() == null ? "" : uri.getQuery();
        try {
            if (path.startsWith("/img/") && Files.isRegularFile(DATA.resolve("img").resolve(path.substring(5)))) {
                send(ex, 200, "image/png", Files.readAllBytes(DATA.resolve("img").resolve(path.substring(5))));
            } else if (path.equals("/program")) {
                json(ex, programs(Long.parseLong(param(query, "time"))));
            } else if (path.startsWith("/post/page/")) {
                json(ex, page(path.substring("/post/page/".length()), Integer.parseInt(param(query, "limit"))));
            } else if (path.startsWith("/post/")) {
                JSONObject post = post(path.substring("/post/".length()));
                if (post == null) {
                    send(ex, 404, "text/plain", "no such post".getBytes(StandardCharsets.UTF_8));
                } else {
                    json(ex, post);
                }
            } else if (path.equals("/ad/big")) {
                json(ex, adList("big", "image_big"));
            } else if (path.equals("/ad/banner")) {
                json(ex, adList(query.contains("page_home=true") ? "banner_home" : "banner_else", "image_banner"));
            } else if (path.equals("/realtime/OnAir997")) {
                JSONArray played = playedSongs();
                json(ex, played.length() > 0 ? played.getJSONObject(0) : new JSONObject());
            } else if (path.equals("/realtime/Onair997Prog")) {
                json(ex, new JSONObject().put("played_songs", playedSongs()));
            } else if (path.equals("/device") && ex.getRequestMethod().equals("POST")) {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                devices.add(body);
                json(ex, body);
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (JSONException | RuntimeException e) {
            send(ex, 400, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String param(String query, String name) {
        for (String pair : query.split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        throw new IllegalArgumentException("missing " + name);
    }

    private String image(String name) {
        return url() + "/img/" + name;
    }

    private static long dayStart(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** "HH:mm" of the day that begins at dayStart, in epoch ms. */
    private static long at(long dayStart, String hhmm) {
        String[] p = hhmm.split(":");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(dayStart);
        c.add(Calendar.MINUTE, Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]));
        return c.getTimeInMillis();
    }

    /** The programs of the local day that holds time, weekday or weekend, in time order. */
    private JSONArray programs(long time) throws JSONException {
        long start = dayStart(time);
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(start);
        int weekday = c.get(Calendar.DAY_OF_WEEK);
        boolean weekend = weekday == Calendar.SATURDAY || weekday == Calendar.SUNDAY;
        JSONArray day = schedule.getJSONArray(weekend ? "weekend" : "weekday");
        JSONArray out = new JSONArray();
        for (int i = 0; i < day.length(); i++) {
            JSONObject p = day.getJSONObject(i);
            out.put(new JSONObject()
                    .put("name", p.getString("name"))
                    .put("host", p.getString("host"))
                    .put("content", p.getString("content"))
                    .put("pic_small", image(p.getString("pic")))
                    .put("pic_big", image(p.getString("pic")))
                    .put("time_start", at(start, p.getString("start")))
                    .put("time_end", at(start, p.getString("end"))));
        }
        return out;
    }

    private JSONObject withCover(JSONObject post) throws JSONException {
        return new JSONObject(post.toString()).put("cover", image("post.png"));
    }

    /** A page's posts, newest first, at most limit. */
    private JSONArray page(String page, int limit) throws JSONException {
        JSONArray all = posts.optJSONArray(page);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; all != null && i < all.length(); i++) {
            list.add(withCover(all.getJSONObject(i)));
        }
        list.sort((a, b) -> b.optString("date").compareTo(a.optString("date")));
        return new JSONArray(list.subList(0, Math.min(limit, list.size())));
    }

    private JSONObject post(String id) throws JSONException {
        for (Iterator<String> pages = posts.keys(); pages.hasNext(); ) {
            JSONArray all = posts.getJSONArray(pages.next());
            for (int i = 0; i < all.length(); i++) {
                if (all.getJSONObject(i).getString("id").equals(id)) {
                    return withCover(all.getJSONObject(i));
                }
            }
        }
        return null;
    }

    private JSONArray adList(String kind, String imageField) throws JSONException {
        JSONArray all = ads.getJSONArray(kind);
        JSONArray out = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject ad = new JSONObject(all.getJSONObject(i).toString());
            ad.put(imageField, image((String) ad.remove("image")));
            out.put(ad);
        }
        return out;
    }

    private static int seconds(String hhmmss) {
        String[] p = hhmmss.split(":");
        return Integer.parseInt(p[0]) * 3600 + Integer.parseInt(p[1]) * 60 + Integer.parseInt(p[2]);
    }

    /** The playlist played in a loop from midnight: the songs started so far today, latest first. */
    private JSONArray playedSongs() throws JSONException {
        long now = System.currentTimeMillis();
        long start = dayStart(now);
        List<JSONObject> played = new ArrayList<>();
        for (int i = 0; start <= now && playlist.length() > 0; i++) {
            JSONObject song = new JSONObject(playlist.getJSONObject(i % playlist.length()).toString());
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(start);
            song.put("startime", String.format("%02d:%02d:%02d", c.get(Calendar.HOUR_OF_DAY),
                    c.get(Calendar.MINUTE), c.get(Calendar.SECOND)));
            played.add(0, song);
            start += seconds(song.getString("duration")) * 1000L;
        }
        return new JSONArray(played);
    }

    private static void json(HttpExchange ex, Object body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}
