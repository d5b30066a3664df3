/*
 * Stages of detection, preparation and correction, each with its own error state.
 */
package jp.co.belbefen.mx_03.viewmodel;

public enum ProcessingState {
    INIT,
    DETECTING,
    DETECTED,
    PREPARING,
    PREPARED,
    CORRECTING,
    SUCCESS,
    ERROR_DETECTING,
    ERROR_PREPARING,
    ERROR_CORRECTING,
}
