package cloud.torviria.alqaryamralkazmy;

/** Resource arrays that views read outside R. */
final class AppResources {

    private AppResources() {
    }

    static final class Styleable {
        /** Index 0: the scrim drawable, attr insetForeground. */
        static final int[] ScrimInsetsFrameLayout = R.styleable.ScrimInsetsFrameLayout;

        private Styleable() {
        }
    }
}
