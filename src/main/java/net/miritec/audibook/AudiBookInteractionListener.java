package net.miritec.audibook;

/**
 * Implemented by activities hosting the remote player card.
 */
public interface AudiBookInteractionListener {
    void onPlay();
}
