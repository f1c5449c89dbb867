/*
 * Told by ChipSession when a session rebuilt by resume is connected again.
 */
package co.kr.veldazo.sled;

interface BCResumeListener {
    void onResumed();
}
