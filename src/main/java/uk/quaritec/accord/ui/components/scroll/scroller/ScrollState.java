/*
 * Names three scroll phases: idle, dragging and settling.
 */
package uk.quaritec.accord.ui.components.scroll.scroller;

public enum ScrollState {
    Idle,
    Dragging,
    Settling
}
