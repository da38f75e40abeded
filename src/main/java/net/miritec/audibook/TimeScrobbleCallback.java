package net.miritec.audibook;

public interface TimeScrobbleCallback {
    void call(int hours, int minutes);
}
