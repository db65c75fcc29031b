// Stand-in for the Firebase Realtime Database server and the SDK's local cache (not served): the
// in-memory JSON tree of one app's database and the listeners on it. Maps are TreeMaps in Firebase
// key order; leaves are String, Long (integral numbers), Double and Boolean. Events are posted to
// the main thread.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Holds one app's data as a tree of TreeMaps in key order, with every query listener kept as a
 * Registration. write normalizes each value and splices it in with setIn, where emptied maps
 * collapse to null so deletes prune their parents. It then asks every non-single registration
 * whose path is an ancestor or descendant of a written path to update. update recomputes that
 * listener's value or child window, compares it with what it last posted, and posts a snapshot or
 * ordered child events to the main looper. Reads hand out copies, and queued events are skipped
 * once their registration is removed.
 */
class Repo {

    static final Gson GSON = new Gson();

    /** Firebase key order: 32-bit integer keys first, by number, then the rest as strings. */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer ia = intKey(a);
            Integer ib = intKey(b);
            if (ia != null && ib != null)
                return ia.compareTo(ib);
            if (ia != null)
                return -1;
            if (ib != null)
                return 1;
            return a.compareTo(b);
        }
    };

    private Object data;
    private final Map<String, Object> info = new TreeMap<>(KEY_ORDER);
    private final List<Registration> registrations = new ArrayList<>();
    private Handler main;

    Repo() {
        // .info/connected is always true and serverTimeOffset always 0 here, unlike the real SDK,
        // where both follow the connection to the server.
        info.put("connected", Boolean.TRUE);
        info.put("serverTimeOffset", 0L);
        // The tree starts from a seed.json resource in this class's package when there is one,
        // else empty, and a seed that fails to parse throws IllegalStateException; the real client
        // starts from the server's data.
        InputStream in = Repo.class.getResourceAsStream("seed.json");
        if (in != null) {
            try {
                data = normalize(JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)), 0);
                in.close();
            } catch (Exception e) {
                throw new IllegalStateException("Bad database seed", e);
            }
        }
    }

    // ---- paths

    static List<String> split(String path) {
        List<String> parts = new ArrayList<>();
        for (String part : path.split("/"))
            if (!part.isEmpty())
                parts.add(part);
        return parts;
    }

    static List<String> join(List<String> base, String path) {
        List<String> joined = new ArrayList<>(base);
        joined.addAll(split(path));
        return Collections.unmodifiableList(joined);
    }

    private static boolean related(List<String> a, List<String> b) {
        int n = Math.min(a.size(), b.size());
        return a.subList(0, n).equals(b.subList(0, n));
    }

    // ---- reads (answers are copies, so snapshots never change)

    private Object nodeAt(List<String> path) {
        Object node = data;
        int i = 0;
        if (!path.isEmpty() && path.get(0).equals(".info")) {
            node = info;
            i = 1;
        }
        for (; i < path.size() && node != null; i++)
            node = node instanceof Map ? ((Map<?, ?>) node).get(path.get(i)) : null;
        return node;
    }

    private static Object copy(Object node) {
        if (!(node instanceof Map))
            return node;
        Map<String, Object> copy = new TreeMap<>(KEY_ORDER);
        for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
            copy.put((String) e.getKey(), copy(e.getValue()));
        return copy;
    }

    /** The children the query selects, in its order. */
    private List<Map.Entry<String, Object>> window(final Query q) {
        List<Map.Entry<String, Object>> list = new ArrayList<>();
        Object node = nodeAt(q.path);
        if (node instanceof Map)
            for (Map.Entry<?, ?> e : ((Map<?, ?>) node).entrySet())
                list.add(new AbstractMap.SimpleImmutableEntry<>((String) e.getKey(), copy(e.getValue())));
        if (q.byValue) {
            Collections.sort(list, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    int c = compareValues(a.getValue(), b.getValue());
                    return c != 0 ? c : KEY_ORDER.compare(a.getKey(), b.getKey());
                }
            });
        }
        if (q.hasEqual) {
            for (Iterator<Map.Entry<String, Object>> it = list.iterator(); it.hasNext(); ) {
                Map.Entry<String, Object> e = it.next();
                Object ordered = q.byValue ? e.getValue() : e.getKey();
                if (compareValues(ordered, q.equal) != 0)
                    it.remove();
            }
        }
        if (q.limitLast > 0 && list.size() > q.limitLast)
            list = new ArrayList<>(list.subList(list.size() - q.limitLast, list.size()));
        return list;
    }

    /** What a value listener on the query sees: the node, or the query's children in order. */
    private Object queryValue(Query q) {
        if (!q.hasParams())
            return copy(nodeAt(q.path));
        Map<String, Object> children = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : window(q))
            children.put(e.getKey(), e.getValue());
        return children.isEmpty() ? null : children;
    }

    /** Firebase value order: null, false, true, numbers, strings, objects. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb)
            return ra < rb ? -1 : 1;
        if (a instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String)
            return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null)
            return 0;
        if (v instanceof Boolean)
            return (Boolean) v ? 2 : 1;
        if (v instanceof Number)
            return 3;
        if (v instanceof String)
            return 4;
        return 5;
    }

    // ---- writes

    /**
     * Applies every (relative path, value) of updates under base at once, null deleting, then
     * tells the listeners whose data changed.
     */
    void write(List<String> base, Map<String, ?> updates) {
        long now = System.currentTimeMillis();
        synchronized (this) {
            List<List<String>> written = new ArrayList<>();
            for (Map.Entry<String, ?> e : updates.entrySet()) {
                List<String> path = join(base, e.getKey());
                // Writes below .info are dropped without error here, and the returned Task still
                // succeeds, whereas the real SDK rejects such a write with a DatabaseException.
                if (!path.isEmpty() && path.get(0).equals(".info"))
                    continue;
                data = setIn(data, path, 0, normalize(e.getValue(), now));
                written.add(path);
            }
            for (Registration r : new ArrayList<>(registrations)) {
                if (r.single)
                    continue;
                for (List<String> path : written) {
                    if (related(path, r.query.path)) {
                        r.update();
                        break;
                    }
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private static Object setIn(Object node, List<String> path, int i, Object value) {
        if (i == path.size())
            return value;
        Map<String, Object> map = node instanceof Map ? (Map<String, Object>) node : new TreeMap<String, Object>(KEY_ORDER);
        Object child = setIn(map.get(path.get(i)), path, i + 1, value);
        if (child == null)
            map.remove(path.get(i));
        else
            map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /** A caller's value as a tree node: null for nothing, ServerValue.TIMESTAMP as now. */
    static Object normalize(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean)
            return value;
        if (value instanceof Number)
            return number((Number) value);
        if (value instanceof Map) {
            Map<?, ?> in = (Map<?, ?>) value;
            if (in.size() == 1 && "timestamp".equals(in.get(".sv")))
                return now;
            Map<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : in.entrySet()) {
                Object child = normalize(e.getValue(), now);
                if (child != null)
                    map.put(String.valueOf(e.getKey()), child);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Collection)
            return normalize(indexed((Collection<?>) value), now);
        if (value instanceof JsonElement) {
            JsonElement json = (JsonElement) value;
            if (json.isJsonNull())
                return null;
            if (json.isJsonObject()) {
                Map<String, Object> map = new HashMap<>();
                for (Map.Entry<String, JsonElement> e : ((JsonObject) json).entrySet())
                    map.put(e.getKey(), e.getValue());
                return normalize(map, now);
            }
            if (json.isJsonArray()) {
                List<Object> list = new ArrayList<>();
                for (JsonElement e : (JsonArray) json)
                    list.add(e);
                return normalize(list, now);
            }
            JsonPrimitive p = json.getAsJsonPrimitive();
            if (p.isBoolean())
                return p.getAsBoolean();
            if (p.isNumber())
                return number(p.getAsNumber());
            return p.getAsString();
        }
        // An object: its fields, as Gson writes them (nulls left out)
        return normalize(GSON.toJsonTree(value), now);
    }

    private static Map<String, Object> indexed(Collection<?> list) {
        Map<String, Object> map = new HashMap<>();
        int i = 0;
        for (Object o : list)
            map.put(String.valueOf(i++), o);
        return map;
    }

    private static Object number(Number n) {
        if (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte)
            return n.longValue();
        double d = n.doubleValue();
        if (d == Math.rint(d) && Math.abs(d) < 9.0e18)
            return (long) d;
        return d;
    }

    // ---- values as Firebase hands them out

    static Integer intKey(String key) {
        if (key.isEmpty() || key.length() > 11 || !key.matches("-?(0|[1-9][0-9]*)") || key.equals("-0"))
            return null;
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? (int) n : null;
    }

    /** Map nodes become HashMaps, or ArrayLists when the keys are mostly 0..n. */
    static Object export(Object node) {
        if (!(node instanceof Map))
            return node;
        Map<?, ?> map = (Map<?, ?>) node;
        int max = -1;
        boolean array = true;
        for (Object key : map.keySet()) {
            Integer i = intKey((String) key);
            if (i == null || i < 0) {
                array = false;
                break;
            }
            max = Math.max(max, i);
        }
        if (array && max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<?, ?> e : map.entrySet())
                list.set(intKey((String) e.getKey()), export(e.getValue()));
            return list;
        }
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : map.entrySet())
            out.put((String) e.getKey(), export(e.getValue()));
        return out;
    }

    @SuppressWarnings("unchecked")
    static <T> T convert(Object node, Class<T> type) {
        if (node == null)
            return null;
        String from = node instanceof Map ? "java.util.Map" : node.getClass().getName();
        if (type == Object.class)
            return (T) export(node);
        if (type == String.class || type == Boolean.class || type == boolean.class) {
            if (type == String.class ? node instanceof String : node instanceof Boolean)
                return (T) node;
            throw new DatabaseException("Failed to convert value of type " + from + " to " + type.getSimpleName());
        }
        if (Number.class.isAssignableFrom(type) || type.isPrimitive()) {
            if (!(node instanceof Number))
                throw new DatabaseException("Failed to convert value of type " + from + " to " + type.getSimpleName());
            Number n = (Number) node;
            if (type == Long.class || type == long.class)
                return (T) Long.valueOf(n.longValue());
            if (type == Integer.class || type == int.class)
                return (T) Integer.valueOf(n.intValue());
            if (type == Double.class || type == double.class)
                return (T) Double.valueOf(n.doubleValue());
            if (type == Float.class || type == float.class)
                return (T) Float.valueOf(n.floatValue());
            if (type == Short.class || type == short.class)
                return (T) Short.valueOf(n.shortValue());
            return (T) n;
        }
        Object plain = export(node);
        if (type.isInstance(plain))
            return (T) plain;
        if (!(node instanceof Map))
            throw new DatabaseException("Can't convert object of type " + from + " to type " + type.getName());
        try {
            // Objects are filled by Gson, field by field and by field name, so setters and
            // @PropertyName are not used, unlike the real SDK's class mapper.
            return GSON.fromJson(GSON.toJsonTree(plain), type);
        } catch (JsonParseException | IllegalStateException | NumberFormatException e) {
            throw new DatabaseException("Can't convert to type " + type.getName() + ": " + e.getMessage());
        }
    }

    // ---- push ids: 8 characters of time, 12 random ones, counting up within one millisecond

    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final int[] lastRandom = new int[12];
    private static long lastPushTime;

    static synchronized String pushId() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime;
            int i = 11;
            while (i >= 0 && lastRandom[i] == 63)
                lastRandom[i--] = 0;
            if (i < 0) {
                now++;
                randomise();
            } else {
                lastRandom[i]++;
            }
        } else {
            randomise();
        }
        lastPushTime = now;
        char[] id = new char[20];
        long t = now;
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (t % 64));
            t /= 64;
        }
        for (int i = 0; i < 12; i++)
            id[8 + i] = PUSH_CHARS.charAt(lastRandom[i]);
        return new String(id);
    }

    private static void randomise() {
        for (int i = 0; i < 12; i++)
            lastRandom[i] = RANDOM.nextInt(64);
    }

    // ---- listeners

    void listen(Query query, ValueEventListener value, ChildEventListener child, boolean single) {
        synchronized (this) {
            Registration r = new Registration(query, value, child, single);
            registrations.add(r);
            r.update();
        }
    }

    void unlisten(List<String> path, Object listener) {
        synchronized (this) {
            for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                Registration r = it.next();
                if ((r.value == listener || r.child == listener) && r.query.path.equals(path)) {
                    r.removed = true;
                    it.remove();
                }
            }
        }
    }

    private synchronized void drop(Registration r) {
        r.removed = true;
        registrations.remove(r);
    }

    private void post(Runnable event) {
        if (main == null)
            main = new Handler(Looper.getMainLooper());
        main.post(event);
    }

    /** One listener on one query, with what it was last told. */
    private class Registration {
        final Query query;
        final ValueEventListener value;
        final ChildEventListener child;
        final boolean single;
        volatile boolean removed;
        boolean told;
        Object lastValue;
        List<Map.Entry<String, Object>> lastWindow = Collections.emptyList();

        Registration(Query query, ValueEventListener value, ChildEventListener child, boolean single) {
            this.query = query;
            this.value = value;
            this.child = child;
            this.single = single;
        }

        /** Called with the repo locked: compares the data with what was told, posts the difference. */
        void update() {
            if (value != null) {
                Object now = queryValue(query);
                if (told && Objects.equals(now, lastValue))
                    return;
                told = true;
                lastValue = now;
                final DataSnapshot snapshot = new DataSnapshot(query.getRef(), now);
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (removed)
                            return;
                        if (single)
                            drop(Registration.this);
                        value.onDataChange(snapshot);
                    }
                });
                return;
            }
            List<Map.Entry<String, Object>> now = window(query);
            final List<Runnable> events = diff(lastWindow, now);
            lastWindow = now;
            if (events.isEmpty())
                return;
            post(new Runnable() {
                @Override
                public void run() {
                    for (Runnable event : events)
                        if (!removed)
                            event.run();
                }
            });
        }

        /** Child events from the old window to the new: removed, added, moved, changed. */
        private List<Runnable> diff(List<Map.Entry<String, Object>> before, List<Map.Entry<String, Object>> after) {
            Map<String, Object> old = new LinkedHashMap<>();
            for (Map.Entry<String, Object> e : before)
                old.put(e.getKey(), e.getValue());
            Map<String, Object> fresh = new LinkedHashMap<>();
            Map<String, String> prevKeys = new HashMap<>();
            String prev = null;
            for (Map.Entry<String, Object> e : after) {
                fresh.put(e.getKey(), e.getValue());
                prevKeys.put(e.getKey(), prev);
                prev = e.getKey();
            }
            List<String> keptBefore = new ArrayList<>(old.keySet());
            keptBefore.retainAll(fresh.keySet());
            List<String> keptAfter = new ArrayList<>(fresh.keySet());
            keptAfter.retainAll(old.keySet());

            List<Runnable> removedEvents = new ArrayList<>();
            List<Runnable> added = new ArrayList<>();
            List<Runnable> moved = new ArrayList<>();
            List<Runnable> changed = new ArrayList<>();
            for (Map.Entry<String, Object> e : old.entrySet()) {
                if (!fresh.containsKey(e.getKey())) {
                    final DataSnapshot s = snapshot(e.getKey(), e.getValue());
                    removedEvents.add(new Runnable() {
                        @Override
                        public void run() {
                            child.onChildRemoved(s);
                        }
                    });
                }
            }
            for (Map.Entry<String, Object> e : fresh.entrySet()) {
                final String key = e.getKey();
                final DataSnapshot s = snapshot(key, e.getValue());
                final String p = prevKeys.get(key);
                if (!old.containsKey(key)) {
                    added.add(new Runnable() {
                        @Override
                        public void run() {
                            child.onChildAdded(s, p);
                        }
                    });
                } else if (!Objects.equals(old.get(key), e.getValue())) {
                    if (keptBefore.indexOf(key) != keptAfter.indexOf(key)) {
                        moved.add(new Runnable() {
                            @Override
                            public void run() {
                                child.onChildMoved(s, p);
                            }
                        });
                    }
                    changed.add(new Runnable() {
                        @Override
                        public void run() {
                            child.onChildChanged(s, p);
                        }
                    });
                }
            }
            removedEvents.addAll(added);
            removedEvents.addAll(moved);
            removedEvents.addAll(changed);
            return removedEvents;
        }

        private DataSnapshot snapshot(String key, Object node) {
            return new DataSnapshot(query.getRef().child(key), node);
        }
    }
}
