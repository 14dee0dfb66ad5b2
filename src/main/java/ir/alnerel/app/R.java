package ir.alnerel.app;

public final class R {
    public static final class drawable {
        public static final int logo = 0x7f010000;
    }
}
