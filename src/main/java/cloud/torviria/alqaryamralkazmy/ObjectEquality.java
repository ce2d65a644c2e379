package cloud.torviria.alqaryamralkazmy;

/** Null-safe equality. */
final class ObjectEquality {

    private ObjectEquality() {
    }

    /** True when both are null or {@code a.equals(b)}. */
    static boolean equal(Object a, Object b) {
        return a == b || (a != null && a.equals(b));
    }
}
