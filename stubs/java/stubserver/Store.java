// Stands in for the app's REST server (its data side): the state the stub server keeps in memory,
// seeded from stubserver/seed.json, and the rules that compute every answer from it.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

class Store {

    static class Value { int id; String name; }
    static class Characteristic { int id; String name; String type; List<Value> values; }
    static class Sport { int id; String name; List<Characteristic> characteristics; }
    static class Centre {
        int id; String name, phone, email, address, description, website, picture_path, banner_path;
        double latitude, longitude; List<Integer> sports;
    }
    static class City { String name; double latitude, longitude; }
    static class Seed { Characteristic level; List<Sport> sports; List<Centre> centres; }

    static class User {
        int id; String firstName, lastName, email, password, gender; int age;
        Double latitude, longitude;                     // null when the user has no location
        String registrationId, picture, banner; // picture and banner: stored file names
        int chat = 1, daily = 1, custom = 1;
        Map<Integer, Map<Integer, Integer>> values = new LinkedHashMap<>();   // active sport -> characteristic -> value
        Map<Integer, Map<Integer, Integer>> swipes = new LinkedHashMap<>();   // sport -> swiped user -> 1 like / 0 pass
        Set<Integer> favourites = new LinkedHashSet<>();                      // sport centre ids
    }
    static class Message { int id, from, to; String content; long sentAt; }
    static class Box { int id, sport, liker, liked; List<Message> messages = new ArrayList<>(); }

    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    final Seed seed;
    final List<City> cities = new ArrayList<>();   // the Places stand-in's city table
    final Map<Integer, User> users = new LinkedHashMap<>();
    final List<Box> boxes = new ArrayList<>();
    final Set<String> clientTokens = new HashSet<>();
    final Map<String, Integer> userTokens = new HashMap<>();
    final Map<String, byte[]> pictures = new HashMap<>(), banners = new HashMap<>();
    private int nextUser = 1, nextBox = 1, nextMessage = 1, nextFile = 1;
    private final SecureRandom random = new SecureRandom();

    Store() {
        try (Reader in = new InputStreamReader(Store.class.getResourceAsStream("/stubserver/seed.json"), StandardCharsets.UTF_8)) {
            seed = new Gson().fromJson(in, Seed.class);
        } catch (Exception e) {
            throw new IllegalStateException("stubserver/seed.json could not be read", e);
        }
        for (Sport s : seed.sports) s.characteristics.add(0, seed.level);
        try (BufferedReader in = new BufferedReader(new InputStreamReader(Store.class.getResourceAsStream("/places/cities.csv"), StandardCharsets.UTF_8))) {
            in.lines().skip(1).map(line -> line.split(",")).forEach(f -> {
                City c = new City();
                c.name = f[1];
                c.latitude = Double.parseDouble(f[2]);
                c.longitude = Double.parseDouble(f[3]);
                cities.add(c);
            });
        } catch (Exception e) {
            throw new IllegalStateException("places/cities.csv could not be read", e);
        }
    }

    // ---- look-ups -------------------------------------------------------------------------

