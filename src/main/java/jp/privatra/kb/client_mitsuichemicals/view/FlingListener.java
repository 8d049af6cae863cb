/*
 * Callback receiving a fling direction, FLING_RIGHT or FLING_LEFT.
 */
package jp.privatra.kb.client_mitsuichemicals.view;

public interface FlingListener {

    int FLING_RIGHT = 0;
    int FLING_LEFT = 1;

    void onFling(int direction);

}
