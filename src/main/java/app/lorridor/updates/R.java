package app.lorridor.updates;

public final class R {
    private R() {}
}