    String newToken() { return Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong()); }

    User byEmail(String email) {
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    User user(int id) { User u = users.get(id); if (u == null) throw new Failure(404, "Utilisateur inconnu"); return u; }

    Sport sport(int id) {
        for (Sport s : seed.sports) if (s.id == id) return s;
        throw new Failure(404, "Sport inconnu");
    }

    Centre centre(int id) {
        for (Centre c : seed.centres) if (c.id == id) return c;
        throw new Failure(404, "Centre inconnu");
    }

    Box box(User me, int id) {
        for (Box b : boxes) if (b.id == id && (b.liker == me.id || b.liked == me.id)) return b;
        throw new Failure(404, "Partenaire inconnu");
    }

    Box box(int a, int b, int sport) {
        for (Box x : boxes)
            if (x.sport == sport && ((x.liker == a && x.liked == b) || (x.liker == b && x.liked == a))) return x;
        return null;
    }

    static double km(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The city of the Places table nearest to the user's location, if one lies within 50 km. */
    City city(User u) {
        City best = null;
        for (City c : cities)
            if (best == null || km(u.latitude, u.longitude, c.latitude, c.longitude) < km(u.latitude, u.longitude, best.latitude, best.longitude)) best = c;
        return best != null && km(u.latitude, u.longitude, best.latitude, best.longitude) <= 50 ? best : null;
    }

    // ---- JSON shapes ----------------------------------------------------------------------

    static Map<String, Object> obj(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) if (kv[i + 1] != null) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    Map<String, Object> userJson(User u) {
        City city = u.latitude == null ? null : city(u);
        return obj("id", u.id, "first_name", u.firstName, "last_name", u.lastName, "email", u.email, "age", u.age,
                "gender", u.gender, "city", city == null ? null : city.name,
                "latitude", u.latitude == null ? 0 : u.latitude, "longitude", u.longitude == null ? 0 : u.longitude,
                // A location picked from the city list sits on a city's centre; a device location does not.
                "user_geoloc", city != null && km(u.latitude, u.longitude, city.latitude, city.longitude) < 1,
                "profile_picture", u.picture == null ? null : obj("name", u.picture, "path", u.picture),
                "banner", u.banner == null ? null : obj("name", u.banner, "path", u.banner),
                "notifications", obj("chat", u.chat, "daily", u.daily, "custom", u.custom));
    }

    static Map<String, Object> idName(int id, String name) { return obj("id", id, "name", name); }

    static Value value(Characteristic c, Integer id) {
        if (id != null) for (Value v : c.values) if (v.id == id) return v;
        return null;
    }

    /**
     * One entry per characteristic of the sport: {characteristic:{id,name[,type,values]}, value?:{id,name}};
     * without full, only the characteristics the user chose a value for.
     */
    List<Object> characteristics(User u, Sport s, boolean full) {
        Map<Integer, Integer> chosen = u.values.getOrDefault(s.id, Collections.emptyMap());
        List<Object> out = new ArrayList<>();
        for (Characteristic c : s.characteristics) {
            Value v = value(c, chosen.get(c.id));
            if (v == null && !full) continue;
            Map<String, Object> ch = full ? obj("id", c.id, "name", c.name, "type", c.type, "values", c.values) : idName(c.id, c.name);
            out.add(obj("characteristic", ch, "value", v == null ? null : idName(v.id, v.name)));
        }
        return out;
    }

    Map<String, Object> profile(User u) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (int sportId : u.values.keySet()) result.put(sport(sportId).name, characteristics(u, sport(sportId), false));
        return obj("user", userJson(u), "result", result);
    }

    Map<String, Object> sports(User u) {
        List<Object> all = new ArrayList<>(), mine = new ArrayList<>();
        for (Sport s : seed.sports) {
            all.add(idName(s.id, s.name));
            if (u.values.containsKey(s.id)) mine.add(idName(s.id, s.name));
        }
        return obj("sports", all, "user_sports", mine);
    }

    Map<String, Object> centreJson(Centre c) {
        return obj("id", c.id, "name", c.name, "address", c.address, "email", c.email, "phone", c.phone,
                "website", c.website, "description", c.description, "picture_path", c.picture_path, "banner_path", c.banner_path);
    }

    Map<String, Object> boxJson(Box b) {
        User liker = users.get(b.liker), liked = users.get(b.liked);
        Message last = b.messages.isEmpty() ? null : b.messages.get(b.messages.size() - 1);
        return obj("id", b.id, "sport", idName(b.sport, sport(b.sport).name),
                "liker", obj("id", liker.id, "firstName", liker.firstName, "lastName", liker.lastName),
                "liked", obj("id", liked.id, "firstName", liked.firstName, "lastName", liked.lastName),
                "lastMessage", last == null ? null : obj("content", last.content, "sent_at", String.valueOf(last.sentAt)),
                "likerProfilePicture", liker.picture, "likedProfilePicture", liked.picture);
    }

    // ---- rules ----------------------------------------------------------------------------

    /** Replaces the user's values for the sport with the valid pairs sent, and makes the sport active. */
    List<Object> setValues(User u, Sport s, JsonElement sent) {
        Map<Integer, Integer> sentPairs = new HashMap<>();
        for (JsonElement e : sent.getAsJsonArray()) {
            if (e.getAsJsonObject().has("characteristic") && e.getAsJsonObject().has("value"))
                sentPairs.put(e.getAsJsonObject().get("characteristic").getAsInt(), e.getAsJsonObject().get("value").getAsInt());
        }
        Map<Integer, Integer> kept = new LinkedHashMap<>();
        for (Characteristic c : s.characteristics)
            if (value(c, sentPairs.get(c.id)) != null) kept.put(c.id, sentPairs.get(c.id));
        u.values.put(s.id, kept);
        return characteristics(u, s, true);
    }

    /**
     * Players of the sport at the level, of the gender, within the distance of the point, not yet
     * swiped by the searcher for that sport, with a value for every characteristic of the sport;
     * and the centres serving the sport within the distance that are not among the favourites.
     * Nearest first.
     */
    List<Object> search(User me, Sport s, String gender, double lat, double lon, double distance, int level) {
        List<Object[]> found = new ArrayList<>();
        Map<Integer, Integer> swiped = me.swipes.getOrDefault(s.id, Collections.emptyMap());
        for (User u : users.values()) {
            Map<Integer, Integer> vals = u.values.get(s.id);
            if (u == me || swiped.containsKey(u.id) || vals == null || u.latitude == null) continue;
            if (!"all".equals(gender) && !u.gender.equals(gender)) continue;
            if (!Integer.valueOf(level).equals(vals.get(s.characteristics.get(0).id)) || vals.size() < s.characteristics.size()) continue;
            double d = km(lat, lon, u.latitude, u.longitude);
            if (d > distance) continue;
            List<Object> chars = characteristics(u, s, false);
            found.add(new Object[]{d, obj("type", "user", "userId", u.id, "firstname", u.firstName, "userAge", u.age,
                    "distance", String.valueOf(Math.round(d)), "banner", u.banner, "profilePicture", u.picture, "user_characteristics", chars)});
        }
        for (Centre c : seed.centres) {
            double d = km(lat, lon, c.latitude, c.longitude);
            if (!c.sports.contains(s.id) || me.favourites.contains(c.id) || d > distance) continue;
            found.add(new Object[]{d, obj("type", "partner", "id", c.id, "name", c.name, "phone", c.phone, "email", c.email,
                    "address", c.address, "description", c.description, "website", c.website,
                    "distance", String.valueOf(Math.round(d)), "bannerPath", c.banner_path, "picturePath", c.picture_path)});
        }
        found.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        List<Object> out = new ArrayList<>();
        for (Object[] f : found) out.add(f[1]);
        return out;
    }

    /** Records a like (1) or a pass (0); two likes for the same sport make a box. */
    void swipe(User me, User other, Sport s, int status) {
        if (other == me) throw new Failure(400, "Utilisateur invalide");
        me.swipes.computeIfAbsent(s.id, k -> new LinkedHashMap<>()).put(other.id, status);
        boolean likedBack = Integer.valueOf(1).equals(other.swipes.getOrDefault(s.id, Collections.emptyMap()).get(me.id));
        if (status != 1 || !likedBack || box(me.id, other.id, s.id) != null) return;
        Box b = new Box();
        b.id = nextBox++; b.sport = s.id; b.liker = other.id; b.liked = me.id;
        boxes.add(b);
    }

    List<Box> boxesOf(User me) {
        List<Box> out = new ArrayList<>();
        for (Box b : boxes) if (b.liker == me.id || b.liked == me.id) out.add(b);
        return out;
    }

    /** The user's boxes, the one with the newest last message first, those without a message last. */
    List<Object> conversations(User me) {
        List<Box> mine = boxesOf(me);
        mine.sort((a, b) -> Integer.compare(lastId(b), lastId(a)));
        List<Object> out = new ArrayList<>();
        for (Box b : mine) out.add(boxJson(b));
        return out;
    }

    private static int lastId(Box b) { return b.messages.isEmpty() ? 0 : b.messages.get(b.messages.size() - 1).id; }

    void send(Box b, User from, int to, String content) {
        Message m = new Message();
        m.id = nextMessage++; m.from = from.id; m.to = to; m.content = content; m.sentAt = System.currentTimeMillis() / 1000;
        b.messages.add(m);
    }

    List<Object> messages(Box b) {
        List<Object> out = new ArrayList<>();
        for (Message m : b.messages)
            out.add(obj("id", m.id, "content", m.content, "sent_at", String.valueOf(m.sentAt), "likerId", m.from, "likedId", m.to));
        return out;
    }

    String storePicture(User u, boolean banner, String fileName, byte[] bytes) {
        String ext = fileName != null && fileName.lastIndexOf('.') > 0 ? fileName.substring(fileName.lastIndexOf('.')).toLowerCase() : ".png";
        String name = (banner ? "b_" : "p_") + u.id + "_" + (nextFile++) + ext;
        (banner ? banners : pictures).put(name, bytes);
        if (banner) u.banner = name; else u.picture = name;
        return name;
    }

    User register(String first, String last, String email, String password, int age, String gender) {
        User u = new User();
        u.id = nextUser++; u.firstName = first; u.lastName = last; u.email = email.trim(); u.password = password;
        u.age = age; u.gender = gender;
        users.put(u.id, u);
        return u;
    }

    /** Everything held about a user, for tests: the user, its boxes with their messages. */
    Map<String, Object> snapshot(User u) {
        List<Box> mine = boxesOf(u);
        return obj("user", u, "boxes", mine);
    }

    static JsonElement parse(String json) {
        try {
            return JsonParser.parseString(json);
        } catch (RuntimeException e) {
            throw new Failure(400, "JSON invalide");
        }
    }

    /** An error answer: status and {"error": message}, or a given body. */
    static class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status; final Object body;
        Failure(int status, String error) { this(status, obj("error", error)); }
        Failure(int status, Object body) { super(String.valueOf(body)); this.status = status; this.body = body; }
    }
}
