/*
 * Stand-in for a device maker's phone under the device-maker SDK stand-ins in stubs/oem (Samsung, HTC,
 * Sony, Zebra, Fire OS): the SDKs exist only on their maker's devices, so their entry points answer only
 * when Build.MANUFACTURER names that maker (a test sets it; the app's own start is a plain device).
 * Policy calls are kept as the device's settings and a call log; queries read back what was set.
 * The Samsung SDK refuses its policy calls and queries to an admin without an activated licence, and
 * its licence service activates none: they throw SecurityException and nothing is kept.
 */
package standin.oem;

import android.os.Build;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class SimulatedDevice {
    private static final Map<String, Object> settings = new ConcurrentHashMap<>();
    private static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    private static final AtomicInteger ids = new AtomicInteger(100);

    private SimulatedDevice() {
    }

    /** true on a device of the given maker ("samsung", "htc", "sony", "zebra", "amazon"). */
    public static boolean is(String maker) {
        String m = Build.MANUFACTURER;
        return m != null && m.toLowerCase().contains(maker);
    }

    /** an SDK entry point: fails as on a device without that maker's SDK service */
    public static void require(String maker) {
        if (!is(maker)) {
            throw new UnsupportedOperationException("no " + maker + " device-management service on this device");
        }
    }

    /**
     * the static check of an SDK class that is part of a maker's system image: elsewhere it is not
     * found, as the app's probes by name expect
     */
    public static void systemClass(String maker, String internalName) {
        if (!is(maker)) {
            throw new NoClassDefFoundError(internalName);
        }
    }

    /** a policy call: logged, and its last argument kept as the value of the setting it names */
    public static boolean record(String cls, String method, Object... args) {
        licensed(CALLER.getCallerClass());
        calls.add(cls + "." + method + Arrays.deepToString(args));
        Object value = args.length == 0 ? Boolean.TRUE : args[args.length - 1];
        String key = cls + "." + method + keyOf(args);
        settings.put(key, value == null ? "" : value);
        if (method.startsWith("disable") && args.length == 0) {
            settings.put(cls + ".enable" + method.substring(7), Boolean.FALSE);
        } else if (method.startsWith("enable") && args.length == 0) {
            settings.remove(cls + ".disable" + method.substring(6));
        }
        return true;
    }

    /** a query: the value that the matching set/allow/enable call left, or the device's default */
    @SuppressWarnings("unchecked")
    public static <T> T query(String cls, String method, T dflt, Object... args) {
        licensed(CALLER.getCallerClass());
        String base = method.replaceFirst("^(is|get|has)", "");
        String bare = base.replaceFirst("(Allowed|Enabled|State|Enforced)$", "");
        String k = keyOf(args);
        for (String name : new String[]{"set" + base, "allow" + bare, "enable" + bare, "set" + bare,
                "set" + bare + "Enabled", "enable" + base}) {
            Object v = settings.get(cls + "." + name + k);
            if (v != null && (dflt == null || dflt.getClass().isInstance(v))) {
                return (T) v;
            }
        }
        return dflt;
    }

    private static final StackWalker CALLER = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE);

    /**
     * the Samsung SDK's licence check: no licence is ever active, so every call of its policy classes is
     * refused (the licence service itself and the version probe of EnterpriseDeviceManager answer unlicensed)
     */
    private static void licensed(Class<?> sdk) {
        String name = sdk.getName();
        if ((name.startsWith("com.samsung.android.knox.") || name.startsWith("android.app.enterprise.")
                || name.startsWith("com.sec.enterprise.")) && !name.startsWith("com.samsung.android.knox.license.")
                && sdk != com.samsung.android.knox.EnterpriseDeviceManager.class) {
            throw new SecurityException("Admin does not have an activated Knox licence: " + name);
        }
    }

    /** the licence check of a Samsung policy call or query that keeps its own state (record and query make it) */
    public static void licensed() {
        licensed(CALLER.getCallerClass());
    }

    private static final Map<Class<?>, Object> policies = new ConcurrentHashMap<>();

    /** the device's one policy object of a type, as the SDK's managers hand them out */
    public static <T> T shared(Class<T> type) {
        return type.cast(policies.computeIfAbsent(type, t -> {
            try {
                java.lang.reflect.Constructor<?> c = t.getDeclaredConstructor();
                c.setAccessible(true);
                return c.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }));
    }

    public static int nextId() {
        return ids.incrementAndGet();
    }

    /** the calls made so far, "Class.method[args]" */
    public static List<String> calls() {
        synchronized (calls) {
            return new ArrayList<>(calls);
        }
    }

    public static void clear() {
        settings.clear();
        policies.clear();
        calls.clear();
    }

    // all arguments but the value (the last one) select the setting
    private static String keyOf(Object[] args) {
        if (args.length <= 1) {
            return "";
        }
        Object[] sel = Arrays.copyOf(args, args.length - 1);
        for (int i = 0; i < sel.length; i++) {
            if (sel[i] != null && sel[i].getClass().isArray() && !(sel[i] instanceof Object[])) {
                sel[i] = Array.getLength(sel[i]);
            }
        }
        return Arrays.deepToString(sel);
    }
}
